/*
 * Static date helpers that create a new SimpleDateFormat with Locale.CHINA on each call, so
 * threads share no formatter. Formatting goes through formatMillis. Parsing goes through
 * parseWithPattern, which is strict and returns null on empty or bad text. The millis variants
 * turn that null into 0.
 */
package com.lorsavio.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：按固定格式取当天/当前时间，毫秒与文本互转。格式按中文区域（星期为"星期一"等），时区为进程默认时区。
 * 日期为 yyyy-MM-dd，日期时间为 yyyy-MM-dd HH:mm:ss。
 */
public class DateUtil {
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * 今天，yyyy-MM-dd。
     */
    public static String today() {
        return formatMillis(System.currentTimeMillis(), PATTERN_DATE);
    }

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss。
     */
    public static String nowDateTime() {
        return formatMillis(System.currentTimeMillis(), PATTERN_DATETIME);
    }

    /**
     * 当前年月，yyyy-MM。
     */
    public static String currentYearMonth() {
        return formatMillis(System.currentTimeMillis(), "yyyy-MM");
    }

    /**
     * 本月 1 日，yyyy-MM-dd。
     */
    public static String firstDayOfMonth() {
        // Calendar starts at the current moment; only the day of month changes, and the time of
        // day is dropped by the date-only pattern.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return formatMillis(calendar.getTimeInMillis(), PATTERN_DATE);
    }

    /**
     * 按 pattern 格式化毫秒时间。
     */
    public static String formatMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 毫秒时间格式化为 yyyy-MM-dd HH:mm:ss。
     */
    public static String formatDateTimeMillis(long millis) {
        return formatMillis(millis, PATTERN_DATETIME);
    }

    /**
     * 年、月、日拼成 yyyy-MM-dd。month 与 {@link Calendar#MONTH} 一样从 0 开始（0 为一月）。
     */
    public static String formatYmd(int year, int month, int day) {
        // month 0 prints as "01" and month 11 as "12"; the year is padded to 4 digits.
        return String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * 时、分拼成 HH:mm，如 (9, 5) 为 "09:05"。
     */
    public static String formatHourMinute(int hour, int minute) {
        return String.format(Locale.CHINA, "%02d:%02d", hour, minute);
    }

    /**
     * 时长（毫秒）格式化为 HH:mm:ss，小时不按天折回；负数按 0。例：1500000 为 "00:25:00"。
     */
    public static String formatDuration(long durationMillis) {
        // Negative input becomes 0, and milliseconds below a second are truncated. 3725999 gives
        // 3725 s, 1 h, 2 min and 5 s, so "01:02:05"; 90000000 gives "25:00:00".
        long totalSeconds = Math.max(durationMillis, 0L) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * 解析 yyyy-MM-dd；空或格式不符时返回 null。
     */
    public static Date parseDate(String date) {
        return parseWithPattern(date, PATTERN_DATE);
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss；空或格式不符时返回 null。
     */
    public static Date parseDateTime(String dateTime) {
        return parseWithPattern(dateTime, PATTERN_DATETIME);
    }

    /**
     * 按 pattern 解析；空或格式不符时返回 null。
     */
    public static Date parseWithPattern(String text, String pattern) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pattern)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling into the
        // next year.
        format.setLenient(false);
        try {
            // Surrounding spaces are trimmed. parse may stop before the end of the text, so
            // trailing characters after a full match are accepted.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * yyyy-MM-dd 当天 0 点的毫秒；空或格式不符时为 0。
     */
    public static long parseDateMillis(String date) {
        Date d = parseDate(date);
        // 0 is the failure value, which callers cannot tell apart from the epoch itself.
        return d == null ? 0L : d.getTime();
    }

    /**
     * yyyy-MM-dd HH:mm:ss 的毫秒；空或格式不符时为 0。
     */
    public static long parseDateTimeMillis(String dateTime) {
        Date d = parseDateTime(dateTime);
        return d == null ? 0L : d.getTime();
    }
}
