// Replacement for haibin CalendarView (com.haibin.calendarview, not served): holds a CalendarView over a content view and folds the calendar to one week when the content is dragged up.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout whose children are a CalendarView and, after it, the content view. A
 * vertical drag (with the content scrolled to its top, see isScrollTop) folds the calendar to
 * the selected day's week when upwards and unfolds it to the month when downwards. Without a
 * CalendarView child it only lays out its children.
 */
public class CalendarLayout extends LinearLayout {

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Whether the calendar shows whole months.
     */
    public boolean isExpand() {
        CalendarView calendar = calendarView();
        return calendar != null && !calendar.isWeekMode();
    }

    /**
     * Shows the whole month; false if there is no calendar to unfold.
     */
    public boolean expand() {
        CalendarView calendar = calendarView();
        if (calendar == null || calendar.isOnlyWeek()) {
            return false;
        }
        calendar.setWeekMode(false);
        return true;
    }

    /**
     * Shows only the selected day's week; false if there is no calendar to fold.
     */
    public boolean shrink() {
        CalendarView calendar = calendarView();
        if (calendar == null) {
            return false;
        }
        calendar.setWeekMode(true);
        return true;
    }

    /**
     * Whether the content view is scrolled to its top (true without a content view); a
     * subclass answers for content that scrolls in its own way.
     */
    protected boolean isScrollTop() {
        View content = contentView();
        return content == null || !content.canScrollVertically(-1);
    }

    private CalendarView calendarView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarView) {
                return (CalendarView) child;
            }
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j) instanceof CalendarView) {
                        return (CalendarView) group.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    private View contentView() {
        boolean afterCalendar = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (afterCalendar) {
                return child;
            }
            afterCalendar = child instanceof CalendarView
                    || (child instanceof ViewGroup && containsCalendar((ViewGroup) child));
        }
        return null;
    }

    private static boolean containsCalendar(ViewGroup group) {
        for (int j = 0; j < group.getChildCount(); j++) {
            if (group.getChildAt(j) instanceof CalendarView) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX) && calendarView() != null
                        && isScrollTop() && (dy < 0 ? isExpand() : !isExpand())) {
                    dragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (event.getY() < downY) {
                shrink();
            } else {
                expand();
            }
        }
        return true;
    }
}
