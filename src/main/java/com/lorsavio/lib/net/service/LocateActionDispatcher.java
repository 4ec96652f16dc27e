/*
 * Runs an optional follow-up action after a background fix: the action name is looked up in a
 * fixed table of class names, that class is loaded by reflection and built with its no-argument
 * constructor, and its run method receives the fix; empty, unknown or failing actions are only
 * logged.
 */
package com.lorsavio.lib.net.service;

import android.text.TextUtils;

import com.lorsavio.lib.net.callback.LocationCallback;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责根据后台定位配置执行对应的定位回调（通过反射实现）
 */
class LocateActionDispatcher {
    private static final Map<String,String> actionClasses=new HashMap<>();
    static {
        actionClasses.put("yum_checkvisit_deviation","com.lorsavio.yum.locateaction.YumCheckVisitLocateAction");
    }

    static void dispatch(String action, LocationInfo locationInfo) {
        if(TextUtils.isEmpty(action)){
            DebugLog.logInfo("BackgroundLocateMgr", "action为空");
            return;
        }
        try{
            final String actionClass = actionClasses.get(action);
            if(actionClass==null){
                DebugLog.logInfo("BackgroundLocateMgr", "不识别的action: "+action);
                return;
            }
            // The class must be loadable, have an accessible no-argument constructor and implement
            // LocationCallback; any failure here lands in the catch.
            LocationCallback al = (LocationCallback) Class.forName(actionClass).newInstance();
            al.run(locationInfo);
        }catch (Exception ex){
            DebugLog.logInfo("BackgroundLocateMgr", "不识别的action: "+action);
            ex.printStackTrace();
        }
    }
}
