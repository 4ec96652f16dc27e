/*
 * Converts between dp, px and sp using the display metrics of the context's resources, rounding to
 * the nearest int.
 */
package com.lorsavio.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕密度换算：dp、px、sp 互转，结果四舍五入为整数。
 */
public class DensityUtils {

    /**
     * dp 转 px。
     */
    public static int dpToPx(Context context, float dp) {
        // density 2.0 and 10.3 dp give 20.6, which rounds to 21 px.
        return Math.round(dp * metrics(context).density);
    }

    /**
     * px 转 dp。
     */
    public static int pxToDip(Context context, float px) {
        return Math.round(px / metrics(context).density);
    }

    /**
     * px 转 sp（按字体缩放）。
     */
    public static int pxToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so the result changes with the system font
        // size setting.
        return Math.round(px / metrics(context).scaledDensity);
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
