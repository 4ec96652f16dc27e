package com.lorsavio.lib.net.bean;

import java.io.Serializable;

/**
 * The upgrade record the server returns for the app: the installable version code for automatic
 * checks (android_version) and for manual checks (android_version_new), the version name shown to
 * the user, the remark and the apk name to download.
 */
public class UpgradeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int android_version;
    private int android_version_new;
    private String android_version_app;
    private String android_remark;
    private String android_file;

    public int getAndroid_version() {
        return android_version;
    }

    public void setAndroid_version(int android_version) {
        this.android_version = android_version;
    }

    public int getAndroid_version_new() {
        return android_version_new;
    }

    public void setAndroid_version_new(int android_version_new) {
        this.android_version_new = android_version_new;
    }

    public String getAndroid_version_app() {
        return android_version_app;
    }

    public void setAndroid_version_app(String android_version_app) {
        this.android_version_app = android_version_app;
    }

    public String getAndroid_remark() {
        return android_remark;
    }

    public void setAndroid_remark(String android_remark) {
        this.android_remark = android_remark;
    }

    public String getAndroid_file() {
        return android_file;
    }

    public void setAndroid_file(String android_file) {
        this.android_file = android_file;
    }
}
