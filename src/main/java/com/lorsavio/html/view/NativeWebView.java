/*
 * Web view with a JavaScript plugin bridge. Native plugins are registered by module and method.
 * After each page finish, or only the first one when initPluginOnce is set, initPlugins injects
 * the bundled SDK script, registers the plugins in the page and posts the H5Ready event. Page
 * scripts then call invoke on __Native__, which finds the plugin, builds a JSCallback bound to
 * this view and the main-thread handler, and runs it. The view is its own JsActivityContext and
 * carries an activity-result listener that NvWebViewActivity forwards results to.
 */
package com.lorsavio.html.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.html.bean.JSEventInfo;
import com.lorsavio.html.bean.JSParam;
import com.lorsavio.html.bean.JSPluginInfo;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeWebView extends CommonWebView implements JsActivityContext {

    private JSPluginManager pluginManager;

    /**
     * Main-thread handler shared with every JSCallback and used to post H5Ready.
     */
    private Handler uiHandler=new Handler(Looper.getMainLooper());

    //存放本地注册的插件信息，页面加载完成后逐个注册到页面
    private List<String> pendingPluginRegs=new ArrayList<String>();

    //是否使用插件
    private boolean usePlugin=true;

    /**
     * NvWebViewActivity forwards onActivityResult to this listener when it is set.
     */
    private AbstractBasicActivity.ActivityResultListener onActivityResultListener;

    //插件是否只需要初始化一次
    private boolean initPluginOnce=false;

    /**
     * Set by the first initPlugins run; consulted only while initPluginOnce is true.
     */
    private boolean pluginsInitialized=false;


    public NativeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeWebView(Context context) {
        super(context);
    }

    /**
     * Works in a fixed order after the SDK script is injected: one javascript: URL calling
     * iTek.__html5_reg(name, exports) for each managed plugin, a posted H5Ready event, then one
     * call for each pending local pair. A plugin "device" exporting dial and sms yields a list
     * like 'dial,sms,', with the trailing comma kept.
     */
    private void initPlugins(){
        if(initPluginOnce&&pluginsInitialized){
            return;
        }
        // Marked before the work, so with initPluginOnce a later page finish returns at once.
        pluginsInitialized=true;
        JSPluginManager.injectAssetScript(this, "html_res/html5_sdk/html5_sdk_m.js");
        Set<Map.Entry<String, JSPluginInfo>> set = pluginManager.getPluginInfos().entrySet();
        Iterator<Map.Entry<String, JSPluginInfo>> iterator = set.iterator();
        StringBuilder sb=new StringBuilder();
        sb.append("javascript:");
        while (iterator.hasNext()) {
            Map.Entry<String, JSPluginInfo> entry = iterator.next();
            String pluginName = entry.getKey();
            JSPluginInfo pluginInfo = entry.getValue();
            Set<String> nameSet = pluginInfo.getExports().keySet();
            StringBuilder exportMethods=new StringBuilder();
            for (String name : nameSet) {
                exportMethods.append(name);
                exportMethods.append(",");
            }
            sb.append("iTek.__html5_reg('" + pluginName + "','" + exportMethods.toString() + "');");
        }
        this.loadUrl(sb.toString());

        // Posted to the main looper, so it runs after this method returns, and therefore after the
        // pending registrations below have been issued.
        uiHandler.post(new Runnable(){

            @Override
            public void run() {
                DebugLog.logInfo("jscallback","javascript:iTek.__html5_evt('H5Ready');");
                loadUrl("javascript:iTek.__html5_evt('H5Ready');");
            }

        });
        for(String str:pendingPluginRegs){
            // Each entry is already quoted, e.g. 'device','dial' gives
            // javascript:iTek.__html5_reg('device','dial');.
            this.loadUrl("javascript:iTek.__html5_reg("+str+");");
        }
    }

    @Override
    public Activity getActivity() {
        // The cast assumes the view was created with an Activity context.
        return (Activity)context;
    }

    @Override
    protected void initSettings(){
        // This runs inside the superclass constructor, so fields assigned here must not have
        // initializers, which would run later and overwrite them; the callback makes each page
        // finish run initPlugins while usePlugin is true.
        super.initSettings();
        pluginManager=new JSPluginManager(context);
        pageFinishedCallback=new Runnable() {
            @Override
            public void run() {
                if(usePlugin){
                    initPlugins();
                }
            }
        };
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void addNativeJsInterface(){
        addJavascriptInterface(new JSNativeClass(this), "__Native__");
    }

    public AbstractBasicActivity.ActivityResultListener getOnActivityResultListener() {
        return onActivityResultListener;
    }

    /**
     * Stores the plugin under module and method joined, e.g. "device" and "dial" give
     * "devicedial", while an empty method leaves just the module. It also queues the quoted pair
     * for the page, which receives it on the next initPlugins run.
     */
    public void registerPlugin(String moudle,String method,JsPlugin plugin){
        String name=moudle;
        if(!TextUtils.isEmpty(method)){
            name+=method;
        }
        pluginManager.registerPlugin(name,plugin);
        pendingPluginRegs.add("'"+moudle+"','"+method+"'");
    }

    /**
     * When true, initPlugins runs only on the first page finish, which pluginsInitialized records.
     */
    public void setInitPluginOnce(boolean initPluginOnce) {
        this.initPluginOnce = initPluginOnce;
    }

    @Override
    public void setLoadListener(final Runnable readyRunnable){
        pageFinishedCallback=new Runnable(){

            @Override
            public void run() {
                if(usePlugin){
                    initPlugins();
                }
                Runnable runnable = readyRunnable;
                if(runnable!=null){
                    runnable.run();
                }
            }
        };
    }

    public void setOnActivityResultListener(AbstractBasicActivity.ActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
    }

    /**
     * False makes later page finishes skip initPlugins.
     */
    public void setUsePlugin(boolean usePlugin) {
        this.usePlugin = usePlugin;
    }

    /**
     * Object exposed to pages as __Native__; its methods are called from JavaScript on a WebView
     * background thread rather than the main thread.
     */
    private class JSNativeClass {

        private JsActivityContext activityInterface;
        JSNativeClass(JsActivityContext activityInterface){
            this.activityInterface=activityInterface;
        }

        @JavascriptInterface
        public void close(){
            if(context instanceof AbstractBasicActivity){
                final AbstractBasicActivity activity=(AbstractBasicActivity)context;
                // Because bridge calls arrive off the main thread, finishing the activity is
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        activity.finishWithAnimation();
                    }

                });
            }else if(context instanceof Activity){
                final Activity activity=(Activity)context;
                activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        activity.finish();
                    }

                });

            }
        }

        @JavascriptInterface
        public void event(String event,String fnid){
            // Records the page's function id for the event name; a later subscription to the same
            // name replaces the earlier one.
            HashMap<String, JSEventInfo> map = pluginManager.getEvents();
            JSEventInfo evt=new JSEventInfo();
            evt.setEventName(event);
            evt.setFnid(fnid);
            map.put(event, evt);
        }


        @JavascriptInterface
        public Object invoke(String module,String method,String params){
            // params is JSON for a JSParam holding a callback id and arguments; an unknown module
            // or method, or JSON that parses to null, returns null to the script without running
            // anything.
            JSParam param = JSON.parseObject(params,JSParam.class);
            JsPlugin plugin = pluginManager.findPlugin(module,method);
            if(plugin==null||param==null){
                return null;
            }
            // Each call gets its own callback bound to this view, the UI handler and the page's
            // callback id, so later results go to the right script function.
            JSCallback callback=new JSCallback(NativeWebView.this,uiHandler);
            callback.setCallbackId(param.getCallbackId());
            // The plugin runs on the bridge thread and its return value goes straight back to the
            // script.
            return plugin.execute(activityInterface, method, param.getParams(), callback);
        }

    }

    @Override
    public NativeWebView getWebView() {
        return this;
    }

}
