/*
 * Form row that holds the result of a location pick. A LocateFrameView reports a LocationInfo
 * whose parts are copied into this row, and the row later writes latitude, longitude and address
 * to SQL builders, to saved state and to the submitted JSON. bind must run first, because it
 * stores the LocateViewRowInfo and works out the three column keys that every other method reads.
 * createView must then run before setParams, restoreState, isEmpty or onActivityResult, which all
 * use the view. Incoming values go through setParams, which stores them and moves the view; the
 * plain setValue path does nothing.
 */
package com.lorsavio.lib.form.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.LocateViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.locate.bean.LocationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定位行控件
 * 保存定位获取的信息
 */
public class LocRow extends Row {
    /**
     * Created in createView and null before it.
     */
    private LocateFrameView locateView;
    /**
     * Only lat, lng and address are kept in saved state and written to SQL; the other location
     * parts are filled by the located callback and read only by fillFromJson.
     */
    private String lat;
    private String lng;
    private String address;
    private String type;
    private String province;
    private String city;
    private String district;
    private String street;
    private String cityCode;
    private String geohash;
    //默认的key 可由行配置覆盖
    private String latKey = "lat";
    /**
     * These defaults last only until bind, which replaces the latitude, longitude and address keys
     * with configured keys or with keys derived from the row key.
     */
    private String lngKey = "lon";
    private String addrKey = "address";
    /**
     * An empty value turns off the fixed province, city and county entries in fillFromJson; the
     * text of this key is never used as a JSON key.
     */
    private String provinceKey = "";
    /**
     * Null unless the row config gives one, in which case the city code is submitted under it.
     */
    private String cityCodeKey;
    private String geohashKey;
    private LocateViewRowInfo locateRowInfo;

    public void setAddrKey(String addrKey) {
        this.addrKey = addrKey;
    }

    public void setCityCodeKey(String cityCodeKey) {
        this.cityCodeKey = cityCodeKey;
    }

    public void setLatKey(String latKey) {
        this.latKey = latKey;
    }

    public void setLngKey(String lngKey) {
        this.lngKey = lngKey;
    }

    @Override
    public void appendFieldsAndValues(StringBuilder sb, StringBuilder sb2, List<String> values) {
        sb.append(latKey);
        sb.append(",");
        sb.append(lngKey);
        sb.append(",");
        sb.append(addrKey);
        sb.append(",");
        sb2.append("?,");
        sb2.append("?,");
        sb2.append("?,");
        values.add(lat);
        values.add(lng);
        values.add(address);
    }

    @Override
    public View createView(Context context) {
        locateView = new LocateFrameView(context);
        locateView.setReadOnly(locateRowInfo.isReadOnly());
        locateView.setBackgroundColor(Color.WHITE);
        locateView.setmListener(new LocateFrameView.AfterLocateListener() {
            // Runs each time the view finishes locating and overwrites every stored part,
            // including parts the new info leaves null.
            @Override
            public void onLocated(LocationInfo info) {
                lat = info.getLat();
                lng = info.getLng();
                address = info.getAddress();
                type = info.getType();
                province = info.getProvince();
                district = info.getDistrict();
                street = info.getStreet();
                city = info.getCity();
                cityCode = info.getCityCode();
                geohash = info.getGeohash();
            }
        });
        locateView.setShowMap(locateRowInfo.isShowMap());
        locateView.setAutoLocate(locateRowInfo.isAutoLocate());
        // The row id serves as the request code, so handlePoiResult can match a returning result
        // to this view.
        locateView.setRequestCode(this.getId());
        locateView.setDefaultLat(locateRowInfo.getDefaultLat());
        locateView.setDefaultLng(locateRowInfo.getDefaultLng());
        return locateView;
    }

    @Override
    public void fillFromJson(JSONObject retObj) {
        if (!TextUtils.isEmpty(lat)) {
            retObj.put(latKey, lat);
        }
        if (!TextUtils.isEmpty(lng)) {
            retObj.put(lngKey, lng);
        }
        if (!TextUtils.isEmpty(address)) {
            retObj.put(addrKey, address);
        }
        if (!TextUtils.isEmpty(provinceKey)) {
            retObj.put("province", province);
            retObj.put("city", city);
            retObj.put("county", district);
        }
        //提交细分地址 key后添加下划线后缀
        if (!TextUtils.isEmpty(this.getKey()) && locateRowInfo.isSubmitDetail()) {
            retObj.put(key + "_province", province);
            retObj.put(key + "_type", type);
            retObj.put(key + "_district", district);
            retObj.put(key + "_street", street);
            retObj.put(key + "_county", district);
        }
        if (!TextUtils.isEmpty(cityCodeKey)) {
            retObj.put(cityCodeKey, cityCode);
        }
        if (!TextUtils.isEmpty(geohashKey)) {
            retObj.put(geohashKey, geohash);
        }
    }

    @Override
    public void restoreState(CommonSavedState state) {
        // The three saved values go into a map under the same keys and are handed to setParams, so
        // the view also shows them; addrKey is always put, so setLocation always runs here.
        Map<String, String> params = new HashMap<String, String>();
        String lat = state.getString(latKey);
        params.put(latKey, lat);
        String lng = state.getString(lngKey);
        params.put(lngKey, lng);
        String addr = state.getString(addrKey);
        params.put(addrKey, addr);
        this.setParams(params);
    }

    @Override
    public void setValue(Object value) {
        //复写父类 在setParams 中处理逻辑了
    }

    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    public View getView() {
        return locateView;
    }

    @Override
    public boolean isEmpty() {
        // Empty while the view still needs locating, and, when a detailed address is required,
        // also while the view has none.
        if (locateRowInfo.isNeedDetailAddr()) {
            return locateView.needsLocate() || !locateView.hasDetailAddr();
        }

        return locateView.needsLocate();
    }

    @Override
    public void saveState(CommonSavedState state) {
        state.putValue(latKey, lat);
        state.putValue(lngKey, lng);
        state.putValue(addrKey, address);
    }

    @Override
    public void appendKeys(StringBuilder sb, List<String> values) {
        // Builds "key=?," pairs for the three columns, such as
        // "site_lat=?,site_lng=?,site_address=?,", and adds the values in the same order.
        sb.append(latKey);
        sb.append("=?,");
        sb.append(lngKey);
        sb.append("=?,");
        sb.append(addrKey);
        sb.append("=?,");
        values.add(lat);
        values.add(lng);
        values.add(address);
    }

    @Override
    public void setParams(Map<String, String> receiveParams) {
        // Each field is replaced only when its key is present, even if the mapped value is null.
        // The view moves only when the address key is present, using whatever lat and lng are
        // stored then.
        if (receiveParams.containsKey(latKey)) {
            lat = receiveParams.get(latKey);
        }
        if (receiveParams.containsKey(lngKey)) {
            lng = receiveParams.get(lngKey);
        }
        if (receiveParams.containsKey(addrKey)) {
            address = receiveParams.get(addrKey);
            //设置定位信息
            locateView.setLocation(lng, lat, address);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped and the current location stays.
        if (resultCode == Activity.RESULT_OK) {
            locateView.handlePoiResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        super.bind(formView, rowInfo);
        locateRowInfo = (LocateViewRowInfo) rowInfo;
        // Each key comes from the config when it is non-empty, and otherwise from the row key plus
        // a suffix. For example, key "site" with no config gives site_lng, site_lat and
        // site_address.
        if (!TextUtils.isEmpty(locateRowInfo.getLngKey())) {
            this.setLngKey(locateRowInfo.getLngKey());
        } else {
            this.setLngKey(this.getKey() + "_lng");
        }
        if (!TextUtils.isEmpty(locateRowInfo.getLatKey())) {
            this.setLatKey(locateRowInfo.getLatKey());
        } else {
            this.setLatKey(this.getKey() + "_lat");
        }
        if (!TextUtils.isEmpty(locateRowInfo.getAddrKey())) {
            this.setAddrKey(locateRowInfo.getAddrKey());
        } else {
            this.setAddrKey(this.getKey() + "_address");
        }
        if (!TextUtils.isEmpty(locateRowInfo.getProvinceKey())) {
            this.provinceKey = locateRowInfo.getProvinceKey();
        }
        if (!TextUtils.isEmpty(locateRowInfo.getCityCodeKey())) {
            this.setCityCodeKey(locateRowInfo.getCityCodeKey());
        }
        // Copied as it is, so a null or empty geohash key keeps the geohash out of fillFromJson.
        this.geohashKey = locateRowInfo.getGeohashKey();
    }
}
