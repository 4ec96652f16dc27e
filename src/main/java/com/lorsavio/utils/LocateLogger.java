/*
 * Appends timestamped, tagged lines to one log file per day in the app's external files directory.
 * Each line is formatted on the caller's thread and written on a single background thread, so
 * lines keep their call order. The enabled flag starts from a stored boolean and can be flipped at
 * runtime; suspend and resume gate writing separately, and both volatile flags are read once per
 * call.
 */
package com.lorsavio.utils;

import android.content.Context;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 定位日志：定位过程的记录按天写到应用外部文件目录 _LocateLog_ 下的 yyyy-MM-dd.log，
 * 由 LocateLogMgr 上传。开关初值取 DbEditor 的 enable_locatelog（WaitActivity 按服务器配置写入），
 * 之后由 {@link #setEnabled} 切换；{@link #suspend}/{@link #resume} 暂停/恢复写入。写文件在后台单线程中进行。
 */
public class LocateLogger {
    private static final String LOG_DIR_NAME = "_LocateLog_";
    private static final String KEY_ENABLED = "enable_locatelog";

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean enabled;
    private volatile boolean suspended;

    public LocateLogger() {
        enabled = DbEditor.INSTANCE.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void log(String msg) {
        logWithTag("Locate", msg);
    }

    public void logWithTag(String tag, String msg) {
        if (!enabled || suspended) {
            return;
        }
        final Date now = new Date();
        // Fresh SimpleDateFormat instances per call avoid sharing the non-thread-safe formatter
        // between callers. The day is fixed at call time, so a line logged just before midnight
        // lands in that day's file even if it is written later.
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(now)
                + " [" + tag + "] " + msg + "\n";
        final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Context app = AbstractBasicApplication.app;
                File dir = app == null ? null : app.getExternalFilesDir(LOG_DIR_NAME);
                if (dir == null) {
                    return;
                }
                FileUtil.appendString(new File(dir, day + ".log"), line);
            }
        });
    }
}
