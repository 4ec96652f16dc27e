// Replacement for haibin CalendarView (com.haibin.calendarview, not served): a week row of the calendar, drawn by the subclass.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * One week (Sunday first) in a single row; every day counts as in the current month. Cells are
 * drawn as in MonthView, with x the cell's left edge (the row's top is 0).
 */
public abstract class WeekView extends BaseView {

    public WeekView(Context context) {
        super(context);
    }

    /**
     * Shows the week that starts on the given epoch day (a Sunday).
     */
    void setWeek(long start) {
        long today = CalendarUtil.today();
        days = new Calendar[7];
        epochDays = new long[7];
        for (int i = 0; i < 7; i++) {
            epochDays[i] = start + i;
            days[i] = CalendarUtil.create(start + i, true, today);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mItemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        measureCells();
        onPreviewHook();
        for (int i = 0; i < days.length; i++) {
            int x = getPaddingLeft() + i * mItemWidth;
            Calendar day = days[i];
            boolean hasScheme = applyScheme(day);
            boolean selected = isSelected(i);
            boolean drawScheme = hasScheme;
            if (selected) {
                drawScheme = onDrawSelected(canvas, day, x, hasScheme) && hasScheme;
            }
            if (drawScheme) {
                onDrawScheme(canvas, day, x);
            }
            onDrawText(canvas, day, x, hasScheme, selected);
        }
    }

    @Override
    int indexAt(float x, float y) {
        if (mItemWidth <= 0 || x < getPaddingLeft()) {
            return -1;
        }
        int column = (int) ((x - getPaddingLeft()) / mItemWidth);
        return column > 6 ? -1 : column;
    }

    /**
     * Draws the selection of a day.
     *
     * @return true to draw the day's mark (onDrawScheme) as well
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);
}
