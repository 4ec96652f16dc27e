/*
 * WebView subclass with fixed settings, a dialog-based chrome client and a client that can route
 * page requests through a Sonic session. Both constructors call initSettings, which wires
 * everything, including a JavaScript object named __Native__ whose close() ends the host activity.
 * loadSonicUrl creates a session or falls back to plain loadUrl. The request hook lets that
 * session answer resource requests, and onPageFinished notifies the session before running the
 * page-finished callback. destroyWebView releases the session and clears cache and history.
 */
package com.lorsavio.html.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.html.sonic.SonicWebViewCallback;
import com.lorsavio.utils.DebugLog;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;

public class CommonWebView extends WebView {

    /**
     * Used by the chrome client, the debuggable check and the close() bridge.
     */
    protected Context context;
    /**
     * Run on every page finish; subclasses replace it directly.
     */
    protected Runnable pageFinishedCallback;

    /**
     * At most one session at a time: loadSonicUrl destroys the previous one before creating the
     * next, and destroyWebView releases it.
     */
    private SonicSession sonicSession;


    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before initSettings because overrides read it; initSettings runs during
        // construction, before any subclass field initializers.
        this.context = context;
        initSettings();
    }


    public CommonWebView(Context context) {
        super(context);
        this.context=context;
        initSettings();
    }

    /**
     * Static cleanup for any WebView: wipes all cookies, detaches both clients, turns JavaScript
     * off and clears the cache including disk files; null is ignored and any exception is only
     * printed.
     */
    public static void clearWebViewData(WebView webView){
        if (webView == null) return;
        try {
            // createInstance has to come before CookieSyncManager.getInstance, which fails when no
            // instance has been created.
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * True when the app is built debuggable; any failure reading the flags yields false.
     */
    private boolean isDebuggable(Context context){
        boolean result=false;
        try{
            if((context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){
                result=true;
            }
        }catch(Exception e){

        }
        return result;

    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initSettings(){
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Drops any object bound under this name before the app's own bridge is added.
        removeJavascriptInterface("searchBoxJavaBridge_");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages opened from file URLs may not read other files or cross-origin content; these
            // setters exist from Jelly Bean on.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setGeolocationEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setAppCacheEnabled(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // An HTTPS page may not load HTTP sub-resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        boolean isDebug=isDebuggable(context);
        // Remote debugging of web contents follows the debuggable flag; the switch is process-wide
        // and exists from KitKat on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            if(isDebug){
                WebView.setWebContentsDebuggingEnabled(true);
            }else{
                WebView.setWebContentsDebuggingEnabled(false);
            }
        }



        setWebChromeClient(new DefaultWebChromeClient(context));

        setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The session hears of the finish before the page callback runs.
                if (sonicSession != null) {
                    sonicSession.getSessionClient().pageFinish(url);
                }
                // Copied to a local so the null check and the call use the same reference.
                Runnable runnable =pageFinishedCallback;
                if(runnable!=null){
                    runnable.run();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            @TargetApi(21)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // On API 21+ the request-object variant delegates to the URL variant, so both
                // paths share the Sonic lookup.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same view, and true tells the WebView the
                // load was handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Without a session, or for an empty URL, null lets the WebView fetch normally; an
                // exception from the session is printed and also ends in null.
                if (sonicSession != null && !TextUtils.isEmpty(url)) {
                    try{
                        return (WebResourceResponse) sonicSession.getSessionClient().requestResource(url);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return null;
            }



        });

        addNativeJsInterface();

    }

    @SuppressLint("AddJavascriptInterface")
    protected void addNativeJsInterface(){
        // Exposes JSSimpleNativeClass to page scripts as __Native__; subclasses override this to
        // put a different bridge under the same name.
        addJavascriptInterface(new JSSimpleNativeClass(), "__Native__");
    }

    /**
     * Loads through a new Sonic session when the engine exists, else with loadUrl. The old session
     * is destroyed first, then the new one is bound to a callback, then the callback gets this
     * view, and clientReady comes last, once the callback can reach the view.
     */
    public void loadSonicUrl(String url){
        if(!SonicEngine.isGetInstanceAllowed()){
            DebugLog.logInfo("CommonWebView","sonic is not inited,use loadUrl instead");
            this.loadUrl(url);
            return;
        }
        SonicWebViewCallback sonicCallback=new SonicWebViewCallback();
        SonicSessionConfig.Builder builder = new SonicSessionConfig.Builder();
        builder.setSupportLocalServer(true);

        if (sonicSession != null) {
            sonicSession.destroy();
            sonicSession = null;
        }
        sonicSession = SonicEngine.getInstance().createSession(url, builder.build());

        if (sonicSession != null) {
            sonicSession.bindClient(sonicCallback);
        }else{
            DebugLog.logInfo("CommonWebView","create sonic session fail!");
            this.loadUrl(url);
            return;
        }
        sonicCallback.setWebView(this);
        sonicCallback.clientReady();
    }

    /**
     * Releases the session if there is one, then clears the cache (disk files included) and the
     * back history.
     */
    public void destroyWebView(){
        if(sonicSession!=null){
            sonicSession.destroy();
            sonicSession=null;
        }
        clearCache(true);
        clearHistory();
    }


    /**
     * Replaces any earlier callback; null means nothing runs on page finish.
     */
    public void setLoadListener(Runnable runnable){
        pageFinishedCallback=runnable;
    }


    /**
     * close() uses finishWithAnimation for the app's base activity, plain finish for any other
     * activity, and does nothing for a non-activity context.
     */
    private class JSSimpleNativeClass {
        @JavascriptInterface
        public void close(){
            if(context instanceof AbstractBasicActivity){
                ((AbstractBasicActivity)context).finishWithAnimation();
            }else if(context instanceof Activity){
                ((Activity)context).finish();
            }
        }
    }
}
