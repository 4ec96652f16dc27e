// Stand-in for the app's backend (the field-sales server the app talks to): date helpers. The app
// runs in GMT+8, so the stand-in's "today" is GMT+8 too. Not part of the app.
package com.lorsavio.stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class Dates {
    static final ZoneId ZONE = ZoneId.of("GMT+8");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Dates() {
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    /** Monday of the current week (weeks run Monday to Sunday). */
    static LocalDate monday() {
        return today().with(DayOfWeek.MONDAY);
    }

    static String month() {
        return today().toString().substring(0, 7);
    }

    static String nowDateTime() {
        return LocalDateTime.now(ZONE).format(DATETIME);
    }

    /** The first ten characters of a date or date-time text ("yyyy-MM-dd"), or null. */
    static String day(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    /** A "yyyy-MM-dd HH:mm:ss" time (GMT+8) as epoch milliseconds; a number passes; null when neither. */
    static Long millis(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return java.time.LocalDateTime.parse(String.valueOf(value), DATETIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
