package com.lorsavio.lib.im.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通知栏文本: turns the content of a text message into a one-line text for a notification, which
 * cannot show the smiley images of the chat screen. Smiley codes (the bracketed ASCII codes
 * SmileyUtils draws, such as "[:D]" or "[(u)]") become "[表情]" and line breaks become spaces.
 */
public class MessageTextFormatter {

    /**
     * Two to four printable ASCII characters in brackets; a code must hold at least one character
     * that is not a letter or digit, so "[OK]" stays text.
     */
    private static final Pattern SMILEY_CODE = Pattern.compile("\\[([\\x21-\\x7E&&[^\\[\\]]]{2,4})\\]");

    private MessageTextFormatter() {
    }

    /**
     * For example "好的[:D]\n明天见" gives "好的[表情] 明天见". Null gives "".
     */
    public static String formatContent(String content) {
        if (content == null) {
            return "";
        }
        Matcher matcher = SMILEY_CODE.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = matcher.group(1);
            String replacement = isSmileyCode(code) ? "[表情]" : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString().replaceAll("[\\r\\n]+", " ").trim();
    }

    private static boolean isSmileyCode(String code) {
        for (int i = 0; i < code.length(); i++) {
            if (!Character.isLetterOrDigit(code.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
