/*
 * Wraps android.util.Log behind two static switches. Debug and info calls return early unless
 * enabled is set. Warnings and errors always reach logcat. Each call also hands the line to
 * writeToFile, which appends only when fileEnabled is set and a log directory was given through
 * init. The flag-file checks only look for a file's existence; they change no switch themselves.
 */
package com.lorsavio.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志：基于 android.util.Log。{@link #enabled} 打开调试/信息日志（调用方也用它判断是否拼日志内容），
 * {@link #fileEnabled} 另把日志追加到 {@link #init} 给出的目录下的按天文件 log_yyyy-MM-dd.txt。
 * 警告、错误与异常日志不受 enabled 控制。
 */
public class DebugLog {
    /** 调试与信息日志开关。 */
    public static boolean enabled = false;
    /** 同时写入日志文件的开关，需先用 init 给出目录。 */
    public static boolean fileEnabled = false;

    /** 打开调试日志的标志文件名（位于日志目录下）。 */
    private static final String DEBUG_FLAG_FILE = "debug.flag";
    /** 同时保存日志到文件的标志文件名（位于日志目录下）。 */
    private static final String DEBUG_SAVE_FLAG_FILE = "debugsave.flag";

    /**
     * Serialises file appends within the process, so lines from different threads do not
     * interleave.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Null until init; every file operation does nothing while it is empty.
     */
    private static String logDir;

    /**
     * 设置日志目录及是否写文件。目录为 null 时不写文件，标志文件也视为不存在。
     */
    public static void init(String dir, boolean saveToFile) {
        // The directory is not created here; writeToFile creates it on the first write.
        logDir = dir;
        fileEnabled = saveToFile;
    }

    /**
     * 日志目录下有 debug.flag 时为 true（没有日志目录时为 false）。
     */
    public static boolean hasDebugFlagFile() {
        return flagFileExists(DEBUG_FLAG_FILE);
    }

    /**
     * 日志目录下有 debugsave.flag 时为 true（没有日志目录时为 false）。
     */
    public static boolean hasDebugSaveFlagFile() {
        return flagFileExists(DEBUG_SAVE_FLAG_FILE);
    }

    /**
     * Turns on debug and info logs only; file writing still depends on fileEnabled.
     */
    public static void enableLogs() {
        enabled = true;
    }

    /**
     * 关闭调试日志，也停止写文件。
     */
    public static void disableLogs() {
        enabled = false;
        fileEnabled = false;
    }

    /**
     * When disabled, it returns before the file write too, so debug lines never reach the file.
     */
    public static void logDebug(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.d(safeTag(tag), safeMsg(msg));
        writeToFile("D", tag, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.i(safeTag(tag), safeMsg(msg));
        writeToFile("I", tag, msg, null);
    }

    /**
     * Not gated by enabled; the file copy still depends on fileEnabled.
     */
    public static void logWarn(String tag, String msg, Throwable tr) {
        Log.w(safeTag(tag), safeMsg(msg), tr);
        writeToFile("W", tag, msg, tr);
    }

    public static void logError(String tag, String msg) {
        Log.e(safeTag(tag), safeMsg(msg));
        writeToFile("E", tag, msg, null);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Log.e(safeTag(tag), safeMsg(msg), tr);
        writeToFile("E", tag, msg, tr);
    }

    /**
     * A null or empty directory counts as "no flag file".
     */
    private static boolean flagFileExists(String name) {
        if (TextUtils.isEmpty(logDir)) {
            return false;
        }
        return new File(logDir, name).exists();
    }

    private static String safeTag(String tag) {
        return tag == null ? "DebugLog" : tag;
    }

    private static String safeMsg(String msg) {
        return msg == null ? "null" : msg;
    }

    /**
     * Runs synchronously on the caller's thread, opening and closing the day's file for each line.
     */
    private static void writeToFile(String level, String tag, String msg, Throwable tr) {
        if (!fileEnabled || TextUtils.isEmpty(logDir)) {
            return;
        }
        Date now = new Date();
        // Day and time come from the same Date, so a line written at midnight goes to the file
        // that matches its timestamp.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(now);
        StringBuilder line = new StringBuilder();
        // Line format is "<time> <level>/<tag>: <msg>"; null tag and message are written as
        // "DebugLog" and "null".
        line.append(time).append(' ').append(level).append('/').append(safeTag(tag)).append(": ").append(safeMsg(msg)).append('\n');
        if (tr != null) {
            line.append(Log.getStackTraceString(tr)).append('\n');
        }
        synchronized (FILE_LOCK) {
            File dir = new File(logDir);
            // If the directory cannot be created, the line is dropped and nothing is reported.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            Writer writer = null;
            try {
                // Opened in append mode and encoded as UTF-8, so earlier lines of the day are
                // kept.
                writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "log_" + day + ".txt"), true), StandardCharsets.UTF_8);
                writer.write(line.toString());
            } catch (IOException e) {
                // Goes straight to Log.w, not logWarn, so a failing write does not call
                // writeToFile again.
                Log.w("DebugLog", "write log file failed", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                        // nothing left to do
                    }
                }
            }
        }
    }
}
