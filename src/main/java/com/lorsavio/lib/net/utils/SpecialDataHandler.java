package com.lorsavio.lib.net.utils;

/**
 * Loads one version-controlled data set in its own way instead of the generic incremental
 * download. DataVersionMgr instantiates the configured class by name (public no-arg constructor).
 */
public interface SpecialDataHandler {
    /**
     * Runs synchronously; true when the data was loaded, which lets DataVersionMgr store the new
     * version.
     */
    boolean getData(String cloudCode, boolean isFirstTime);
}
