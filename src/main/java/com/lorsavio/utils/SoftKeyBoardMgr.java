/*
 * Infers soft keyboard show and hide from global layout passes of the activity's decor view. Each
 * pass measures the visible window frame and compares its height with the last accepted height.
 */
package com.lorsavio.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘显示/隐藏监听：观察 Activity 根视图可见区域高度的变化，高度减少超过阈值视为键盘弹出，
 * 恢复视为键盘收起，回调参数为键盘高度（px）。
 */
public class SoftKeyBoardMgr {
    /** 可见高度变化超过此值（px）才算键盘状态变化，避免状态栏等小变化误判。 */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private final View rootView;
    private int visibleHeight;
    private OnSoftKeyBoardChangeListener listener;

    public SoftKeyBoardMgr(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                // The first pass only records the baseline, so no callback fires for the initial
                // layout.
                if (visibleHeight == 0) {
                    visibleHeight = height;
                    return;
                }
                if (visibleHeight == height) {
                    return;
                }
                // Example: with a baseline of 1920, a keyboard that leaves 1100 gives a difference
                // of 820 > 200, calls keyBoardShow(820) and sets the baseline to 1100; returning
                // to 1920 calls keyBoardHide(820). Changes of 200 or less neither fire a callback
                // nor move the baseline.
                if (visibleHeight - height > MIN_KEYBOARD_HEIGHT) {
                    if (listener != null) {
                        listener.keyBoardShow(visibleHeight - height);
                    }
                    visibleHeight = height;
                } else if (height - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    if (listener != null) {
                        listener.keyBoardHide(height - visibleHeight);
                    }
                    visibleHeight = height;
                }
            }
        });
    }

    public void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
        this.listener = listener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
