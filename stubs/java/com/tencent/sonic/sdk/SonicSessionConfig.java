// Stand-in for the VasSonic SDK (Tencent's web-page cache engine, not served): per-session configuration.
package com.tencent.sonic.sdk;

/**
 * Settings of one page session. The local-server flag is kept; this stand-in serves no cached
 * data either way, the page always loads directly.
 */
public class SonicSessionConfig {

    private final boolean supportLocalServer;

    private SonicSessionConfig(boolean supportLocalServer) {
        this.supportLocalServer = supportLocalServer;
    }

    public boolean isSupportLocalServer() {
        return supportLocalServer;
    }

    public static class Builder {

        private boolean supportLocalServer;

        public Builder setSupportLocalServer(boolean supportLocalServer) {
            this.supportLocalServer = supportLocalServer;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(supportLocalServer);
        }
    }
}
