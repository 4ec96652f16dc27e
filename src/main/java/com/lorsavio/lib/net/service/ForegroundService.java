/*
 * Runs the app's background locating cycle inside a service that holds a foreground notification.
 * Alarm intents arrive through onStartCommand and are told apart by the EXTRA_TYPE extra. The main
 * alarm type flushes offline caches, decides from stored settings whether to take a fix, checks
 * that the server is reachable and posts the fixes. Each path that finishes the work calls
 * stopIfLocateDisabled, which drops the notification when foreground mode is off. A main-thread
 * handler re-arms the locate alarms every five minutes, two receivers restart the service on
 * screen changes and record the battery level, and onDestroy asks for a restart.
 */
package com.lorsavio.lib.net.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.bean.LocateTimeInfo;
import com.lorsavio.lib.net.handle.CommonRequest;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.utils.FilePostMgr;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.util.NetworkUtil;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;

import java.util.Calendar;
import java.util.List;

/**
 * Keeps the app in foreground mode while background locating is enabled. On the
 * "com.lorsavio.location.alarm" type it flushes cached data, takes a fix and uploads it. It also runs
 * itself as a main-thread timer that re-arms the locate alarms.
 */
public class ForegroundService extends Service implements Runnable {
    /**
     * Main-looper handler that drives the self-repeating run() timer; onDestroy removes the
     * pending callback so the loop ends with this instance.
     */
    private Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Latest battery level in percent, written by BatteryChangeReceiver and sent as terminal_power
     * on each uploaded item; stays -1 until the first battery broadcast arrives.
     */
    private int batteryPercent = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logInfo("ForegroundService", "ForegroundService onCreate");

        // Entering foreground at once meets the startForegroundService rule on Android 8.0 and
        // later, where a service started that way must call startForeground soon after it starts.
        showForegroundNotification();
        // Starts the five-minute timer; run() reposts itself, so one post here lasts for the life
        // of the service.
        handler.postDelayed(this,intervalMillis);

        ScreenBroadcastReceiver screenBroadcastReceiver = new ScreenBroadcastReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Each screen on or off event sends the start request again when foreground mode is
        // enabled.
        registerReceiver(screenBroadcastReceiver, screenFilter);

        BatteryChangeReceiver batteryChangeReceiver = new BatteryChangeReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // right away instead of waiting for the next change.
        registerReceiver(batteryChangeReceiver, batteryFilter);
    }

    private class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 45 * 100
                // / 50 = 90; multiplying before dividing keeps integer division from truncating
                // the result to 0.
                batteryPercent = level * 100 / scale;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer before the restart request below, so the destroyed instance leaves no
        // pending callbacks.
        handler.removeCallbacks(this);
        // Asks the system to start the service again while foreground mode is still enabled, so
        // destruction is followed by a fresh instance.
        startIfEnabled(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the sticky service after killing it;
        // that case only re-checks whether foreground mode should drop.
        if(intent!=null){
            String type = intent.getStringExtra("EXTRA_TYPE");
            DebugLog.logInfo("ForegroundService", "onStartCommand type:" + type);
            // An empty type or the associated type re-arms the locate alarms and, once that
            // completes, drops foreground mode if it is disabled.
            if(TextUtils.isEmpty(type)||"com.lorsavio.location.alarm.associated".equals(type)){
                AlarmMgr.startLocateAlarmsWithCallback(this, new Runnable() {
                    @Override
                    public void run() {
                        stopIfLocateDisabled();
                    }
                });
            }else if("com.lorsavio.location.alarm.pre".equals(type)){
                DebugLog.logInfo("ForegroundService", "外勤管家轮询服务前置提醒闹铃被唤醒，准备开启轮询服务。");
                // The pre-alarm type first re-arms the locate alarms, then resets the pre-alarm,
                // and checks foreground mode only after both callbacks; the nesting keeps that
                // order.
                AlarmMgr.startLocateAlarmsWithCallback(this, new Runnable() {
                    @Override
                    public void run() {
                        AlarmMgr.resetPreAlarmWithCallback(ForegroundService.this, true, new Runnable() {
                            @Override
                            public void run() {
                                stopIfLocateDisabled();
                            }
                        });
                    }
                });
            }else if("com.lorsavio.location.alarm".equals(type)){
                // The main alarm runs one full poll: cache flush, locate decision and upload.
                runLocatePoll();
            }else if("START_FOREGROUND".equals(type)){
                showForegroundNotification();
            }else if("CLOSE_FOREGROUND".equals(type)){
                stopForegroundMode();
            }else{
                stopIfLocateDisabled();
            }
        }else{
            DebugLog.logInfo("ForegroundService", "onStartCommand intent==null");
            stopIfLocateDisabled();
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * Common ending of the poll paths: removes the notification only when foreground mode is off,
     * and leaves the service itself running.
     */
    private void stopIfLocateDisabled() {
        if(!isForegroundEnabled(this)){
            stopForegroundMode();
        }
    }

    /**
     * Enabled only when the project resource string is exactly "true" and the stored switch is on;
     * the switch reads true when its key is absent, so then the resource alone decides.
     */
    private static boolean isForegroundEnabled(Context context) {
        String isProjectEnableForegroundService = context.getString(R.string.project_enable_foregroundservice);
        boolean isEnable = "true".equals(isProjectEnableForegroundService);
        if(isEnable) {
            return DbEditor.INSTANCE.getBoolean("is_foregroundservice_opened", true);
        }else{
           return false;
        }
    }

    public static void sendStartForeground(Context context) {
        try {
            Intent intent = new Intent(context, ForegroundService.class);
            intent.putExtra("EXTRA_TYPE", "START_FOREGROUND");
            // Android 8.0 and later require startForegroundService to start a service from the
            // background; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void sendStopForeground(Context context) {
        try {
            Intent intent = new Intent(context, ForegroundService.class);
            intent.putExtra("EXTRA_TYPE", "CLOSE_FOREGROUND");
            // Plain startService is used on every version; a start the system refuses ends in the
            // catch below.
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopForegroundMode() {
        // stopForeground(true) removes the notification but does not stop the service, so the
        // timer and the receivers keep running.
        stopForeground(true);
    }

    private void runLocatePoll() {
        // Stores the poll time on the elapsedRealtime clock; SystemReceiver compares it with its
        // own reading to decide whether the alarms need re-arming.
        DbEditor.INSTANCE.putPromptly("last_dssb_time", SystemClock.elapsedRealtime());

        int locateInterval = DbEditor.INSTANCE.getInt("locate_interval", 10);
        LocateManager.INSTANCE.log("ForegroundService", "外勤管家轮询服务开始运行,轮询间隔时间（分钟）：" + locateInterval);

        // Flushes cached requests and files before locating, so pending data goes out on every
        // poll whatever the locate mode.
        OfflineCachingService.submitOfflineData(this, false);
        FilePostMgr.INSTANCE.submitCacheFiles(true);

        // ALWAYS locates at once, TIME and CHECK both go through the weekday and time-window
        // check, and any other value cancels the alarms; CHECK applies when nothing is stored.
        String locate_logictype = DbEditor.INSTANCE.getString("locate_logictype", "CHECK");
        if ("ALWAYS".equals(locate_logictype)) {
            LocateManager.INSTANCE.log("外勤管家服务接收器定时启动中，准备开始定时定位（强制模式）");
            startLocating();
        } else if ("TIME".equals(locate_logictype)) {
            LocateManager.INSTANCE.log("外勤管家服务接收器定时启动中，准备开始定时定位（定位时间段模式）");
            scheduleByLocateTime(this);
        } else if ("CHECK".equals(locate_logictype)) {
            LocateManager.INSTANCE.log("外勤管家服务接收器定时启动中，准备开始定时定位（考勤时间段模式）");
            scheduleByLocateTime(this);
        }else{
            LocateManager.INSTANCE.log("外勤管家服务接收器定时启动中，定位服务设置为关闭");
            // Cancelling the alarms stops further polls from them; foreground mode is checked only
            // after the cancel completes.
            AlarmMgr.cancelLocateAlarmsWithCallback(this, new Runnable() {
                @Override
                public void run() {
                    stopIfLocateDisabled();
                }
            });
        }
    }

    private void scheduleByLocateTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Monday the key
        // read below is isLocateTimeOn_2.
        int week = calendar.get(Calendar.DAY_OF_WEEK);

        LocateManager.INSTANCE.log("hour = " + hour);
        LocateManager.INSTANCE.log("minute = " + min);
        LocateManager.INSTANCE.log("week = " + week);

        boolean isLocateTimeOn = DbEditor.INSTANCE.getBoolean("isLocateTimeOn_" + week, false);//单独处理每周的考勤状态
        // Days not switched on, including any whose key was never written, cancel the locate
        // alarms.
        if (!isLocateTimeOn) {
            LocateManager.INSTANCE.log("当天非考勤日期，不启动定位");
            AlarmMgr.cancelLocateAlarmsWithCallback(context, new Runnable() {
                @Override
                public void run() {
                    stopIfLocateDisabled();
                }
            });
        } else {
            // Outside the window nothing is located and the alarms are left as they are; only the
            // foreground check runs.
            if (LocateTimeInfo.isInLocateTime(hour, min)) {
                LocateManager.INSTANCE.log("当前时间在定位时间范围内，准备启动定位");
                startLocating();
            } else {
                LocateManager.INSTANCE.log("当前时间不在定位时间范围内，不启动定位");
                stopIfLocateDisabled();
            }
        }
    }

    /**
     * Static nested receiver with no reference to the service; it works through the context it is
     * given and catches exceptions so a failed start request does not escape onReceive.
     */
    private static class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    DebugLog.logInfo("ForegroundService", "ACTION_SCREEN_ON");
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    DebugLog.logInfo("ForegroundService", "ACTION_SCREEN_OFF");
                }
                // Runs for both screen actions and for any other action that reaches this
                // receiver.
                startIfEnabled(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the START_FOREGROUND request only when foreground mode is enabled; otherwise does
     * nothing.
     */
    public static void startIfEnabled(Context context) {
        if(isForegroundEnabled(context)) {
            sendStartForeground(context);
        }
    }

    /**
     * Timer period of 5 * 60 * 1000 = 300000 ms; field initializers run in the constructor, so the
     * value is set before onCreate reads it.
     */
    private long intervalMillis=5*60*1000L;

    @Override
    public void run() {
        DebugLog.logInfo("ForegroundService", "handler postDelayed exec");
        // Re-arms the locate alarms on each tick, then schedules the next tick; the loop ends only
        // through removeCallbacks in onDestroy.
        AlarmMgr.startLocateAlarms(this);
        handler.postDelayed(this,intervalMillis);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    private void startLocating() {
        //提前开启下一次轮询
        AlarmMgr.startLocateAlarms(this);

        Context context = this;

        String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
        // Without a tenant ID nothing is located or uploaded, but the alarms armed above still
        // fire for later polls.
        if(TextUtils.isEmpty(tenantId)) {
            LocateManager.INSTANCE.log("定时上报时企业ID为空,停止上报！");
            stopIfLocateDisabled();
            return;
        }

        String currentNetType = NetworkUtil.getNetType(context);
        boolean currentDataConnect = NetworkUtil.isMobileDataOn(context);
        boolean currentWifiConnect = NetworkUtil.isWifiOn(context);
        // These device states are read here only for the log; buildFailRemark reads them again at
        // upload time.
        boolean currentGpsOpened = CommonTools.isGpsEnabled(context);

        String netType = TextUtils.isEmpty(currentNetType) ? "获取失败" : currentNetType;
        String dataConnect = currentDataConnect ? "开启" : "未开启";
        String wifiConnect = currentWifiConnect ? "开启" : "未开启";
        String gpsOpen = currentGpsOpened ? "开启" : "未开启";

        LocateManager.INSTANCE.log("GPS:" + gpsOpen);
        LocateManager.INSTANCE.log("WIFI:" + wifiConnect);
        LocateManager.INSTANCE.log("蜂窝数据:" + dataConnect);
        LocateManager.INSTANCE.log("网络类型:" + netType);

        // Locate options come from the stored visit_valid_distance JSON; when it is absent,
        // locatemode_submit is empty and counts as not single.
        JSONObject locateConfig=DbEditor.INSTANCE.getJson("visit_valid_distance");
        String locatemode_submit = locateConfig!=null?locateConfig.getString("locatemode_submit"):"";
        // Uses the delayed, corrected client unless the mode is single or correction is off; that
        // branch sends the corrected and failed records it collected, while the other branch also
        // adds each received fix and runs the after-locate action.
        if(!"single".equals(locatemode_submit)&&LocateManager.INSTANCE.isEnableCorrect()) {
            LocateManager.INSTANCE.startDelayedLocationClient(new Runnable() {
                @Override
                public void run() {
                    List<LocationInfo> locateInfos = LocateManager.INSTANCE.getCorrectedLocates(true,"TAG_DELAYED");
                    List<LocationInfo> locateFails = LocateManager.INSTANCE.getFailLocates();
                    locateInfos.addAll(locateFails);
                    // An empty batch skips the network check and the upload, so the foreground
                    // check has to run here instead.
                    if(locateInfos.isEmpty()){
                        LocateManager.INSTANCE.log("暂时没有可输出的定位数据");
                        stopIfLocateDisabled();
                    }else {
                        verifyNetworkThenUpload(locateInfos);
                    }
                }

            });
        }else{
            // Each fix delivered to this receiver starts its own network check and upload,
            // together with any corrected and failed records pending at that moment.
            LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver(){

                @Override
                public void onReceive(LocationInfo locationInfo) {
                    List<LocationInfo> pendingLocateList = LocateManager.INSTANCE.getCorrectedLocates(true,"TAG_DELAYED");
                    List<LocationInfo> locateFails = LocateManager.INSTANCE.getFailLocates();
                    pendingLocateList.addAll(locateFails);
                    pendingLocateList.add(locationInfo);
                    verifyNetworkThenUpload(pendingLocateList);
                    // The after-locate action runs only in this branch and only when the config
                    // exists; dispatch itself handles an empty or unknown action.
                    if(locateConfig!=null){
                        String action_afterlocate = locateConfig.getString("action_afterlocate");
                        LocateActionDispatcher.dispatch(action_afterlocate, locationInfo);
                    }
                }
            });
        }
    }

    /**
     * Probes connectivity with a server-time request before uploading; all three outcomes go on to
     * upload, so the probe only sets the availability tag written into failure remarks.
     */
    private void verifyNetworkThenUpload(final List<LocationInfo> locateInfos) {
        LocateManager.INSTANCE.log("开始验证网络连通性");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setShowErrorMessage(false);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                LocateManager.INSTANCE.log("网络可连通");
                uploadLocates(locateInfos, true);
            }
        });
        netResultParser.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String code, String msg) {
                // A failure reply still means the server answered, so it is treated as reachable,
                // the same as success.
                LocateManager.INSTANCE.log("网络可连通");
                uploadLocates(locateInfos, true);
            }
        });
        netResultParser.setTimeoutCallback(new TimeoutCallback() {
            @Override
            public void doWhenTimeout() {
                // Only a timeout marks the network unavailable; the upload is still attempted.
                LocateManager.INSTANCE.log("网络不可连通");
                uploadLocates(locateInfos, false);
            }
        });
        CommonRequest.INSTANCE.getServerTime(netResultParser, 6);
    }

    /**
     * Packs all records into one request of the form {"items":[...]}, one object per record, and
     * posts it without a visible indicator and with caching set; each outcome ends in the
     * foreground check.
     */
    private void uploadLocates(@NonNull List<LocationInfo> locateInfos,boolean isNetAvailable) {
        LocateManager.INSTANCE.log("开始上传定位数据:" + locateInfos.size() + "条");
        NetPostMgr.NetWorkParam netWorkParam = new NetPostMgr.NetWorkParam();
        netWorkParam.setCode("timer_pos_upload_multi");
        netWorkParam.setVisible(false);
        netWorkParam.setCaching(true);
        netWorkParam.setShowName("定时定位[" + locateInfos.size() + "]");

        JSONObject jb = new JSONObject();
        JSONArray items = new JSONArray();
        jb.put("items", items);
        // Read once per batch; when true, each item also carries the geohash and the stored role
        // names.
        boolean isPassing = ProjectUtil.isPassing();
        for (LocationInfo locationInfo : locateInfos) {
            JSONObject item = new JSONObject();

            item.put("lng", locationInfo.getLng());
            item.put("lat", locationInfo.getLat());
            item.put("address", locationInfo.getAddress());
            item.put("type", locationInfo.getType());
            item.put("upload_time", locationInfo.getCheckTime());
            item.put("province", locationInfo.getProvince());
            item.put("city", locationInfo.getCity());
            item.put("county", locationInfo.getDistrict());
            item.put("street", locationInfo.getStreet());
            // The same battery value goes on every item in the batch, including records taken
            // earlier; it is -1 if no battery broadcast has arrived yet.
            item.put("terminal_power", this.batteryPercent);
            // Only empty locates get a remark describing the failure and the device state; real
            // fixes send an empty string.
            if(locationInfo.isEmptyLocate()){
                item.put("locate_fail_remark", buildFailRemark(this, locationInfo, isNetAvailable));
            }else{
                item.put("locate_fail_remark", "");
            }

            if(isPassing) {
                item.put("geo_hash", locationInfo.getGeohash());
                item.put("role_name", DbEditor.INSTANCE.getString("rolesName",""));
            }

            items.add(item);
        }
        netWorkParam.setJson(jb.toJSONString());
        // Each result, success or any kind of failure, only logs and then runs the foreground
        // check.
        NetResultListener locateCallback = new NetResultListener() {
            @Override
            public void onSucc(String succjson) {
                LocateManager.INSTANCE.log("上传定位数据成功");
                stopIfLocateDisabled();
            }

            @Override
            public void onFail(String code, String msg) {
                LocateManager.INSTANCE.log("上传定位数据失败 onFail:" + msg);
                stopIfLocateDisabled();
            }

            @Override
            public void onBreak(String code, String msg) {
                LocateManager.INSTANCE.log("上传定位数据失败 onBreak:" + msg);
                stopIfLocateDisabled();
            }

            @Override
            public void onTimeout() {
                LocateManager.INSTANCE.log("上传定位数据失败:网络连接超时");
                stopIfLocateDisabled();
            }

            @Override
            public void onOffline(boolean b) {
                LocateManager.INSTANCE.log("上传定位数据失败 onOffline");
                stopIfLocateDisabled();
            }
        };
        NetWorkMgr.INSTANCE.post(netWorkParam, locateCallback, true);
    }

    /**
     * Builds CRLF-separated text with the failure reason and the current GPS, Wi-Fi, mobile data
     * and network-type states, then appends an availability tag from the connectivity probe; the
     * states describe the device at upload time, not when the fix failed.
     */
    private String buildFailRemark(Context context,LocationInfo locationInfo,boolean isNetAvailable) {
        StringBuilder failRemark = new StringBuilder();

        String currentNetType = NetworkUtil.getNetType(context);
        boolean currentDataConnect = NetworkUtil.isMobileDataOn(context);
        boolean currentWifiConnect = NetworkUtil.isWifiOn(context);
        boolean currentGpsOpened = CommonTools.isGpsEnabled(context);

        String netType = TextUtils.isEmpty(currentNetType) ? "获取失败" : currentNetType;
        String dataConnect = currentDataConnect ? "开启" : "未开启";
        String wifiConnect = currentWifiConnect ? "开启" : "未开启";
        String gpsOpen = currentGpsOpened ? "开启" : "未开启";

        String failReason = locationInfo.getErrorCodeStr();
        // An empty error code is replaced with a fallback text, so the remark always has a reason
        // line.
        failReason = TextUtils.isEmpty(failReason) ? "未知" : failReason;

        failRemark.append("失败原因:").append(failReason).append("\r\n")
                .append("GPS:").append(gpsOpen).append("\r\n")
                .append("WIFI:").append(wifiConnect).append("\r\n")
                .append("蜂窝数据:").append(dataConnect).append("\r\n")
                .append("网络类型:").append(netType);

        if(isNetAvailable){
            failRemark.append("(可用)");
        }else{
            failRemark.append("(不可用)");
        }

        return failRemark.toString();
    }

    private void showForegroundNotification() {
        try {
            String notificationTitle = getResources().getString(R.string.app_name);
            NotificationCompat.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Android 8.0 and later need a channel before posting; creating an existing
                // channel again is harmless, so this can run on every start request.
                NotificationChannel notificationChannel = NotificationHelper.createForegroundChannel();
                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(this, "foreground");
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationTitle+"正在运行");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.logo);
            builder.setAutoCancel(false);
            Notification foregroundNote = builder.build();
            // Assigning replaces any flags the builder set and marks the notification as not
            // clearable by the user.
            foregroundNote.flags = Notification.FLAG_NO_CLEAR;
            // The fixed ID 1 means repeated calls replace the same notification instead of adding
            // more.
            startForeground(1, foregroundNote);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
