package com.lorsavio.html.bean;

import com.lorsavio.html.interfaces.JsPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plugin module offered to web pages: the methods it exports, each with the plugin that runs
 * it. The web view announces the method names to a page once it has loaded.
 */
public class JSPluginInfo {

    private final Map<String, JsPlugin> exports = new LinkedHashMap<String, JsPlugin>();

    /**
     * Exported method name → the plugin that runs it; the live map, in the order methods were
     * added.
     */
    public Map<String, JsPlugin> getExports() {
        return exports;
    }
}
