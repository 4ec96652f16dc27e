package com.lorsavio.lib.tool.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * 汉字转拼音: the pinyin the address book sorts and searches by (im_user.header and full_pinyin),
 * made with pinyin4j (com.belerweb:pinyin4j). A character with several readings takes the first
 * pinyin4j lists; ü is written v.
 */
public class PinyinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private PinyinUtil() {
    }

    /**
     * Section letter of a name: the upper-case initial of its first character's pinyin ("张三"
     * gives "Z"), the letter itself for a Latin first letter ("anna" gives "A"), and "#" for
     * anything else or an empty name.
     */
    public static String getFirstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "#";
        }
        char first = trimmed.charAt(0);
        String pinyin = isAsciiLetter(first) ? String.valueOf(first) : readingOf(first);
        if (pinyin == null || pinyin.isEmpty() || !isAsciiLetter(pinyin.charAt(0))) {
            return "#";
        }
        return pinyin.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Whole name in lower-case pinyin without tones or separators: "张三" gives "zhangsan",
     * "李Lei2" gives "lilei2". Latin letters and digits are kept, other characters dropped.
     */
    public static String toPinyin(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (isAsciiLetter(c) || (c >= '0' && c <= '9')) {
                sb.append(Character.toLowerCase(c));
            } else {
                String reading = readingOf(c);
                if (reading != null) {
                    sb.append(reading);
                }
            }
        }
        return sb.toString();
    }

    /**
     * First pinyin reading of a Chinese character, null for any other character.
     */
    private static String readingOf(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings == null || readings.length == 0) {
                return null;
            }
            return readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
