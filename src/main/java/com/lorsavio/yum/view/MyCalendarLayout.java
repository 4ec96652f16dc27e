/*
 * Replaces CalendarLayout's isScrollTop so it always reports true, whatever the scroll position of
 * its content.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.util.AttributeSet;

import com.haibin.calendarview.CalendarLayout;

/**
 * 自定义 CalendarLayout，重写 i() 固定返回 true
 */
public class MyCalendarLayout extends CalendarLayout {
    public MyCalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isScrollTop() {
        return true;
    }
}
