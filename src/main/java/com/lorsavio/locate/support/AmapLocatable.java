/*
 * Adapts the AMap location client to Locatable and forwards its fixes to a LocateCallback. start
 * must run before locate, because locate uses the client that start creates and registers this
 * object on. The locating flag is shared by locate, onLocationChanged and stopLocate, and it stops
 * repeated locate calls from issuing new requests. In continuous mode those calls replay the
 * callback's last location flagged as mock; in single mode they wait for the running request. The
 * static helpers turn AMap codes into Chinese labels and into location type numbers.
 */
package com.lorsavio.locate.support;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lorsavio.locate.bean.LocationInfo;

/**
 * 借助高德定位api实现
 * */
public class AmapLocatable implements Locatable, AMapLocationListener {

    /**
     * Set in start and possibly null; each use here checks it first, and a null listener makes
     * locate use single mode.
     */
    private LocateCallback listener;
    private AMapLocationClient locationClient;
    /**
     * True from the moment locate starts a request until onLocationChanged ends a single request
     * or stopLocate runs.
     */
    private boolean locating = false;

    @Override
    public void start(Context context, LocateCallback listener) {
        this.listener = listener;

        locationClient = new AMapLocationClient(context);
        //2 注册定位监听
        locationClient.setLocationListener(this);
    }

    @Override
    public boolean isInitialized() {
        return this.locationClient != null;
    }

    @Override
    public void locate() {

        boolean locateContinuously = false;
        if(listener != null){
            locateContinuously = listener.isLocateContinuously();
        }

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        if (locateContinuously) {
            // Only the first continuous call starts the client; later ones return early without
            // touching the client.
            if (!locating) {
                LocateManager.INSTANCE.log("开启高德持续定位请求");
                locating = true;
            } else {
                LocateManager.INSTANCE.log("高德持续定位中，直接返回上次定位结果");
                // The cached result is published with mock set to true; nothing is sent if the
                // callback has none yet.
                LocationInfo lastInfo = listener == null ? null : listener.getLastLocation();
                if (lastInfo != null && listener != null) {
                    listener.notifyLocateResult(lastInfo, true);
                }
                return;
            }
            // Repeat interval of 60,000 ms, one fix per minute.
            option.setInterval(1000 * 60);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        } else {
            if (!locating) {
                LocateManager.INSTANCE.log("开启高德单次定位请求");
                locating = true;
                option.setOnceLocation(true);// 只定一次
                if (listener != null) {
                    // Called only when a new single request starts, and before the client is
                    // started.
                    listener.postCancelPlan();
                }
                locationClient.setLocationOption(option);
                locationClient.startLocation();
            } else {
                // No second request is made; the fix from the pending request reaches the callback
                // once through onLocationChanged.
                LocateManager.INSTANCE.log("高德单次定位中，定位结果将合并发布");
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        LocateManager.INSTANCE.log("AmapLocatable onLocationChanged:" + JSON.toJSONString(amapLocation));
        // Any fix ends the run when there is no callback or the callback is in single mode;
        // continuous runs keep going.
        boolean needStopLocate = false;
        if (listener == null) {
            needStopLocate = true;
        } else if (!listener.isLocateContinuously()){
            needStopLocate = true;
        }

        if (needStopLocate) {
            // Cleared before the result is published, so a locate call made from inside
            // notifyLocateResult starts a new request instead of being merged.
            locating = false;
            if (listener != null) {
                // Calls the callback's stopLocate, not this class's own method.
                listener.stopLocate();
            }
        }

        if (listener != null) {
            LocationInfo locationInfo = new LocationInfo(amapLocation, 12);
            // Every fix, whether it ended the run or not, is published with mock false.
            listener.notifyLocateResult(locationInfo, false);
        }
    }

    @Override
    public void stopLocate() {
        // The flag is reset even when start never ran and there is no client to stop.
        locating = false;
        if(locationClient != null){
            locationClient.stopLocation();
            LocateManager.INSTANCE.log("高德定位api关闭");
        }
    }


    /**
     * Maps a type code to a label: 2 and 4 share one label, and every unlisted code, negatives
     * included, falls to the default label.
     */
    public static String describeType(int errorcode){
        String errorStr ;
        switch (errorcode){
            case 0:
                errorStr = "定位失败";
                break;
            case 1:
                errorStr = "GPS定位";
                break;
            case 2:
                errorStr = "缓存定位";
                break;
            case 4:
                errorStr = "缓存定位";
                break;
            case 5:
                errorStr = "Wifi定位";
                break;
            case 8:
                errorStr = "离线定位";
                break;
            default:{
                errorStr = "基站定位";
            }
            break;
        }

        return errorStr;
    }

    /**
     * Returns a fixed label per code; only 6 and 8 append desc, and unlisted codes yield a label
     * ending in the code itself.
     */
    public static String describeError(int errorcode, String desc) {
        String errorStr;
        switch (errorcode) {
            case 0:
                errorStr = "定位成功";
                break;
            case 13:
                errorStr = "定位失败，由于未获得WIFI列表和基站信息，且GPS当前不可用。";
                break;
            case 14:
                errorStr = "GPS定位失败，由于设备当前GPS状态差。";
                break;
            case 15:
                errorStr = "定位结果被模拟导致定位失败。";
                break;
            case 18:
                errorStr = "定位失败，由于手机WIFI功能被关闭同时设置为飞行模式。";
                break;
            case 19:
                errorStr = "定位失败，由于手机没插sim卡且WIFI功能被关闭。";
                break;
            case 12:
                errorStr = "缺少定位权限。";
                break;
            case 16:
                errorStr = "当前POI检索条件、行政区划检索条件下，无可用地理围栏。";
                break;
            case 11:
                errorStr = "定位时的基站信息错误。";
                break;
            case 10:
                errorStr = "定位客户端启动失败。";
                break;
            case 9:
                errorStr = "定位初始化时出现异常。";
                break;
            case 8:
                errorStr = "定位服务发生异常:" + desc;
                break;
            case 7:
                errorStr = "KEY鉴权失败。";
                break;
            case 6:
                errorStr = "定位服务返回定位失败:" + desc;
                break;
            case 5:
                errorStr = "请求被恶意劫持，定位结果解析失败。";
                break;
            case 4:
                errorStr = "请求服务器过程中的异常，多为网络情况差，链路不通导致";
                break;
            case 3:
                errorStr = "获取到的请求参数为空，可能获取过程中出现异常。";
                break;
            case 2:
                errorStr = "定位失败，由于仅扫描到单个wifi，且没有基站信息。";
                break;
            case 1:
                errorStr = "一些重要参数为空，如context";
                break;
            case -1:
                errorStr = "网络异常，定位请求超时";
                break;
            default:
                errorStr = "未知的错误码:" + errorcode;
                break;
        }

        return errorStr;
    }

    /**
     * Collapses codes into type numbers: 0 and 1 pass through, 2 and 4 both give 7, 5 gives 3, 8
     * gives 9, and anything else gives 5.
     */
    public static int toLocationType(int errorCode) {
        int errorType;
        switch (errorCode) {
            case 0:
                errorType = 0;
                break;
            case 1:
                errorType = 1;
                break;
            case 2:
            case 4:
                errorType = 7;
                break;
            case 5:
                errorType = 3;
                break;
            case 8:
                errorType = 9;
                break;
            default:
                errorType = 5;
                break;
        }
        return errorType;
    }

}
