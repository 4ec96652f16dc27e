// Stand-in for the VasSonic SDK (Tencent's web-page cache engine, not served): the page-showing side of a session.
package com.tencent.sonic.sdk;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Implemented by the host around its WebView. The session calls loadUrl when the client is
 * ready; resource requests are never answered from a cache.
 */
public abstract class SonicSessionClient {

    private SonicSession session;

    void bindSession(SonicSession session) {
        this.session = session;
    }

    void unbindSession() {
        this.session = null;
    }

    /**
     * The WebView is ready: the bound session has the page loaded. False when no session is
     * bound.
     */
    public boolean clientReady() {
        return session != null && session.onClientReady();
    }

    /**
     * Null: nothing cached, the WebView loads the resource itself.
     */
    public Object requestResource(String url) {
        return session != null ? session.onClientRequestResource(url) : null;
    }

    /**
     * The WebView finished loading url; nothing is cached from it.
     */
    public void pageFinish(String url) {
    }

    public abstract void loadUrl(String url, Bundle extraData);

    public abstract void loadDataWithBaseUrlAndHeader(String baseUrl, String data, String mimeType, String encoding, String historyUrl, HashMap<String, String> headers);
}
