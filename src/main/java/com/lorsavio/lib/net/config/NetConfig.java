package com.lorsavio.lib.net.config;

public class NetConfig {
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
