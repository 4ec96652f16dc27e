/*
 * Single enum instance whose fields, set by init and refreshUserInfo, go into every crash report.
 * logCrash builds the report, prints it to logcat, then appends it to the day's file. If there is
 * no directory or the append fails, the report is stored in SharedPreferences. All three methods
 * are synchronized, so reports and field updates do not overlap.
 */
package com.lorsavio.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 错误日志：把未捕获异常连同应用版本、用户、租户、机型等信息写到日志目录下的按天文件
 * error_yyyy-MM-dd.log；没有日志目录（外部存储不可用）时，最近一次的记录存到 SharedPreferences 的
 * errorlog_last_error 键。
 */
public enum ErrorLog {
    INSTANCE;

    /** 没有日志目录时保存最近一次错误记录的键。 */
    private static final String PREF_LAST_ERROR = "errorlog_last_error";

    /**
     * Null until init; a crash before init is printed to logcat only.
     */
    private SharedPreferences prefs;
    private String logDir;
    private String userId;
    private String tenantId;
    private String versionName;
    private String appName;

    /**
     * 设置保存位置和记录里附带的应用、用户信息。logDir 可为 null。
     */
    public synchronized void init(SharedPreferences prefs, String logDir, String userId, String tenantId,
                                  String versionName, String appName) {
        this.prefs = prefs;
        this.logDir = logDir;
        this.userId = userId;
        this.tenantId = tenantId;
        this.versionName = versionName;
        this.appName = appName;
    }

    /**
     * 登录用户变化后更新记录里附带的用户和租户。
     */
    public synchronized void refreshUserInfo(String userId, String tenantId) {
        // Only these two fields change; the save location and app info stay as init set them.
        this.userId = userId;
        this.tenantId = tenantId;
    }

    /**
     * 记录一次异常（由 {@link CrashHandler} 在未捕获异常时调用）。
     */
    public synchronized void logCrash(Thread thread, Throwable error) {
        String report = buildReport(thread, error);
        Log.e("ErrorLog", report);
        if (!TextUtils.isEmpty(logDir)) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            // If appendString returns false, the record falls through to SharedPreferences instead
            // of being lost.
            if (FileUtil.appendString(new File(logDir, "error_" + day + ".log"), report)) {
                return;
            }
        }
        // One key is rewritten each time, so only the latest report is kept there.
        if (prefs != null) {
            // commit, not apply: the process may end right after this call.
            prefs.edit().putString(PREF_LAST_ERROR, report).commit();
        }
    }

    private String buildReport(Thread thread, Throwable error) {
        StringBuilder sb = new StringBuilder();
        // Fields not yet set are printed as "null" by StringBuilder, for example "user: null,
        // tenant: null".
        sb.append("==== ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append(" ====\n");
        sb.append("app: ").append(appName).append(' ').append(versionName).append('\n');
        sb.append("user: ").append(userId).append(", tenant: ").append(tenantId).append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("thread: ").append(thread == null ? "" : thread.getName()).append('\n');
        // The stack trace includes the causes of the throwable as well.
        sb.append(Log.getStackTraceString(error)).append('\n');
        return sb.toString();
    }
}
