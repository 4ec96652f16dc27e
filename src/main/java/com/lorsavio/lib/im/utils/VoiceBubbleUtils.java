/*
 * Computes the on-screen width of a voice message bubble from its length in seconds, scaled by a
 * base width that depends on the screen size in dp.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lorsavio.utils.DensityUtils;

/**
 * IM 语音气泡工具类
 */
public class VoiceBubbleUtils {

    /**
     * 获取IM语音气泡宽度（dp）
     * @param context
     * @param seconds
     * @return 气泡宽度，时长超出范围时返回 -1
     */
    public static int getVoiceBubbleWidth(Context context, int seconds) {
        // The minimum is three base widths. 1 to 2 s gives the minimum, 2 to 8 s rises linearly to
        // twice it, 8 to 60 s rises from twice to three times it, and 0 or less or over 60 gives
        // -1. Example: base 40 and 5 s give 120 + 120 × 3/6 = 180.
        int minBubbleWidth = 3 * getBubbleBaseWidth(context);
        if (seconds <= 0) {
            return -1;
        }
        if (seconds <= 2) {
            return minBubbleWidth;
        }
        // 2秒以上到 8秒是线性增长
        if (seconds <= 8) {
            float interval = 1 * minBubbleWidth;
            interval *= (float) ((seconds - 2) / 6.0);
            return (int)(minBubbleWidth + interval);

        }
        // 8秒以上到 60秒是线性增长
        if (seconds <= 60) {
            float interval = 1 * minBubbleWidth;
            interval *= (float) ((seconds - 8) / 52.0);
            return (int)(minBubbleWidth * 2 + interval);
        }
        return -1;
    }

    public static int getBubbleBaseWidth(Context context) {
        // A null context gives 40. Otherwise the base starts at a sixth of the dp width and is
        // replaced by fixed values, width thresholds first, then height. Example: 360 dp wide, 640
        // dp high and 1280 px high keep 360/6 = 60.
        int bubbleBaseWidth = 40;
        if (context == null) {
            return bubbleBaseWidth;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = DensityUtils.pxToDip(context, dm.heightPixels);
        int width = DensityUtils.pxToDip(context, dm.widthPixels);
        bubbleBaseWidth = width / 6;
        if (width >= 800) {
            bubbleBaseWidth = 60;
        } else if (width >= 650) {
            bubbleBaseWidth = 55;
        } else if (width >= 600) {
            bubbleBaseWidth = 50;
        } else if (height <= 400) {
            bubbleBaseWidth = 20;
        } else if (height <= 480) {
            bubbleBaseWidth = 25;
        } else if (height <= 520) {
            bubbleBaseWidth = 30;
        } else if (height <= 570) {
            bubbleBaseWidth = 35;
        } else if (height <= 640) {
            if (dm.heightPixels <= 960) {
                bubbleBaseWidth = 35;
            } else if (dm.heightPixels <= 1000) {
                bubbleBaseWidth = 45;
            }
        }
        return bubbleBaseWidth;
    }

}
