/*
 * Click listener base that passes a click on to onNoDoubleClick only if 800 ms or more have passed
 * since the last accepted click; the timestamp is static, so an accepted click anywhere blocks
 * every instance.
 */
package com.lorsavio.base.click;

import android.os.SystemClock;
import android.view.View;

/**
 * 忽略连续快速点击的View.OnClickListener实现，由onNoDoubleClick来实现具体操作。
 *
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private static long lastClickTime;

    /**
     * 判断是否有效快速点击
     */
    public static boolean isClickAble() {

        long nowTime = SystemClock.elapsedRealtime();
        long timeD = nowTime - lastClickTime;
        if (timeD < 800) {
            return false;
        }
        // Only accepted clicks move the timestamp: clicks at t, t+500 and t+900 give accept, drop,
        // accept.
        lastClickTime = nowTime;
        return true;
    }

    @Override
    public void onClick(View v) {

        if (isClickAble()) {
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);

}
