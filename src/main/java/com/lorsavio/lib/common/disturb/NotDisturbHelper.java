package com.lorsavio.lib.common.disturb;

import com.lorsavio.database.util.DbEditor;

import java.util.Calendar;

/**
 * 消息免打扰: the user's quiet hours, during which new messages and reminders raise no notification
 * or sound (unread counts still update). Stored in DbEditor, as the settings screen
 * (NotDisturbSettingActivity) writes it: KEY_ENABLED (boolean) and KEY_START / KEY_END ("HH:mm").
 * A period whose end is not after its start runs over midnight, e.g. 22:00-08:00.
 */
public class NotDisturbHelper {

    public static final String KEY_ENABLED = "notdisturb_enabled";
    public static final String KEY_START = "notdisturb_start";
    public static final String KEY_END = "notdisturb_end";

    public static final String DEFAULT_START = "22:00";
    public static final String DEFAULT_END = "08:00";

    private NotDisturbHelper() {
    }

    /**
     * True when quiet hours are on and the device clock is inside them (start included, end not).
     */
    public static boolean isNotDisturbNow() {
        if (!DbEditor.INSTANCE.getBoolean(KEY_ENABLED, false)) {
            return false;
        }
        int start = toMinutes(DbEditor.INSTANCE.getString(KEY_START, DEFAULT_START), DEFAULT_START);
        int end = toMinutes(DbEditor.INSTANCE.getString(KEY_END, DEFAULT_END), DEFAULT_END);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (start < end) {
            return minute >= start && minute < end;
        }
        // Over midnight; equal start and end means the whole day.
        return minute >= start || minute < end;
    }

    /**
     * Summary for the settings row: "已关闭" when off, else the period, e.g. "22:00-08:00".
     */
    public static String getNotDisturbText() {
        if (!DbEditor.INSTANCE.getBoolean(KEY_ENABLED, false)) {
            return "已关闭";
        }
        return DbEditor.INSTANCE.getString(KEY_START, DEFAULT_START) + "-" + DbEditor.INSTANCE.getString(KEY_END, DEFAULT_END);
    }

    /**
     * "HH:mm" as minutes after midnight; text that does not parse counts as fallback.
     */
    private static int toMinutes(String hhmm, String fallback) {
        try {
            String[] parts = hhmm.trim().split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                throw new NumberFormatException(hhmm);
            }
            return hour * 60 + minute;
        } catch (Exception e) {
            return fallback.equals(hhmm) ? 0 : toMinutes(fallback, fallback);
        }
    }
}
