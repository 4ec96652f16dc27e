/*
 * Reacts to connectivity-change broadcasts: when the app reports a connection it submits offline
 * data and cached files, then starts the locate alarms if the stored "last_dssb_time" is more than
 * 30 seconds from the current elapsed time.
 */
package com.lorsavio.lib.net.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.utils.FilePostMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DebugLog;

public class NetChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logInfo("NetChangeReceiver", "action = " + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Uploads are attempted only while connected, but the time check below runs on every
            // connectivity broadcast.
            if (BaseApplication.isNetConnect()) {
                OfflineCachingService.submitOfflineData(context,false);
                FilePostMgr.INSTANCE.submitCacheFiles(true);
            }

            long curr = SystemClock.elapsedRealtime();
            // Defaulting to the current time makes the span zero when nothing is stored, so no
            // alarm starts.
            long preTime = DbEditor.INSTANCE.getLong("last_dssb_time", curr);
            // Taking the absolute value still counts a stored time later than now as a gap, as
            // after a reboot resets elapsed time.
            long span = Math.abs(curr - preTime);
            if (DebugLog.enabled) {
                DebugLog.logInfo("NetChangeReceiver", "curr=" + curr + ",pre=" + preTime + ",span=" + span);
            }
            // For example, curr=100000 and pre=60000 give a span of 40000, which is over 30000 ms,
            // so the alarms start.
            if (span > 30000) {
                AlarmMgr.startLocateAlarms(context);
            }
        }
    }
}
