package com.lorsavio.lib.tool.util;

import android.os.SystemClock;
import android.provider.Settings;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time, either from the device clock or as server ("net") time. Server time is the time
 * the server reported at login ("nettime_mills_login") plus the time elapsed since then on the
 * monotonic clock ("nettime_mills_elapsed_login"), so changing the device clock does not move it.
 * Strings use the process default zone, which BaseApplication sets to GMT+8.
 */
public class TimeUtil {

    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Server time in milliseconds. Falls back to the device clock when no login time is stored,
     * or after a reboot (the boot count differs from the one stored at login, or the monotonic
     * clock has restarted below the stored reading).
     */
    public static long getNetTimeMillis() {
        long loginNetTime = DbEditor.INSTANCE.getLong("nettime_mills_login", 0);
        long loginElapsed = DbEditor.INSTANCE.getLong("nettime_mills_elapsed_login", 0);
        long elapsedNow = SystemClock.elapsedRealtime();
        int bootCount = getBootCount();
        if (loginNetTime <= 0 || elapsedNow < loginElapsed
                || bootCount != DbEditor.INSTANCE.getInt("nettime_boot_count_login", bootCount)) {
            return System.currentTimeMillis();
        }
        return loginNetTime + (elapsedNow - loginElapsed);
    }

    /** The device's boot count, stored at login with the monotonic clock's reading. */
    public static int getBootCount() {
        return Settings.Global.getInt(AbstractBasicApplication.app.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    /** Server date, "yyyy-MM-dd". */
    public static String getNetDate() {
        return format(getNetTimeMillis(), PATTERN_DATE);
    }

    /** Server date and time, "yyyy-MM-dd HH:mm:ss". */
    public static String getNetTimeString() {
        return format(getNetTimeMillis(), PATTERN_DATE_TIME);
    }

    /** Device time in milliseconds. */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Device date, "yyyy-MM-dd". */
    public static String getCurrentDate() {
        return format(getCurrentTimeMillis(), PATTERN_DATE);
    }

    /** Device date and time, "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTimeString() {
        return format(getCurrentTimeMillis(), PATTERN_DATE_TIME);
    }
}
