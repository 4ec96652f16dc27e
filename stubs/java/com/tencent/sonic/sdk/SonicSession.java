// Stand-in for the VasSonic SDK (Tencent's web-page cache engine, not served): one page session; the page loads directly.
package com.tencent.sonic.sdk;

/**
 * One page load. When the bound client reports ready, the client is told to load the URL; no
 * cached copy or local server answers resource requests.
 */
public class SonicSession {

    private final String url;
    private final SonicSessionConfig config;
    private SonicSessionClient sessionClient;
    private boolean destroyed;

    SonicSession(String url, SonicSessionConfig config) {
        this.url = url;
        this.config = config;
    }

    public String getUrl() {
        return url;
    }

    public SonicSessionConfig getConfig() {
        return config;
    }

    /**
     * Binds the client that shows this page. A destroyed session or a second client is refused.
     */
    public boolean bindClient(SonicSessionClient client) {
        if (destroyed || client == null || (sessionClient != null && sessionClient != client)) {
            return false;
        }
        sessionClient = client;
        client.bindSession(this);
        return true;
    }

    public SonicSessionClient getSessionClient() {
        return sessionClient;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Called through the client once its WebView can take content: the page is loaded from
     * its URL.
     */
    boolean onClientReady() {
        if (destroyed || sessionClient == null) {
            return false;
        }
        sessionClient.loadUrl(url, null);
        return true;
    }

    /**
     * No resource is served from a cache, so the WebView fetches every resource itself.
     */
    Object onClientRequestResource(String resourceUrl) {
        return null;
    }

    public void destroy() {
        destroyed = true;
        if (sessionClient != null) {
            sessionClient.unbindSession();
            sessionClient = null;
        }
    }
}
