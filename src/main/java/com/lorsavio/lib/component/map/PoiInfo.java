package com.lorsavio.lib.component.map;

import java.io.Serializable;

/**
 * 地图上的一个位置点(POI):名称、地址、经纬度,以及地图截图。
 * 选点页面用它列出候选点并把选中的点放在 EXTRA_SELECTDATA 中返回;
 * 即时通讯的位置消息以它的 JSON 作为消息内容。
 */
public class PoiInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String addr;
    private double lat;
    private double lng;
    /**
     * 是否为列表的第一项(当前定位/地图中心点本身),这一项不单独显示地址
     */
    private boolean mainData;
    /**
     * 是否为列表中选中的一项
     */
    private boolean selected;
    /**
     * 地图截图的本地路径
     */
    private String thumbnail;
    /**
     * 地图截图的网络地址
     */
    private String thumbnailUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isMainData() {
        return mainData;
    }

    public void setMainData(boolean mainData) {
        this.mainData = mainData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
