package com.lorsavio.lib.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天时间显示: time texts of the chat screens, in the process default zone (GMT+8, set by
 * BaseApplication). formatTimestamp labels a message in a chat, formatTime labels a conversation in
 * a list, and isCloseEnough decides whether two neighbouring messages share one label.
 */
public class DateUtils {

    /**
     * Messages closer together than this share one time label.
     */
    private static final long CLOSE_ENOUGH_MS = 5 * 60 * 1000L;

    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private DateUtils() {
    }

    /**
     * Chat label: "HH:mm" today, "昨天 HH:mm" yesterday, "星期X HH:mm" within the last week,
     * "M月d日 HH:mm" this year, else "yyyy年M月d日 HH:mm". For example 2024-03-05 09:07 read on
     * 2024-03-05 gives "09:07", and read in 2025 gives "2024年3月5日 09:07".
     */
    public static String formatTimestamp(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String time = format("HH:mm", date);
        int days = daysBetween(then, now);
        if (days == 0) {
            return time;
        } else if (days == 1) {
            return "昨天 " + time;
        } else if (days > 1 && days < 7) {
            return WEEKDAYS[then.get(Calendar.DAY_OF_WEEK) - 1] + " " + time;
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return format("M月d日", date) + " " + time;
        }
        return format("yyyy年M月d日", date) + " " + time;
    }

    /**
     * Conversation-list label: "HH:mm" today, "昨天" yesterday, "星期X" within the last week,
     * "M月d日" this year, else "yy/M/d".
     */
    public static String formatTime(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        int days = daysBetween(then, now);
        if (days == 0) {
            return format("HH:mm", date);
        } else if (days == 1) {
            return "昨天";
        } else if (days > 1 && days < 7) {
            return WEEKDAYS[then.get(Calendar.DAY_OF_WEEK) - 1];
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return format("M月d日", date);
        }
        return format("yy/M/d", date);
    }

    /**
     * True when the two times (ms) are less than five minutes apart, in either order.
     */
    public static boolean isCloseEnough(long time1, long time2) {
        return Math.abs(time1 - time2) < CLOSE_ENOUGH_MS;
    }

    /**
     * Calendar days from then to now: 0 the same day, 1 the day before, negative for a later day.
     */
    private static int daysBetween(Calendar then, Calendar now) {
        Calendar a = startOfDay(then);
        Calendar b = startOfDay(now);
        long diff = b.getTimeInMillis() - a.getTimeInMillis();
        // Rounded, so a day with a daylight-saving shift still counts as one.
        return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
    }

    private static Calendar startOfDay(Calendar source) {
        Calendar c = (Calendar) source.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
