// Replacement for haibin CalendarView (com.haibin.calendarview, not served): a month page of the calendar, drawn by the subclass.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Six weeks (Sunday first) around one month; days of the neighbouring months have
 * isCurrentMonth false. Each cell is drawn as: onDrawSelected if it is the selected day (its
 * result says whether the mark is drawn too), onDrawScheme if it has a mark, then onDrawText.
 * x and y are the cell's top left corner.
 */
public abstract class MonthView extends BaseView {

    static final int ROWS = 6;

    private int year;
    private int month;

    public MonthView(Context context) {
        super(context);
    }

    void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        long first = CalendarUtil.epochDay(year, month, 1);
        long start = first - CalendarUtil.dayOfWeek(first);
        long today = CalendarUtil.today();
        days = new Calendar[ROWS * 7];
        epochDays = new long[ROWS * 7];
        for (int i = 0; i < days.length; i++) {
            epochDays[i] = start + i;
            int[] ymd = CalendarUtil.fromEpochDay(start + i);
            days[i] = CalendarUtil.create(start + i, ymd[0] == year && ymd[1] == month, today);
        }
        invalidate();
    }

    int getYear() {
        return year;
    }

    int getMonth() {
        return month;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mItemHeight * ROWS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        measureCells();
        onPreviewHook();
        for (int i = 0; i < days.length; i++) {
            int x = getPaddingLeft() + (i % 7) * mItemWidth;
            int y = getPaddingTop() + (i / 7) * mItemHeight;
            Calendar day = days[i];
            boolean hasScheme = applyScheme(day);
            boolean selected = isSelected(i);
            boolean drawScheme = hasScheme;
            if (selected) {
                drawScheme = onDrawSelected(canvas, day, x, y, hasScheme) && hasScheme;
            }
            if (drawScheme) {
                onDrawScheme(canvas, day, x, y);
            }
            onDrawText(canvas, day, x, y, hasScheme, selected);
        }
    }

    @Override
    int indexAt(float x, float y) {
        if (mItemWidth <= 0 || mItemHeight <= 0) {
            return -1;
        }
        int column = (int) ((x - getPaddingLeft()) / mItemWidth);
        int row = (int) ((y - getPaddingTop()) / mItemHeight);
        if (x < getPaddingLeft() || y < getPaddingTop() || column > 6 || row >= ROWS) {
            return -1;
        }
        return row * 7 + column;
    }

    /**
     * Draws the selection of a day.
     *
     * @return true to draw the day's mark (onDrawScheme) as well
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
