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

    /**
     * Micro-service (cloud) base address: the stored cloud setting, else the platform base address
     * (BaseApplication.getCloudBaseUrl).
     */
    public static String getCloudBaseUrl() {
        return BaseApplication.getCloudBaseUrl();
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
