/*
 * Switches the activity window's status bar between a solid color, a transparent bar that content
 * draws under, the system translucent bar and dark-icon light mode, by toggling window flags and
 * decor systemUiVisibility bits. The mode methods combine these steps: header mode is the
 * transparent bar with the light flag cleared, and top-bar mode is a theme reset plus padding.
 * padForStatusBar adds the status bar height to a view's top padding at most once per view. It
 * tracks those views in a weak set shared by all calls.
 */
package com.lorsavio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 状态栏工具：设置状态栏颜色、透明（内容延伸到状态栏下并给指定视图留出状态栏高度）、
 * 半透明、浅色模式（深色图标）以及恢复主题默认。
 */
public class StatusBarUtil {

    /** 已加过状态栏高度顶部内边距的视图，避免重复累加（弱引用，不妨碍回收）。 */
    private static final Set<View> PADDED_VIEWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * 状态栏设为颜色资源 colorResId 的颜色，内容不延伸到状态栏下。
     */
    public static void setColor(Activity activity, int colorResId) {
        if (activity == null) {
            return;
        }
        setStatusBarColor(activity, ContextCompat.getColor(activity, colorResId));
    }

    /**
     * 状态栏设为颜色值 color（ARGB），内容不延伸到状态栏下。
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
        // needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // Only the two layout bits are cleared, so other bits such as the light flag stay as they
        // were.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        window.setStatusBarColor(color);
    }

    /**
     * 透明状态栏：内容延伸到状态栏下，topView（可为 null）的顶部内边距增加状态栏高度，使其内容落在状态栏下方。
     */
    public static void setTransparentStatusBar(Activity activity, View topView) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // OR-ing keeps existing bits; the layout flags make content start at the top of the
        // screen, behind the transparent bar.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        padForStatusBar(activity, topView);
    }

    /**
     * 半透明状态栏（系统加一层半透明底色），内容延伸到状态栏下。
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        // Only adds the flag; a later setStatusBarColor or setTransparentStatusBar clears it
        // again.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 浅色模式：状态栏图标和文字用深色（Android 6.0 起），用于浅色背景。topView 不为 null 时同
     * {@link #setTransparentStatusBar} 一样为它留出状态栏高度。
     */
    public static void setLightMode(Activity activity, View topView) {
        Window window = windowOf(activity);
        if (window == null) {
            return;
        }
        // Below Android 6.0 the light flag is unavailable, so only the padding step runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        padForStatusBar(activity, topView);
    }

    /**
     * 头部模式：状态栏透明，页头图片延伸到状态栏下，图标为浅色。topView 可为 null。
     */
    public static void setHeaderMode(Activity activity, View topView) {
        setTransparentStatusBar(activity, topView);
        // Runs after setTransparentStatusBar so any light flag left over from setLightMode is
        // removed.
        clearLightFlag(activity);
    }

    /**
     * 标题栏模式：状态栏使用主题的状态栏颜色（与标题栏一致），内容不延伸到状态栏下，图标为浅色。
     * topView 不为 null 时给它留出状态栏高度。
     */
    public static void setTopBarMode(Activity activity, View topView) {
        resetStatusBar(activity);
        padForStatusBar(activity, topView);
    }

    /**
     * 恢复主题默认：状态栏颜色取主题的 android:statusBarColor，去掉透明与浅色模式。
     */
    public static void resetStatusBar(Activity activity) {
        if (windowOf(activity) == null) {
            return;
        }
        setStatusBarColor(activity, themeStatusBarColor(activity));
        clearLightFlag(activity);
    }

    /**
     * 状态栏高度（px）；取不到时为 -1。
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return -1;
        }
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the dimension is missing, which maps to -1.
        if (resId <= 0) {
            return -1;
        }
        return context.getResources().getDimensionPixelSize(resId);
    }

    private static Window windowOf(Activity activity) {
        return activity == null ? null : activity.getWindow();
    }

    private static void clearLightFlag(Activity activity) {
        Window window = windowOf(activity);
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private static void padForStatusBar(Context context, View view) {
        // The weak set makes repeated calls for the same view idempotent, so switching modes does
        // not stack padding; the set itself is not synchronized.
        if (view == null || PADDED_VIEWS.contains(view)) {
            return;
        }
        int height = getStatusBarHeight(context);
        if (height <= 0) {
            return;
        }
        // Example: a top padding of 16 px with a 63 px status bar becomes 79 px.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
        PADDED_VIEWS.add(view);
    }

    private static int themeStatusBarColor(Activity activity) {
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
        try {
            // Index 0 matches the single requested attribute, and black is used when the theme
            // lacks it. The finally block recycles the TypedArray even if getColor throws.
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }
}
