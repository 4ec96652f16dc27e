/*
 * Adapts the Baidu LocationClient to Locatable, with an inner listener that forwards each fix to a
 * LocateCallback. start creates the client and registers that listener, so it must run before
 * locate. The locating flag is shared by locate, the listener and stopLocate. Repeated locate
 * calls become a replay of the callback's last location in continuous mode, or a merge into the
 * running request in single mode. The static helpers turn Baidu result codes into Chinese labels
 * and location type numbers.
 */
package com.lorsavio.locate.support;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorsavio.locate.bean.LocationInfo;

/**
 * 借助百度定位sdk实现
 * */
public class BDLocatable implements Locatable {

    private LocateCallback listener;
    private LocationClient locationClient;
    /**
     * Created with this object, so the same listener instance is registered on each client that
     * start creates. As an inner class it reads the outer listener field and clears locating.
     */
    private MyLocationListener locationListener = new MyLocationListener();
    /**
     * True from a started request until a single-mode fix arrives or stopLocate runs.
     */
    private boolean locating = false;

    @Override
    public void start(Context context, LocateCallback listener) {
        this.listener = listener;
        locationClient = new LocationClient(context);
        //2 注册定位监听
        locationClient.registerLocationListener(locationListener);
    }

    @Override
    public boolean isInitialized() {
        return this.locationClient != null;
    }

    @Override
    public void locate() {
        boolean locateContinuously = false;
        if (listener != null) {
            locateContinuously = listener.isLocateContinuously();
        }

        // A fresh option is built on every locate call; address lookup, GPS, high accuracy and
        // gcj02 coordinates apply in both modes.
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);  //需要地址信息
        option.setOpenGps(true); //gps一直开启
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");// 国测局经纬度坐标系
        // 5 × 60 × 1000 = 300,000 ms.
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        if (locateContinuously) {
            if (!locating) {
                LocateManager.INSTANCE.log("开启百度持续定位请求");
                locating = true;
            } else {
                LocateManager.INSTANCE.log("百度持续定位中，直接返回上次定位结果");
                // Replays the cached result with mock set to true; if the callback has none,
                // nothing is published.
                LocationInfo lastInfo = listener == null ? null : listener.getLastLocation();
                if (lastInfo != null && listener != null) {
                    listener.notifyLocateResult(lastInfo, true);
                }
                return;
            }
            // Scan span of 60,000 ms, one fix per minute while continuous.
            option.setScanSpan(1000 * 60);
            locationClient.setLocOption(option);
            locationClient.start();
        } else {
            if (!locating) {
                LocateManager.INSTANCE.log("开启百度单次定位请求");
                locating = true;
                option.setOnceLocation(true);// 只定一次
                if (listener != null) {
                    listener.postCancelPlan();
                }
                locationClient.setLocOption(option);
                locationClient.start();
            } else {
                // The running request's fix is delivered once to the callback, so no new start is
                // issued.
                LocateManager.INSTANCE.log("百度单次定位中，定位结果将合并发布");
            }
        }

    }

    @Override
    public void stopLocate() {
        locating = false;
        if (locationClient != null) {
            locationClient.stop();
            LocateManager.INSTANCE.log("百度定位api关闭");
        }
    }

    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            LocateManager.INSTANCE.log("BDLocatable onReceiveLocation:" + JSON.toJSONString(location));
            boolean needStopLocate = false;
            if (listener == null) {
                needStopLocate = true;
            } else if (!listener.isLocateContinuously()){
                // A fix ends the run unless a callback exists and asks for continuous locating.
                needStopLocate = true;
            }

            if (needStopLocate) {
                // Cleared before publishing, so locate called from notifyLocateResult begins a new
                // request.
                locating = false;
                if (listener != null) {
                    listener.stopLocate();
                }
            }

            if (listener != null) {
                LocationInfo locationInfo = new LocationInfo(location, 12);
                listener.notifyLocateResult(locationInfo, false);
            }
        }
    }

    /**
     * Only 161, 66 and 61 get their own labels; every other code maps to the default label.
     */
    public static String describeType(int errorcode){
        String errorStr ;
        switch (errorcode){
            case 161:
                errorStr = "网络定位";
                break;
            case 66:
                errorStr = "离线定位";
                break;
            case 61:
                errorStr = "GPS定位";
                break;
            default:
                errorStr = "定位失败";
                break;
        }

        return errorStr;
    }

    /**
     * Only 67 appends desc; unlisted codes give a label that ends with the code.
     */
    public static String describeError(int errorcode, String desc) {
        String errorStr;
        switch (errorcode) {
            case 61:
                errorStr = "GPS定位成功";
                break;
            case 161:
                errorStr = "网络定位成功";
                break;
            case 66:
                errorStr = "离线定位结果";
                break;
            case 167:
                errorStr = "请您检查是否禁用获取位置信息权限，尝试重新请求定位";
                break;
            case 62:
                errorStr = "无法获取有效定位依据，请检查运营商网络或者WiFi网络是否正常开启，尝试重新请求定位";
                break;
            case 63:
                errorStr = "没有成功向服务器发起请求，请确认当前测试手机网络是否通畅，尝试重新请求定位";
                break;
            case 162:
                errorStr = "请求串密文解析失败";
                break;
            case 67:
                errorStr = "离线定位失败" + desc;
                break;
            case 505:
                errorStr = "AK不存在或者非法";
                break;
            default: {
                errorStr = "未知的错误码:" + errorcode;
            }
            break;
        }

        return errorStr;
    }

    /**
     * 61 gives 1, 66 gives 9, the listed failure codes give 0, and all others, 161 included, give
     * 5.
     */
    public static int toLocationType(int errorCode) {
        int errorType;
        switch (errorCode) {
            case 61:
                errorType = 1;
                break;
            case 66:
                errorType = 9;
                break;
            case 67:
            case 62:
            case 63:
            case 162:
            case 167:
            case 505:
                errorType = 0;
                break;
            default:
                errorType = 5;
                break;
        }
        return errorType;
    }

}
