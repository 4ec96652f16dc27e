package com.lorsavio.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the JS plugins H5 pages reach through the native bridge, by plugin name. Plugins
 * hold on to the page's activity, so the registry is emptied when an activity finishes, on logout
 * and when the app exits. (Only the members the app's start path calls are here; the web view's
 * registration side is not part of it yet.)
 */
public class JSPluginManager {

    /**
     * Plugin instances (JsPlugin) by name; held as Object so this registry does not pull the web
     * view classes in with it.
     */
    private static final Map<String, Object> plugins = new LinkedHashMap<>();

    /**
     * Drops every registered plugin.
     */
    public static void clearPlugins() {
        synchronized (plugins) {
            plugins.clear();
        }
    }
}
