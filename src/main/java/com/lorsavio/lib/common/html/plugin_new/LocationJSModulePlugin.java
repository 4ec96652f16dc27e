/*
 * Gives a web page the current location. execute recognises only startLocate, which starts
 * LocateManager's main location client with a receiver that answers the page. An empty fix is
 * reported as an error. Otherwise the fix's fields are copied into a JSON object and sent to
 * success; param is never read.
 */
package com.lorsavio.lib.common.html.plugin_new;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.utils.DebugLog;

/**
 * 描        述:定位接口
 */
public class LocationJSModulePlugin implements JsPlugin {

    @Override
    public Object execute(final JsActivityContext context, String method, JSONObject param, final JSCallback callback) {
        if (DebugLog.enabled)
            DebugLog.logDebug("LocationJSModulePlugin", "param-->" + JSON.toJSONString(param));
        if ("startLocate".equals(method)) {
            startLocate(context, param, callback);
            return true;
        }
        return false;
    }


    private void startLocate(final JsActivityContext context, JSONObject param, final JSCallback callback) {
        // The receiver answers callback on every onReceive call it gets.
        LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
            @Override
            public void onReceive(LocationInfo locationInfo) {
                // An empty fix gives the page a try-again message instead of coordinates.
                if(locationInfo.isEmptyLocate()){
                    callback.error("暂时无法获取地址,请刷新再试");
                }else{
                    JSONObject obj = new JSONObject();
                    obj.put("type", locationInfo.getType());
                    obj.put("lat", locationInfo.getLat());
                    obj.put("lng", locationInfo.getLng());
                    obj.put("address", locationInfo.getAddress());
                    obj.put("radius", locationInfo.getRadius());
                    obj.put("direction", locationInfo.getDirection());
                    obj.put("speed", locationInfo.getSpeed());
                    obj.put("province", locationInfo.getProvince());//省份
                    obj.put("city", locationInfo.getCity());//城市
                    // The district is sent under the key "county".
                    obj.put("county", locationInfo.getDistrict());//区县
                    obj.put("street", locationInfo.getStreet());//街道
                    obj.put("poi", locationInfo.getPoi());
                    callback.success(obj);
                }
            }
        });
    }
}
