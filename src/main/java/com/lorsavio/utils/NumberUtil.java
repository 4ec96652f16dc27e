/*
 * Lenient number and time parsing: each parse method trims the text, reads it as a BigDecimal and
 * narrows it, yielding zero for null, blank or non-numeric text.
 */
package com.lorsavio.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 数字解析工具：文本转 int/long/float/double，null、空白或不是数字时得 0（不抛异常）。
 * 带小数的文本转整数时截去小数部分，如 "12.7" 为 12。
 */
public class NumberUtil {

    public static int parseInt(String value) {
        BigDecimal number = toBigDecimal(value);
        // intValue drops the fraction and, beyond the int range, keeps only the low 32 bits, so
        // "3000000000" gives -1294967296.
        return number == null ? 0 : number.intValue();
    }

    public static long parseLong(String value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0L : number.longValue();
    }

    public static float parseFloat(String value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0F : number.floatValue();
    }

    public static double parseDouble(String value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0D : number.doubleValue();
    }

    /**
     * 时间文本转为毫秒：数字按时间戳处理（绝对值小于 10^11 的视为秒，乘 1000；否则已是毫秒），否则按 yyyy-MM-dd HH:mm:ss 解析；
     * 都不行时为 0。
     */
    public static long toMillis(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        String text = value.trim();
        BigDecimal number = toBigDecimal(text);
        if (number != null) {
            long stamp = number.longValue();
            // Example: "1700000000" is below 10^11 and becomes 1700000000000 ms; a fractional
            // stamp such as "1.5" is truncated to 1 before scaling, giving 1000.
            return Math.abs(stamp) < 100000000000L ? stamp * 1000L : stamp;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            // Parsing uses the default time zone and may ignore text after a matching prefix.
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    private static BigDecimal toBigDecimal(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // BigDecimal also accepts a leading sign and exponent forms such as 1E3.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
