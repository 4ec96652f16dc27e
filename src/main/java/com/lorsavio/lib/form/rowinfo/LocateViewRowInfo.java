/*
 * Holds the settings of a location row: whether to locate automatically, whether to show a map and
 * submit detail, a default coordinate, and the names of the fields under which longitude,
 * latitude, region parts, geohash and address are stored. Apart from the constructor, which
 * narrows the label and content widths, and getRowType, which ties this info to
 * RowType.LocateView, every method is a plain getter or setter.
 */
package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

public class LocateViewRowInfo extends AbstractRowInfo
{
    private static final long serialVersionUID = 7883872132289926776L;

    //是否自动定位，false的话则不自动定位
    private boolean autoLocate = true;
    //经度后台保存的字段
    private String lngKey;
    //纬度后台保存的字段
    private String latKey;
    //省份保存的字段
    private String provinceKey = "";
    //城市保存的字段
    private String cityCodeKey;
    //区县保存的字段
    private String countyKey = "";
    //乡镇保存的字段
    private String districtKey = "";
    //经纬度计算后保存到后台的GEOHASH
    private String geohashKey;
    //详细地址保存的字段
    private String addrKey;
    //是否需要详细地址信息
    private boolean needDetailAddr = false;
    //默认地址经度
    private double defaultLng;
    //默认地址纬度
    private double defaultLat;
    //是否显示地图
    private boolean showMap = false;

    /**
     * Defaults to true, whereas needDetailAddr and showMap default to false; this class only
     * stores it.
     */
    private boolean submitDetail = true;

    /**
     * labelWidth and contentWidth are inherited fields; both are set to 10 for every new instance
     * before any setter runs.
     */
    public LocateViewRowInfo()
    {
        labelWidth = 10;
        contentWidth = 10;
    }

    public String getAddrKey()
    {
        return addrKey;
    }

    /**
     * Returns null until set, while getProvinceKey, getCountyKey and getDistrictKey return an
     * empty string by default.
     */
    public String getCityCodeKey()
    {
        return cityCodeKey;
    }

    public String getCountyKey()
    {
        return countyKey;
    }

    /**
     * Both default coordinates are 0.0 until set, so an unset default cannot be told apart from a
     * coordinate of 0,0.
     */
    public double getDefaultLat()
    {
        return defaultLat;
    }

    public double getDefaultLng()
    {
        return defaultLng;
    }

    public String getDistrictKey()
    {
        return districtKey;
    }

    public String getGeohashKey()
    {
        return geohashKey;
    }

    public String getLatKey()
    {
        return latKey;
    }

    public String getLngKey()
    {
        return lngKey;
    }

    public String getProvinceKey()
    {
        return provinceKey;
    }

    @Override
    public RowType getRowType()
    {
        return RowType.LocateView;
    }

    /**
     * autoLocate starts as true, so automatic location stays on unless setAutoLocate(false) is
     * called.
     */
    public boolean isAutoLocate()
    {
        return autoLocate;
    }

    public boolean isNeedDetailAddr()
    {
        return needDetailAddr;
    }

    public boolean isShowMap()
    {
        return showMap;
    }

    public boolean isSubmitDetail()
    {
        return submitDetail;
    }

    public void setAddrKey(String addrKey)
    {
        this.addrKey = addrKey;
    }

    public void setAutoLocate(boolean autoLocate)
    {
        this.autoLocate = autoLocate;
    }

    public void setCityCodeKey(String cityCodeKey)
    {
        this.cityCodeKey = cityCodeKey;
    }

    public void setCountyKey(String countyKey)
    {
        this.countyKey = countyKey;
    }

    public void setDefaultLat(double defaultLat)
    {
        this.defaultLat = defaultLat;
    }

    public void setDefaultLng(double defaultLng)
    {
        this.defaultLng = defaultLng;
    }

    public void setDistrictKey(String districtKey)
    {
        this.districtKey = districtKey;
    }

    public void setGeohashKey(String geohashKey)
    {
        this.geohashKey = geohashKey;
    }

    public void setLatKey(String latKey)
    {
        this.latKey = latKey;
    }

    public void setLngKey(String lngKey)
    {
        this.lngKey = lngKey;
    }

    public void setNeedDetailAddr(boolean needDetailAddr)
    {
        this.needDetailAddr = needDetailAddr;
    }

    public void setProvinceKey(String provinceKey)
    {
        this.provinceKey = provinceKey;
    }

    public void setShowMap(boolean showMap)
    {
        this.showMap = showMap;
    }

    public void setSubmitDetail(boolean submitDetail)
    {
        this.submitDetail = submitDetail;
    }
}
