/*
 * Forwards a Sonic session's load requests to a CommonWebView. Both URL loads and content loads go
 * to the view, so setWebView must be called before the session delivers anything; every method
 * dereferences the view.
 */
package com.lorsavio.html.sonic;

import android.os.Bundle;

import com.lorsavio.html.view.CommonWebView;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.util.HashMap;

public class SonicWebViewCallback extends SonicSessionClient {


    private CommonWebView webView;

    public void setWebView(CommonWebView webView){
        this.webView=webView;
    }


    @Override
    public void loadUrl(String url, Bundle extraData) {
        webView.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseUrlAndHeader(String baseUrl, String data, String mimeType, String encoding, String historyUrl, HashMap<String, String> headers) {
        // The headers argument is dropped, so only the body is loaded with its base URL and
        // history URL.
        this.loadData(baseUrl,data,mimeType,encoding,historyUrl);
    }


    public void loadData(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType,encoding,historyUrl);
    }


}
