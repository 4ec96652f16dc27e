/*
 * Static string helpers that mostly tolerate null, turning it into "", false or 0 instead of
 * throwing; encodeUrl is the exception and returns null for null. Addresses are built in three
 * ways: joinUrl for path parts, toQueryString for parameters and encodeUrl for a whole address.
 * toQueryString, encode and the fallback in encodeUrl all go through encodeComponent, so each
 * writes a space as %20. toFileName and encrypt both reduce to md5Hex, and both formatDecimal
 * overloads round with BigDecimal HALF_UP to a fixed scale. The only mutable state is
 * lastTimestamp, which generateTimestampName reads and writes under TIMESTAMP_LOCK.
 */
package com.lorsavio.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 字符串工具：空值判断、URL 拼接与编码、guid 与文件名生成、数字格式化、摘要。
 */
public class StringUtils {

    /** Characters kept as they are by {@link #encodeUrl}: the unreserved and reserved URL characters plus '%'. */
    private static final String URL_SAFE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    /**
     * Guards lastTimestamp so that two threads never read the same previous value and hand out the
     * same millisecond.
     */
    private static final Object TIMESTAMP_LOCK = new Object();
    /**
     * Last millisecond handed out by generateTimestampName. After a burst of calls it can run
     * ahead of the clock: three calls at 1000 give 1000, 1001 and 1002.
     */
    private static long lastTimestamp = 0L;

    /**
     * null 或长度为 0 时为 true；只含空白的字符串不算空。
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * null、长度为 0 或只含空白字符时为 true。
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        // An empty string skips the loop and so counts as blank.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按顺序拼接 URL 片段，相邻两段之间恰好一个 "/"。null 或空的片段被跳过，所以空的 base 只留下路径。
     * 片段内部的内容（如 "http://"、"file:///"、查询串）保持原样；以 http:// 或 https:// 开头的片段是完整地址，取代它之前的部分。
     * 例：joinUrl("http://h/a/", "/b.m?x=1") 得到 "http://h/a/b.m?x=1"。
     */
    public static String joinUrl(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (isEmpty(part)) {
                continue;
            }
            // The first non-empty part is taken as it is, so a leading slash or scheme in it
            // stays; joinUrl("", "/a", "b") gives "/a/b".
            if (sb.length() == 0 || part.startsWith("http://") || part.startsWith("https://")) {
                // an absolute address replaces what came before it
                sb.setLength(0);
                sb.append(part);
                continue;
            }
            // At the seam, two slashes become one by dropping the part's first character, no slash
            // becomes one by inserting '/', and a single slash on either side is kept: "a/" + "/b"
            // and "a" + "b" both give "a/b".
            boolean endsWithSlash = sb.charAt(sb.length() - 1) == '/';
            boolean startsWithSlash = part.charAt(0) == '/';
            if (endsWithSlash && startsWithSlash) {
                sb.append(part, 1, part.length());
            } else if (!endsWithSlash && !startsWithSlash) {
                sb.append('/').append(part);
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * 新的 guid：32 位小写十六进制（去掉横线的随机 UUID）。用作记录主键、请求 id、消息 id 和不重名的文件名。
     */
    public static String generateGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 以当前时间命名（yyyyMMddHHmmssSSS）。同一进程内连续调用时保证递增，同一毫秒内的第二次调用顺延 1 毫秒，
     * 所以名字不会重复。
     */
    public static String generateTimestampName() {
        long now;
        // The read, compare and write of lastTimestamp happen as one step under the lock.
        // Formatting runs outside it because each call makes its own SimpleDateFormat, which is
        // not thread-safe to share.
        synchronized (TIMESTAMP_LOCK) {
            now = System.currentTimeMillis();
            if (now <= lastTimestamp) {
                now = lastTimestamp + 1;
            }
            lastTimestamp = now;
        }
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(now));
    }

    /**
     * 按四舍五入保留 scale 位小数，位数固定（不去掉末尾的 0）。例：formatDecimal(85, 2) 为 "85.00"。
     * NaN 与无穷按 0 处理。
     */
    public static String formatDecimal(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        // Double.toString gives the shortest decimal that round-trips, so HALF_UP rounds the
        // written value: 2.675 gives "2.68", while the exact binary value just below 2.675 would
        // give "2.67". A negative scale is treated as 0. toPlainString avoids exponent form, so
        // 1e20 at scale 2 prints as "100000000000000000000.00".
        return new BigDecimal(Double.toString(value)).setScale(Math.max(scale, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 文本形式的数字按 {@link #formatDecimal(double, int)} 格式化；空或不是数字的文本按 0 处理。
     */
    public static String formatDecimal(String value, int scale) {
        BigDecimal number;
        try {
            // The text is trimmed before parsing, so " 3.456 " at scale 2 gives "3.46". BigDecimal
            // also accepts exponent text, so "1e3" gives "1000.00".
            number = isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            number = BigDecimal.ZERO;
        }
        return number.setScale(Math.max(scale, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 把参数拼成以 "?" 开头的查询串，值按 UTF-8 做 URL 编码，null 值写成空值。没有参数时返回 ""。
     * 例：{a:1, b:"x y"} 得到 "?a=1&b=x%20y"。
     */
    public static String toQueryString(Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // The builder is empty only before the first pair, so the first separator is '?' and
            // the rest are '&'. Keys are encoded too, and pairs follow the map's iteration order.
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(encodeComponent(entry.getKey()));
            sb.append('=');
            Object value = entry.getValue();
            sb.append(value == null ? "" : encodeComponent(String.valueOf(value)));
        }
        return sb.toString();
    }

    /**
     * 由任意字符串（一般是 URL 或路径）得到固定且可作文件名/磁盘缓存 key 的名字：UTF-8 的 MD5，32 位小写十六进制。
     * 同一输入总得到同一名字。
     */
    public static String toFileName(String source) {
        return md5Hex(source == null ? "" : source);
    }

    /**
     * URL 路径的最后一段（去掉查询串和锚点），如 "http://h/v/a.mp4?x=1" 得到 "a.mp4"。null 返回 ""。
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // The query is cut before the fragment, so a '#' that comes after '?' is already gone with
        // the query.
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * 按 UTF-8 做 URL 编码（空格为 %20），null 返回 ""。
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return encodeComponent(value);
    }

    /**
     * 对整条 URL 编码：URL 的结构字符（":/?#&=%" 等）和 ASCII 字母数字保持原样，中文、空格等其它字符按 charset
     * 编码为 %XX。例："http://h/文件 1.doc" 得到 "http://h/%E6%96%87%E4%BB%B6%201.doc"。
     */
    public static String encodeUrl(String url, String charset) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        int i = 0;
        while (i < url.length()) {
            int cp = url.codePointAt(i);
            int len = Character.charCount(cp);
            // '%' is among the kept characters, so text that is already percent-encoded passes
            // through instead of becoming %25XX. The cp < 128 test only short-cuts the lookup,
            // since every kept character is ASCII.
            if (cp < 128 && URL_SAFE_CHARS.indexOf(cp) >= 0) {
                sb.append((char) cp);
            } else {
                // The substring covers the whole code point, so a surrogate pair such as an emoji
                // is encoded as one character rather than as two unpaired halves.
                String ch = url.substring(i, i + len);
                try {
                    sb.append(URLEncoder.encode(ch, charset).replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(encodeComponent(ch));
                }
            }
            i += len;
        }
        return sb.toString();
    }

    /**
     * 密码的加密形式：UTF-8 的 MD5，32 位小写十六进制。明文不外传。
     */
    public static String encrypt(String password) {
        return md5Hex(password == null ? "" : password);
    }

    /**
     * 由客户端标识（如 "tenantId/mobile"）编码得到的 token：UTF-8 字节的 Base64（不换行）。
     */
    public static String encodeToken(String clientId) {
        byte[] bytes = (clientId == null ? "" : clientId).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * long 的十进制文本。
     */
    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /**
     * 存储的文本转为布尔值："true"（不分大小写）、"1"、"yes"、"y"、"是" 为 true，其它（含 null）为 false。
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        // The value is trimmed first, so " Yes " is true; "是" is compared exactly.
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v)
                || "y".equalsIgnoreCase(v) || "是".equals(v);
    }

    private static String encodeComponent(String value) {
        try {
            // A literal '+' in value is already %2B after encoding, so the replace only turns
            // encoded spaces into %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The & 0xF mask removes the sign bits that >> copies into a negative byte: 0xAB
                // is -85, -85 >> 4 is -6, and -6 & 0xF is 10, written 'a'. forDigit gives
                // lowercase, and the 16-byte digest yields 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available on Android and the JDK.
            throw new IllegalStateException(e);
        }
    }
}
