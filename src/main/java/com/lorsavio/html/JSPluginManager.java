package com.lorsavio.html;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lorsavio.html.bean.JSEventInfo;
import com.lorsavio.html.bean.JSPluginInfo;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.html.plugin.DeviceJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.CameraJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.CloudJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.LocalJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.LocationJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.NetJSModulePlugin;
import com.lorsavio.lib.common.html.plugin_new.UIJSModulePlugin;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the JS plugins H5 pages reach through the native bridge (__Native__.invoke(module,
 * method, json)). The shared modules (device, camera, cloud, local, location, net, ui) are made
 * once and offered to every page; a web view may add plugins of its own (registerPlugin) and keeps
 * the events its page asked to hear about. Plugins hold on to the page's activity, so the shared
 * registry is emptied when an activity finishes, on logout and when the app exits; the next page
 * gets fresh instances.
 */
public class JSPluginManager {

    private static final String TAG = "JSPluginManager";

    /**
     * Shared plugin modules by module name; filled on first use after a clear.
     */
    private static final Map<String, JSPluginInfo> plugins = new LinkedHashMap<>();

    /**
     * Whether pages are offered the shared modules.
     */
    private static boolean pluginsEnabled = true;

    /**
     * This web view's own plugins, by module name followed by the method name (empty method: the
     * whole module).
     */
    private final Map<String, JsPlugin> localPlugins = new HashMap<>();

    /**
     * Events this web view's page asked to hear about, by event name.
     */
    private final HashMap<String, JSEventInfo> events = new HashMap<>();

    /**
     * One manager per web view; the shared modules need nothing from the page, so the context is
     * not kept.
     */
    public JSPluginManager(Context context) {
    }

    /**
     * Drops every registered plugin.
     */
    public static void clearPlugins() {
        synchronized (plugins) {
            plugins.clear();
        }
    }

    /**
     * Turns the shared modules on or off for the pages loaded from now on.
     */
    public static void enablePlugins(boolean enabled) {
        synchronized (plugins) {
            pluginsEnabled = enabled;
        }
    }

    /**
     * Runs the script held in assets at assetPath in the web view's page (the H5 SDK that the
     * plugin registrations call into). A missing asset is logged and nothing runs.
     */
    public static void injectAssetScript(WebView webView, String assetPath) {
        String script = FileUtil.readAsset(webView.getContext(), assetPath);
        if (TextUtils.isEmpty(script)) {
            DebugLog.logError(TAG, "script not found: " + assetPath);
            return;
        }
        webView.evaluateJavascript(script, null);
    }

    /**
     * The shared modules by module name (a copy; empty while they are turned off).
     */
    public Map<String, JSPluginInfo> getPluginInfos() {
        synchronized (plugins) {
            if (!pluginsEnabled) {
                return new LinkedHashMap<>();
            }
            if (plugins.isEmpty()) {
                addModule("device", new DeviceJSModulePlugin(), "dial");
                addModule("camera", new CameraJSModulePlugin(), "captureImage", "simpleCaptureImage");
                addModule("cloud", new CloudJSModulePlugin(), "post", "put", "delete", "get", "patch");
                addModule("local", new LocalJSModulePlugin(), "getData", "getKeyValue");
                addModule("location", new LocationJSModulePlugin(), "startLocate");
                addModule("net", new NetJSModulePlugin(), "post", "get", "put", "delete", "patch");
                addModule("ui", new UIJSModulePlugin(), "gotoAction", "gotoHtml", "close", "showNew",
                        "gotoSelectUser", "alert", "confirm", "toast", "registLogin", "showImage",
                        "selectFile", "downloadFile", "downloadAndScanFile");
            }
            return new LinkedHashMap<>(plugins);
        }
    }

    private static void addModule(String module, JsPlugin plugin, String... methods) {
        JSPluginInfo info = new JSPluginInfo();
        for (String method : methods) {
            info.getExports().put(method, plugin);
        }
        plugins.put(module, info);
    }

    /**
     * Adds a plugin of this web view under name (module name followed by the method name, or the
     * module name alone for every method of the module); it wins over a shared module.
     */
    public void registerPlugin(String name, JsPlugin plugin) {
        synchronized (localPlugins) {
            localPlugins.put(name, plugin);
        }
    }

    /**
     * The live map of the events this web view's page listens for.
     */
    public HashMap<String, JSEventInfo> getEvents() {
        return events;
    }

    /**
     * The plugin that runs module.method for this web view: its own plugin for that method, then
     * its own plugin for the whole module, then the shared module's; null when none exports it.
     */
    public JsPlugin findPlugin(String module, String method) {
        synchronized (localPlugins) {
            JsPlugin plugin = null;
            if (!TextUtils.isEmpty(method)) {
                plugin = localPlugins.get(module + method);
            }
            if (plugin == null) {
                plugin = localPlugins.get(module);
            }
            if (plugin != null) {
                return plugin;
            }
        }
        JSPluginInfo info = getPluginInfos().get(module);
        if (info == null) {
            return null;
        }
        return info.getExports().get(method);
    }
}
