package com.lorsavio.form.bean;

/**
 * Config of a "LocateView" row.
 */
public class FormLocateViewRowInfo extends FormBaseRowInfo {
    // 是否显示地图
    private boolean showMap;

    public boolean isShowMap() {
        return showMap;
    }

    public void setShowMap(boolean showMap) {
        this.showMap = showMap;
    }
}
