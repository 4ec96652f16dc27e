package com.lorsavio.lib.net.config;

import com.lorsavio.lib.tool.BaseApplication;

public class NetConfig {
    /**
     * Platform base address: the stored server setting, else the packaged default
     * (BaseApplication.getBaseUrl).
     */
    public static String getBaseUrl() {
        return BaseApplication.getBaseUrl();
    }

    public static String getServerUrl() {
        return null;
    }

    public static String getUpgradeUrl() {
        return null;
    }
    public static String getApiKey(){
        return null;
    }
}
