// Stand-in for the VasSonic SDK (Tencent's web-page cache engine, not served): the engine singleton; pages load directly.
package com.tencent.sonic.sdk;

import android.util.Log;

/**
 * Holds the host runtime and hands out page sessions. Nothing is cached or prefetched: every
 * session makes its client load the URL itself.
 */
public class SonicEngine {

    private static SonicEngine instance;

    private final SonicRuntime runtime;
    private final SonicConfig config;

    private SonicEngine(SonicRuntime runtime, SonicConfig config) {
        this.runtime = runtime;
        this.config = config;
    }

    /**
     * True once createInstance has run.
     */
    public static synchronized boolean isGetInstanceAllowed() {
        return instance != null;
    }

    /**
     * Creates the engine on the first call; later calls return the existing one.
     */
    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (instance == null) {
            instance = new SonicEngine(runtime, config);
        }
        return instance;
    }

    /**
     * @throws IllegalStateException when createInstance has not run yet
     */
    public static synchronized SonicEngine getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return instance;
    }

    public SonicRuntime getRuntime() {
        return runtime;
    }

    public SonicConfig getConfig() {
        return config;
    }

    /**
     * A new session for url; it loads the page directly once its client is ready.
     */
    public SonicSession createSession(String url, SonicSessionConfig sessionConfig) {
        runtime.log("SonicEngine", Log.INFO, "createSession: " + url);
        return new SonicSession(url, sessionConfig);
    }
}
