/*
 * Activity that hosts a NativeWebView for a URL passed in the launch Intent, with plugin
 * registration and an optional resource gate. onCreate reads the extras, inflates the layout,
 * binds views and registers plugins supplied by subclasses. It then loads the page, or shows a
 * retry view when the resource loader is not ready. Tapping that view runs the loader and, on
 * completion, rechecks readiness on the UI thread before loading. Back asks for confirmation
 * before tearing down the view and the static plugin registry.
 */
package com.lorsavio.html.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.html.R;
import com.lorsavio.html.interfaces.IHtmlResLoadable;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.utils.DebugLog;

import java.util.List;

/**
 * web页面展示页，提供页面加载，读取插件等
 */

public class NvWebViewActivity extends AbstractBasicActivity {

    protected NativeWebView webView;

    protected View alertView;

    /**
     * Null means no gate, and the page loads straight away.
     */
    protected IHtmlResLoadable htmlResLoader;

    /**
     * Read from the "param" extra and passed to the web view in bindViews.
     */
    protected boolean initPluginOnce;

    /**
     * 0 loads with plain loadUrl; any other value, such as the 1 set by loadAsync, goes through
     * loadSonicUrl.
     */
    protected int launchType;

    /**
     * Starts without a loader, with plugins set up again on every page finish.
     */
    public static void start(Context context,String url,boolean loadAsync){
        startWithLoader(context,url,loadAsync,false,null);
    }

    /**
     * loadAsync picks the Sonic path by setting EXTRA_TYPE to 1, and once becomes initPluginOnce.
     * The loader travels as a Serializable extra, so it must be serializable along with whatever
     * it references.
     */
    public static void startWithLoader(Context context,String url,boolean loadAsync,boolean once,IHtmlResLoadable loader){
        Intent it=new Intent(context,NvWebViewActivity.class);
        it.putExtra("url",url);
        if(loadAsync){
            it.putExtra("EXTRA_TYPE",1);
        }
        it.putExtra("param",once);
        it.putExtra("EXTRA_DATA",loader);
        context.startActivity(it);
    }

    /**
     * Has to run after setContentLayout, since the views come from that layout, and before plugin
     * registration, which needs webView.
     */
    protected void bindViews(){
        webView=findViewById(R.id.nativewebview);
        alertView=findViewById(R.id.alertView);
        webView.setInitPluginOnce(initPluginOnce);
        alertView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A null loader cannot recover the page, so the tap only shows a re-login message.
                if(htmlResLoader==null){
                    showErrorToast("请重新登录后再次尝试");
                    return;
                }
                htmlResLoader.loadRes(NvWebViewActivity.this, new CompletionCallback() {
                    @Override
                    public void onCompleted() {
                        // Loader callbacks may arrive off the main thread, so view changes are
                        // posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Readiness is checked again after loading, so a load that
                                // completes but leaves resources not ready keeps the retry view.
                                if(htmlResLoader.checkLoadReady(NvWebViewActivity.this)){
                                    showWebView();
                                }else{
                                    showAlertView();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorToast("加载失败");
                            }
                        });

                    }
                });
            }
        });
    }

    protected void setContentLayout(){
        setContentView(R.layout.activity_web_views);
    }

    /**
     * Reads the url extra on every call, so a retry reloads the same address.
     */
    protected void loadPage(NativeWebView webView){
        String url=getIntent().getStringExtra("url");
        if(launchType==0){
            webView.loadUrl(url);
        }else{
            webView.loadSonicUrl(url);
        }
        DebugLog.logInfo("NvWebViewActivity","loadUrl-->"+url);
    }

    protected void showAlertView(){
        webView.setVisibility(View.GONE);
        alertView.setVisibility(View.VISIBLE);
    }

    protected void showWebView(){
        webView.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.GONE);
        loadPage(webView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web view's listener sees the result before the base class does.
        if(webView.getOnActivityResultListener()!=null) {
            webView.getOnActivityResultListener().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; only confirming the dialog destroys the web view, clears
        // the plugin registry and closes with animation.
        CommonTools.showPromptDialogWithConfirm(NvWebViewActivity.this, "确认关闭当前界面?", null, new Runnable(){

            @Override
            public void run() {
                webView.destroyWebView();
                JSPluginManager.clearPlugins();
                finishWithAnimation();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before bindViews, which passes initPluginOnce to the web view.
        launchType=getIntent().getIntExtra("EXTRA_TYPE",0);
        initPluginOnce=getIntent().getBooleanExtra("param",false);
        htmlResLoader=(IHtmlResLoadable)getIntent().getSerializableExtra("EXTRA_DATA");
        setContentLayout();
        bindViews();
        // Null or an empty list registers nothing.
        List<LocalPluginInfo> plugins=getLocalPlugins();
        if(plugins!=null&&!plugins.isEmpty()) {
            for (LocalPluginInfo info : plugins) {
                String moudle = info.getPluginName();
                String method = info.getMethodName();
                JsPlugin plugin = info.getPlugin();
                webView.registerPlugin(moudle, method, plugin);
            }
        }
        // Plugins are registered before this point, so the first page finish already sends them;
        // with a loader the page loads only when its resources are ready, and otherwise the retry
        // view is shown.
        if(htmlResLoader==null){
            loadPage(webView);
        }else{
            if(htmlResLoader.checkLoadReady(this)){
                loadPage(webView);
            }else{
                showAlertView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroyWebView();
        super.onDestroy();
    }

    /**
     * Hook for subclasses to supply plugins; the base activity registers none.
     */
    protected List<LocalPluginInfo> getLocalPlugins(){
        return null;
    }

    /**
     * Holder pairing a module name, a method name and a plugin for getLocalPlugins; as an inner
     * class it needs an activity instance to be created.
     */
    public class LocalPluginInfo{

        private String pluginName;

        private String methodName;

        private JsPlugin plugin;

        public String getMethodName() {
            return methodName;
        }

        public JsPlugin getPlugin() {
            return plugin;
        }

        public String getPluginName() {
            return pluginName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public void setPlugin(JsPlugin plugin) {
            this.plugin = plugin;
        }

        public void setPluginName(String pluginName) {
            this.pluginName = pluginName;
        }
    }
}
