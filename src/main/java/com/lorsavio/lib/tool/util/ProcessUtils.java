package com.lorsavio.lib.tool.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's running processes, and saving the device log with them.
 */
public class ProcessUtils {

    /**
     * "pid name" of each process of this app that is running (the main one and e.g. ":push"); an
     * empty array when the system gives no list.
     */
    public static String[] getRunningProcesses(Context context) {
        List<String> result = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName != null && info.processName.startsWith(packageName)) {
                    result.add(info.pid + " " + info.processName);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Saves the logcat in a background thread (see LogcatUtil.saveLogcat), headed by the running
     * processes of the app as they are now.
     */
    public static void saveLogcat(final Context context, final String tag) {
        final String[] running = getRunningProcesses(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogcatUtil.saveLogcat(context, tag, running);
            }
        }).start();
    }
}
