// Stand-in for the VasSonic SDK (Tencent's web-page cache engine, not served): engine configuration.
package com.tencent.sonic.sdk;

/**
 * Engine-wide settings. Callers only build the default configuration.
 */
public class SonicConfig {

    private SonicConfig() {
    }

    public static class Builder {

        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
