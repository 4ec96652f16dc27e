/*
 * ViewPager that survives the IllegalArgumentException its interception can throw during
 * multi-touch, so paging keeps working around a zoomable image.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 放缩放图片(PhotoView)用的 ViewPager。
 * 双指缩放时 ViewPager 拦截触摸事件可能抛出 IllegalArgumentException(pointerIndex out of range),
 * 这里吞掉该异常,把事件留给图片处理。
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves this event with the child, which keeps handling the pinch.
            return false;
        }
    }
}
