/*
 * Applies a location schedule sent by the server. It first saves the polling interval and schedule
 * type; for TIME and CHECK schedules it then saves the active weekdays, a combined alarm window
 * and the list of daily time windows. Settings go through the shared DbEditor and are committed in
 * stages, so anything committed before a later failure stays saved. After the alarm window is
 * stored, AlarmMgr.resetPreAlarm is called, and the result reports whether DbOperations stored the
 * window list. Any parse or format error is caught and returned as false.
 */
package com.lorsavio.lib.net.locate;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.bean.LocateTimeInfo;
import com.lorsavio.lib.net.service.AlarmMgr;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocateTimeConfig {

    private static void log(String logContent) {
        DebugLog.logInfo("LocTimeController", logContent);
    }
    /**
     * 解析并保存服务端发来的定位配置信息（interval、type、locday、timearray/attenarray）
     *
     * @param locateAlarmInfo 定位配置的JSON
     * @return 时间段配置是否入库成功
     */
    public static boolean applyConfig(Context context,String locateAlarmInfo) {
        DbEditor editor=  DbEditor.INSTANCE;
        try {
            //解析JSON
            JSONObject rootObject = new JSONObject(locateAlarmInfo);
            // The interval defaults to 10 when absent and is raised to 5 when smaller, so 3
            // becomes 5.
            int intervalseconds = 10;

            if(rootObject.has("interval")){
                intervalseconds = rootObject.getInt("interval");
                //最小为5
                if( intervalseconds < 5 ){
                    intervalseconds = 5;
                }
            }

            String locateType = null;
            if(rootObject.has("type")){
                locateType = rootObject.getString("type");
            }
            if( TextUtils.isEmpty(locateType) ){
                locateType = "CHECK";
            }

            editor.put("locate_interval", intervalseconds);
            editor.put("locate_logictype", locateType);
            editor.commit();

            // Other types are saved without day or window settings and count as success.
            if( !"TIME".equals(locateType) && !"CHECK".equals(locateType) ){
                return true;
            }

            // With no locday, every weekday flag is stored as false. A value shorter than seven
            // characters throws in charAt, and the method returns false after interval and type
            // are already committed.
            String locDayOfWeek = "0000000";

            if(rootObject.has("locday")){
                locDayOfWeek = rootObject.getString("locday");
            }

            // For example, locday 1111100 sets isLocateTimeOn_2 through _6 to true and _7 and _1
            // to false.
            log("locday:"+locDayOfWeek);

            // locday 的7位依次对应星期一到星期天，存入后缀为2~7和1的键
            editor.put("isLocateTimeOn_2",locDayOfWeek.charAt(0)=='1');
            editor.put("isLocateTimeOn_3",locDayOfWeek.charAt(1)=='1');
            editor.put("isLocateTimeOn_4",locDayOfWeek.charAt(2)=='1');
            editor.put("isLocateTimeOn_5",locDayOfWeek.charAt(3)=='1');
            editor.put("isLocateTimeOn_6",locDayOfWeek.charAt(4)=='1');
            editor.put("isLocateTimeOn_7",locDayOfWeek.charAt(5)=='1');
            editor.put("isLocateTimeOn_1",locDayOfWeek.charAt(6)=='1');
            editor.commit();

            JSONArray jsonArray;

            // getJSONArray throws when the chosen key is missing. So a TIME config without
            // timearray, or a CHECK config without attenarray, ends in the catch and returns
            // false.
            boolean bTime = "TIME".equals(locateType);
            if( bTime ){
                jsonArray = rootObject.getJSONArray("timearray");
            } else {
                jsonArray = rootObject.getJSONArray("attenarray");
            }

            if( jsonArray==null ){
                log("未获取到定位配置信息:" + locateType);
                return false;
            }

            List<LocateTimeInfo> list = new ArrayList<LocateTimeInfo>();
            LocateTimeInfo finalAlarmTimeData = null; // 由所有时间段汇总出的闹钟时间
            // An empty array stands for a single 9:00 to 18:00 window, which also becomes the
            // alarm window.
            if( jsonArray.length()==0 ){
                LocateTimeInfo info = new LocateTimeInfo();
                info.setStarthour(9);
                info.setEndhour(18);
                info.setStartminute(0);
                info.setEndminute(0);
                list.add(info);
                finalAlarmTimeData = info;
            } else {
                for( int i=0;i<jsonArray.length();i++ ){
                    // Each entry must be a JSON object. A missing starttime or endtime defaults to
                    // 9:00 or 18:00, and each value must be hour:minute in decimal, so 8:30 gives
                    // hour 8 and minute 30; any other form throws, and the method returns false.
                    JSONObject obj = (JSONObject) jsonArray.opt(i);
                    String starttime = "9:00";
                    if( obj.has("starttime") ){
                        starttime = obj.getString("starttime");
                    }
                    String endtime = "18:00";
                    if( obj.has("endtime") ){
                        endtime = obj.getString("endtime");
                    }

                    int selectStartHourOfDay, selectStartMinute;
                    int selectEndHourOfDay, selectEndMinute;
                    String[] starts = starttime.split(":");
                    selectStartHourOfDay = Integer.parseInt(starts[0]);
                    selectStartMinute = Integer.parseInt(starts[1]);
                    String[] ends = endtime.split(":");
                    selectEndHourOfDay = Integer.parseInt(ends[0]);
                    selectEndMinute = Integer.parseInt(ends[1]);
                    log("selectStartHourOfDay-selectStartMinute：" + selectStartHourOfDay + "-"+selectStartMinute);
                    log("selectEndHourOfDay-selectEndMinute：" + selectEndHourOfDay + "-"+selectEndMinute);
                    LocateTimeInfo info = new LocateTimeInfo();
                    info.setStarthour(selectStartHourOfDay);
                    info.setEndhour(selectEndHourOfDay);
                    info.setStartminute(selectStartMinute);
                    info.setEndminute(selectEndMinute);
                    list.add(info);

                    // The first window is cloned so the merged result through initAlarmTimeData is
                    // kept in an object separate from the entry already added to list.
                    if ( finalAlarmTimeData==null ){
                        finalAlarmTimeData = (LocateTimeInfo)info.clone();
                    }else {
                        finalAlarmTimeData.initAlarmTimeData(info);
                    }
                }
            }
            if ( finalAlarmTimeData!=null ){
                finalAlarmTimeData.initFinalAlarmTimeData();
                editor.put("locatealarm_starthour",finalAlarmTimeData.getStarthour());
                editor.put("locatealarm_startminute",finalAlarmTimeData.getStartminute());
                editor.put("locatealarm_endhour",finalAlarmTimeData.getEndhour());
                editor.put("locatealarm_endminute",finalAlarmTimeData.getEndminute());
                // These alarm values are committed, and the alarm reset, before the window list is
                // stored, so they stay in place even if multiInsert fails.
                editor.commit();
                AlarmMgr.resetPreAlarm(context,false);
            }
            if( DbOperations.multiInsert(list,1) ){
                log("定位时间段配置信息 -- 入库成功");
                return true;
            }
            log("定位时间段配置信息 -- 入库失败");
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
