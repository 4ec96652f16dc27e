// Replacement for haibin CalendarView (com.haibin.calendarview, not served): day arithmetic, the Chinese lunar date and the solar terms.
package com.haibin.calendarview;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Days are counted as epoch days (days since 1970-01-01). The lunar date comes from Android's
 * ICU ChineseCalendar, taken at noon China time; a solar term starts on a day when the sun's
 * apparent ecliptic longitude passes a multiple of 15 degrees between that day's midnight and
 * the next (China time, UTC+8), with the longitude from the low-precision solar formulas of
 * astronomy textbooks (about 0.01 degree, some 15 minutes).
 */
final class CalendarUtil {

    private static final long DAY_MILLIS = 86400000L;
    private static final long CHINA_OFFSET_MILLIS = 8 * 3600000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Solar term names by k, the sun's longitude k * 15 degrees (0 is the March equinox). */
    private static final String[] SOLAR_TERMS = {"春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑",
            "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒", "立春",
            "雨水", "惊蛰"};
    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月",
            "十月", "冬月", "腊月"};
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private static final Map<Long, String[]> CACHE = new HashMap<>();
    private static ChineseCalendar chinese;

    private CalendarUtil() {
    }

    static long epochDay(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.clear();
        calendar.set(year, month - 1, day);
        return Math.floorDiv(calendar.getTimeInMillis(), DAY_MILLIS);
    }

    /**
     * {year, month (1 to 12), day} of an epoch day.
     */
    static int[] fromEpochDay(long epochDay) {
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.clear();
        calendar.setTimeInMillis(epochDay * DAY_MILLIS);
        return new int[]{calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1,
                calendar.get(java.util.Calendar.DAY_OF_MONTH)};
    }

    static long epochDay(Calendar day) {
        return epochDay(day.getYear(), day.getMonth(), day.getDay());
    }

    /**
     * 0 for Sunday ... 6 for Saturday (1970-01-01 was a Thursday).
     */
    static int dayOfWeek(long epochDay) {
        return (int) Math.floorMod(epochDay + 4, 7L);
    }

    static int daysInMonth(int year, int month) {
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * Today in the device's time zone.
     */
    static long today() {
        long now = System.currentTimeMillis();
        return Math.floorDiv(now + TimeZone.getDefault().getOffset(now), DAY_MILLIS);
    }

    /**
     * A filled-in day: weekend, today and in-month flags, lunar text and solar term.
     */
    static Calendar create(long epochDay, boolean currentMonth, long today) {
        int[] ymd = fromEpochDay(epochDay);
        Calendar day = new Calendar();
        day.setYear(ymd[0]);
        day.setMonth(ymd[1]);
        day.setDay(ymd[2]);
        day.setCurrentMonth(currentMonth);
        day.setCurrentDay(epochDay == today);
        int week = dayOfWeek(epochDay);
        day.setWeekend(week == 0 || week == 6);
        String[] lunar = lunarOf(epochDay);
        day.setLunar(lunar[0]);
        day.setSolarTerm(lunar[1]);
        return day;
    }

    /**
     * {lunar text, solar term} of a day.
     */
    private static synchronized String[] lunarOf(long epochDay) {
        String[] cached = CACHE.get(epochDay);
        if (cached != null) {
            return cached;
        }
        String term = solarTerm(epochDay);
        int[] lunar = lunarDate(epochDay);
        String text = festival(lunar, epochDay);
        if (text == null) {
            if (!term.isEmpty()) {
                text = term;
            } else if (lunar[1] == 1) {
                text = (lunar[2] == 1 ? "闰" : "") + LUNAR_MONTHS[lunar[0] - 1];
            } else {
                text = dayName(lunar[1]);
            }
        }
        if (CACHE.size() > 4000) {
            CACHE.clear();
        }
        String[] result = {text, term};
        CACHE.put(epochDay, result);
        return result;
    }

    /**
     * {lunar month (1 to 12), lunar day, 1 if the month is a leap month else 0}.
     */
    private static int[] lunarDate(long epochDay) {
        if (chinese == null) {
            chinese = new ChineseCalendar(android.icu.util.TimeZone.getTimeZone("GMT+08:00"));
        }
        chinese.setTimeInMillis(epochDay * DAY_MILLIS - CHINA_OFFSET_MILLIS + DAY_MILLIS / 2);
        return new int[]{chinese.get(ChineseCalendar.MONTH) + 1, chinese.get(ChineseCalendar.DAY_OF_MONTH),
                chinese.get(ChineseCalendar.IS_LEAP_MONTH)};
    }

    private static String festival(int[] lunar, long epochDay) {
        if (lunar[2] == 1) {
            return null;
        }
        int month = lunar[0];
        int day = lunar[1];
        if (month == 1 && day == 1) {
            return "春节";
        } else if (month == 1 && day == 15) {
            return "元宵";
        } else if (month == 5 && day == 5) {
            return "端午";
        } else if (month == 7 && day == 7) {
            return "七夕";
        } else if (month == 8 && day == 15) {
            return "中秋";
        } else if (month == 9 && day == 9) {
            return "重阳";
        } else if (month == 12 && day == 8) {
            return "腊八";
        } else if (month == 12 && day >= 29) {
            int[] next = lunarDate(epochDay + 1);
            if (next[0] == 1 && next[1] == 1 && next[2] == 0) {
                return "除夕";
            }
        }
        return null;
    }

    private static String dayName(int day) {
        if (day <= 10) {
            return "初" + DIGITS[day];
        } else if (day < 20) {
            return "十" + DIGITS[day - 10];
        } else if (day == 20) {
            return "二十";
        } else if (day < 30) {
            return "廿" + DIGITS[day - 20];
        }
        return "三十";
    }

    /**
     * The solar term whose longitude the sun reaches during this day (China time), or "".
     */
    private static String solarTerm(long epochDay) {
        long start = epochDay * DAY_MILLIS - CHINA_OFFSET_MILLIS;
        double from = sunLongitude(start);
        double to = sunLongitude(start + DAY_MILLIS);
        int k0 = (int) Math.floor(from / 15.0);
        int k1 = (int) Math.floor(to / 15.0);
        if (k0 == k1) {
            return "";
        }
        return SOLAR_TERMS[k1 % 24];
    }

    /**
     * The sun's apparent ecliptic longitude in degrees [0, 360) at a moment (Unix millis).
     */
    static double sunLongitude(long millis) {
        double julianDay = millis / (double) DAY_MILLIS + 2440587.5;
        double t = (julianDay - 2451545.0) / 36525.0;
        double meanLongitude = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double meanAnomaly = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double centre = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(meanAnomaly)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * meanAnomaly)
                + 0.000289 * Math.sin(3 * meanAnomaly);
        double node = Math.toRadians(125.04 - 1934.136 * t);
        double apparent = meanLongitude + centre - 0.00569 - 0.00478 * Math.sin(node);
        apparent %= 360.0;
        return apparent < 0 ? apparent + 360.0 : apparent;
    }
}
