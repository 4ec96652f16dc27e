/*
 * Schedules and cancels AlarmManager alarms that start ForegroundService with different EXTRA_TYPE
 * values. There is an exact one-shot locate alarm (request code 1), a repeating associated check
 * alarm (code 3), and a daily pre-alarm at a configured wall-clock time (code 2). The public
 * start, cancel and reset methods run on AsyncTask's default executor and read their settings from
 * DbEditor. Each optional callback runs in a finally block on that background thread, so it runs
 * even when scheduling throws.
 */
package com.lorsavio.lib.net.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.utils.DebugLog;

import java.util.Calendar;

public class AlarmMgr {

    public static void startLocateAlarms(Context context){
        startLocateAlarmsWithCallback(context,null);
    }

    public static void startLocateAlarmsWithCallback(Context context,Runnable callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The interval is stored in minutes; the default of 10 gives a repeat period
                    // of 10 * 60 * 1000 = 600000 ms below.
                    int lmTime = DbEditor.INSTANCE.getInt("locate_interval", 10);
                    if(DebugLog.enabled) {
                        DebugLog.logDebug("AlarmMgr", "重启轮询服务,间隔时间(分钟):" + lmTime);
                        DebugLog.logDebug("AlarmMgr", "action:" + "com.lorsavio.location.alarm");
                    }

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        // nextTime is in the elapsedRealtime clock, which is why setExactAlarm is
                        // called with likeSet false.
                        long nextTime=computeNextLocateTime();

                        Intent sendIntent = new Intent(context, ForegroundService.class);
                        sendIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm");
                        sendIntent.addFlags(32);
                        // The request code, not the extra, keeps this PendingIntent apart from the
                        // check and pre-alarm ones, because PendingIntent matching ignores extras;
                        // cancel relies on the same code 1.
                        PendingIntent sendPendingIntent = PendingIntent.getService(context, 1, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        setExactAlarm(am,nextTime,sendPendingIntent,false);

                        Intent checkIntent = new Intent(context, ForegroundService.class);
                        checkIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm.associated");
                        checkIntent.addFlags(32);
                        PendingIntent checkPendingIntent = PendingIntent.getService(context, 3, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The repeating check starts 15 seconds after the locate alarm and then
                        // repeats every interval; on API 19 and later setRepeating is inexact, so
                        // it can drift.
                        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime+15*1000, lmTime * 60 * 1000,checkPendingIntent);

                    } else {
                        DebugLog.logError("AlarmMgr", "startAlarm:am==null");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The callback also runs after an exception or a missing AlarmManager, so it
                    // signals that the attempt finished, not that it succeeded.
                    if(callback!=null){
                        callback.run();
                    }
                }
            }
        });
    }


    public static void cancelLocateAlarms(Context context){
        cancelLocateAlarmsWithCallback(context,null);
    }

    public static void cancelLocateAlarmsWithCallback(Context context,Runnable callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        // Cancelling works only if the PendingIntent matches the scheduled one:
                        // same component and request code (3 here, 1 below). Extras and the added
                        // flag do not take part in matching.
                        Intent checkIntent = new Intent(context, ForegroundService.class);
                        checkIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm.associated");
                        PendingIntent checkPendingIntent = PendingIntent.getService(context, 3, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        am.cancel(checkPendingIntent);

                        Intent sendIntent = new Intent(context, ForegroundService.class);
                        sendIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm");
                        PendingIntent sendPendingIntent = PendingIntent.getService(context, 1, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        am.cancel(sendPendingIntent);

                        DebugLog.logInfo("AlarmMgr", "轮询服务关闭");
                    } else {
                        DebugLog.logError("AlarmMgr", "cancelAlarm:am==null");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(callback!=null){
                        callback.run();
                    }
                }

            }
        });

    }

    /**
     * Returns an elapsedRealtime timestamp for the next locate alarm, keeping the configured
     * interval measured from the last stored report time.
     */
    private static long computeNextLocateTime(){
        long startTime=SystemClock.elapsedRealtime();

        // 上次上报定位时间
        long lastDssbTime = DbEditor.INSTANCE.getLong("last_dssb_time", startTime);
        // 定位间隔
        int locateIntervalTime = DbEditor.INSTANCE.getInt("locate_interval", 10) * 60 * 1000;

        long nextTime = startTime;
        long interval=startTime-lastDssbTime;
        // Example: a span of 600000 ms with the last report 240000 ms ago gives nextTime = now +
        // 360000. An interval of zero or less, or one at least the span, leaves nextTime at now.
        if(interval > 0 && interval < locateIntervalTime){
            // 如果小于间隔时间，延时 (间隔-当前),否则立即执行
            long time2 = locateIntervalTime - interval;
            nextTime += time2;
        }

        if (DebugLog.enabled) {
            DebugLog.logDebug("AlarmMgr", "定时上报服务闹铃信息：");
            DebugLog.logDebug("AlarmMgr", "curr=" + startTime + ",pre=" + lastDssbTime + ",span=" + locateIntervalTime + ",interval=" + interval + ",locate=" + nextTime);
            long interval2 = nextTime - startTime;
            // The clamp affects only the logged delay; the returned value is untouched.
            if (interval2 < 0) {
                interval2 = 0;
            }
            DebugLog.logDebug("AlarmMgr", "next locate time:" + interval2 + "毫秒后");
        }

        return nextTime;
    }


    /**
     * likeSet chooses the clock that triggerAtMillis must use: wall-clock millis (RTC_WAKEUP) when
     * true, elapsedRealtime millis when false. A null manager schedules nothing. On API 23+ the
     * alarm may fire in Doze, on 19–22 it is exact, and below 19 plain set is already exact.
     */
    public static void setExactAlarm(AlarmManager manager, long triggerAtMillis, PendingIntent operation,boolean likeSet) {
        if (manager != null) {
            int type;
            if(likeSet){
                type = AlarmManager.RTC_WAKEUP;
            }else{
                type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                manager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(type, triggerAtMillis, operation);
            } else {
                manager.set(type, triggerAtMillis, operation);
            }
        }
    }

    public static void setAlarmByContext(Context context, long triggerAtMillis, PendingIntent operation,boolean likeSet) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmMgr.setExactAlarm(am, triggerAtMillis, operation,likeSet);
    }

    public static void resetPreAlarm(Context context,boolean nextDay){
        resetPreAlarmWithCallback(context,nextDay,null);
    }

    public static void resetPreAlarmWithCallback(Context context ,boolean nextDay,Runnable callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The defaults give 08:30 when no start time is stored.
                    int startHour = DbEditor.INSTANCE.getInt("locatealarm_starthour", 8);
                    int startMinute = DbEditor.INSTANCE.getInt("locatealarm_startminute", 30);

                    Calendar instance = Calendar.getInstance();
                    instance.set(Calendar.HOUR_OF_DAY, startHour);
                    instance.set(Calendar.MINUTE, startMinute);
                    instance.set(Calendar.SECOND, 0);
                    instance.set(Calendar.MILLISECOND, 0);

                    // The date stays today, so without nextDay a time already passed today lies in
                    // the past, and AlarmManager fires such an alarm right away.
                    long alarmTime = instance.getTimeInMillis();
                    if (nextDay) {//本次结束重新设置下一天的闹钟
                        // For example, 08:30 today becomes 08:30 tomorrow by adding 86400000 ms.
                        alarmTime += 24 * 60 * 60 * 1000;
                    }
                    if (DebugLog.enabled) {
                        DebugLog.logDebug("AlarmMgr", "重设轮询服务前置提醒闹铃：alarmTime=" + alarmTime + ",startHour=" + startHour + ",startMinute=" + startMinute);
                    }

                    Intent alarmIntent = new Intent(context, com.lorsavio.lib.net.service.ForegroundService.class);
                    alarmIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm.pre");
                    alarmIntent.addFlags(32);
                    PendingIntent pendingIntent = PendingIntent.getService(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // likeSet is true because Calendar millis are wall-clock time, matching
                    // RTC_WAKEUP.
                    AlarmMgr.setAlarmByContext(context, alarmTime, pendingIntent, true);

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(callback!=null){
                        callback.run();
                    }
                }
            }
        });

    }

    public static void cancelPreAlarm(Context context){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Intent alarmIntent = new Intent(context, com.lorsavio.lib.net.service.ForegroundService.class);
                alarmIntent.putExtra("EXTRA_TYPE", "com.lorsavio.location.alarm.pre");
                // Request code 2 and the same component rebuild the PendingIntent used by
                // resetPreAlarm, so this cancel matches it.
                PendingIntent pendingIntent = PendingIntent.getService(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(pendingIntent);
                    DebugLog.logInfo("AlarmMgr", "轮询服务前置提醒闹铃关闭");
                } else {
                    DebugLog.logError("AlarmMgr", "cancelPreAlarm:am==null");
                }
            }
        });

    }

}
