/*
 * Reacts to system broadcasts to keep background locating going. Boot and media mount re-arm the
 * locate alarms. A connectivity or phone-state change flushes offline caches when a network is up,
 * and re-arms the alarms if the last poll was more than 30 seconds earlier. Shutdown records
 * traffic statistics.
 */
package com.lorsavio.lib.net.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.utils.FilePostMgr;
import com.lorsavio.lib.net.utils.TrafficStatsUtils;
import com.lorsavio.utils.DebugLog;

public class SystemReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logInfo("SystemReceiver", "action = " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            DebugLog.logInfo("SystemReceiver", "开机或重新加载SD卡,重启轮询服务。");
            AlarmMgr.startLocateAlarms(context);
        }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // getActiveNetworkInfo returns null when no network is active; the cache flush runs
            // only when one is present and available.
            NetworkInfo netInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if(netInfo != null && netInfo.isAvailable()) {
                OfflineCachingService.submitOfflineData(context, false);
                FilePostMgr.INSTANCE.submitCacheFiles(true);
            }
            //距上次轮询超过30秒则重新启动闹铃
            long currTime = SystemClock.elapsedRealtime();
            // When no poll time was ever stored, the default equals now, so span is 0 and the
            // alarms are not re-armed.
            long lastlocateDssbTime = DbEditor.INSTANCE.getLong("last_dssb_time", currTime);
            // elapsedRealtime restarts at boot, so the stored value may be larger than now; the
            // absolute value keeps the gap positive, e.g. stored 500000 and now 20000 give 480000,
            // above 30000, so the alarms are re-armed.
            long span = Math.abs(currTime - lastlocateDssbTime);
            if (DebugLog.enabled) {
                DebugLog.logInfo("SystemReceiver", "curr=" + currTime + ",pre=" + lastlocateDssbTime + ",span=" + span);
            }
            if (span > 30000L) {
                AlarmMgr.startLocateAlarms(context);
            }
        }else if(Intent.ACTION_SHUTDOWN.equals(action)){
            DebugLog.logInfo("SystemReceiver", "手机关机中。。。");
            TrafficStatsUtils.recordTraffic(context, false);
        }
    }
}
