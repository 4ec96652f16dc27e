/*
 * A form row that captures a location through a LocateFrameView. The view's locate callback fills
 * latitude, longitude, address, province, city and district. readFrom restores these from saved
 * JSON, and initSubmitData writes them back under keys built from the row key. setData must run
 * first because it sets rowInfo and the derived keys. createView must then run before the
 * lifecycle methods, readFrom, isEmpty and startLocate, all of which use the view, and the view's
 * map follows the host's create, pause, resume, save and destroy calls.
 */
package com.lorsavio.lib.formsupport;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormLocateViewRowInfo;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.locate.bean.LocationInfo;

public class FormLocateViewRow extends Row {

    private FormLocateViewRowInfo rowInfo;
    /**
     * Given to the view so that its activity results can be told apart in onActivityResult.
     */
    private static final int REQUESTCODE_LOCATEVIEW=2123;
    private LocateFrameView locateFrameView;
    /**
     * Filled by the locate callback or by readFrom, and read by initSubmitData.
     */
    private String lat;
    private String lng;
    private String addr;
    private String province;
    private String city;
    private String district;

    /**
     * Built in setData from the row key: for key "loc" they are "loc_lat", "loc_lon" and
     * "loc_address".
     */
    private String latKey;
    private String lngKey;
    private String addrKey;

    /**
     * Does nothing without a form view or context. Only when the context is an
     * AbstractBasicActivity does it ask PermissionUtil to show the rationale for fine and coarse
     * location. It runs before every locate and again in onCreate.
     */
    private void checkLocatePermission(Runnable runnable){
        if(null == formView){
            return;
        }
        Context context = formView.getContext();
        if(null == context){
            return;
        }
        if(context instanceof AbstractBasicActivity){
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            PermissionUtil.showPermissionRationale((AbstractBasicActivity) context, permissions);
        }
    }

    @Override
    public View createView(Context context) {

        // Reads rowInfo, so setData must have been called before this.
        locateFrameView = new LocateFrameView(context);
        locateFrameView.setReadOnly(rowInfo.isReadonly());
        locateFrameView.setBackgroundColor(Color.WHITE);
        locateFrameView.setShowMap(rowInfo.isShowMap());
        locateFrameView.setRequestCode(REQUESTCODE_LOCATEVIEW);
        locateFrameView.setVerticalMargin(15);
        locateFrameView.setBeforeLocateListener(new LocateFrameView.BeforeLocateListener() {
            @Override
            public void beforeLocate() {
                checkLocatePermission(null);
            }
        });
        // Each successful locate replaces all six fields, including any values that readFrom
        // restored earlier.
        locateFrameView.setmListener(new LocateFrameView.AfterLocateListener() {
            @Override
            public void onLocated(LocationInfo info) {
                lat = info.getLat();
                lng = info.getLng();
                addr = info.getAddress();
                province = info.getProvince();
                city = info.getCity();
                district = info.getDistrict();
            }
        });
        // Activities the view wants to open are started through formView.startRowActivity with
        // this row attached, not by the view itself.
        locateFrameView.setGotoActionListener(new LocateFrameView.OnGotoActionListener() {
            @Override
            public void gotoAction(Intent intent, Integer requestCode) {
                formView.startRowActivity(FormLocateViewRow.this, intent,requestCode);
            }
        });
        locateFrameView.setAutoLocate(true);
        locateFrameView.setMapContainerView(formView);
        return locateFrameView;
    }

    @Override
    public boolean isLinkLifecycle() {
        return true;
    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    public View getView() {
        return locateFrameView;
    }

    @Override
    public void clear() {

    }

    @Override
    public void initSubmitData(@NonNull JSONObject result) {
        // A read-only row submits nothing unless its info allows submitting while read-only.
        if(rowInfo.isReadonly()){
            if(!rowInfo.isSubmitOnReadonly()){
                return;
            }
        }
        // Coordinates and address are written only when non-empty. The three region entries below
        // are written whenever the row has a key, even if they are null, and the district goes out
        // under the "_county" suffix.
        if(!TextUtils.isEmpty(lat)){
            result.put(latKey,lat);
        }
        if(!TextUtils.isEmpty(lng)){
            result.put(lngKey,lng);
        }
        if(!TextUtils.isEmpty(addr)){
            result.put(addrKey,addr);
        }
        if(!TextUtils.isEmpty(getKey())){
            result.put(key + "_province",province);
            result.put(key + "_city",city);
            result.put(key + "_county",district);
        }
    }

    @Override
    public boolean isEmpty() {
        // The row counts as empty for as long as the view still needs a location.
        return locateFrameView.needsLocate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PermissionUtil first; only RESULT_OK results reach the view's POI
        // handling.
        PermissionUtil.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            locateFrameView.handlePoiResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map is created before the permission check runs.
        locateFrameView.mapCreate(savedInstanceState);
        checkLocatePermission(null);
    }

    @Override
    public void onDestroy() {
        locateFrameView.mapDestroy();
    }

    @Override
    public void onPause() {
        locateFrameView.mapPause();
    }

    @Override
    public void onResume() {
        locateFrameView.mapResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        locateFrameView.mapSaveState(outState);
    }

    @Override
    public void readFrom(JSONObject holder) {
        // Each field is overwritten only when its key exists in the holder; otherwise it keeps its
        // current value.
        if(holder.containsKey(latKey)){
            lat = holder.getString(latKey);
        }
        if(holder.containsKey(lngKey)){
            lng = holder.getString(lngKey);
        }
        if(holder.containsKey(key + "_province")){
            province = holder.getString(key + "_province");
        }
        if(holder.containsKey(key + "_city")){
            city = holder.getString(key + "_city");
        }
        if(holder.containsKey(key + "_county")){
            district = holder.getString(key + "_county");
        }
        // The view is moved only when an address is present, using lat and lng as they stand after
        // the lines above, so a holder with an address but no coordinates reuses the earlier ones.
        if(holder.containsKey(addrKey)){
            addr = holder.getString(addrKey);
            locateFrameView.setLocation(lng, lat, addr);
        }
    }

    @Override
    public void setData(FormModuleView vfm, FormBaseRowInfo data) {
        // super.setData runs first so that key is set before the three submit keys are built from
        // it; data must be a FormLocateViewRowInfo or the cast throws ClassCastException.
        super.setData(vfm, data);
        rowInfo = (FormLocateViewRowInfo) data;
        latKey = key + "_lat";
        lngKey = key + "_lon";
        addrKey = key + "_address";
    }

    /**
     * Starts a locate on demand; createView must have run first.
     */
    public void startLocate(){
        this.locateFrameView.startLocate();
    }
}
