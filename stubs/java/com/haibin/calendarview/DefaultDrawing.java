// Replacement for haibin CalendarView (com.haibin.calendarview, not served): the cell drawing of the default month and week views.
package com.haibin.calendarview;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Cell drawing shared by DefaultMonthView and DefaultWeekView; (x, y) is the cell's top left.
 */
final class DefaultDrawing {

    private DefaultDrawing() {
    }

    static void selected(BaseView view, Canvas canvas, int x, int y) {
        float radius = Math.min(view.mItemWidth, view.mItemHeight) * 0.4f;
        canvas.drawCircle(x + view.mItemWidth / 2f, y + view.mItemHeight / 2f, radius, view.mSelectedPaint);
    }

    static void scheme(BaseView view, Canvas canvas, int x, int y) {
        float radius = view.dp(2);
        canvas.drawCircle(x + view.mItemWidth / 2f, y + view.mItemHeight - radius * 3, radius, view.mSchemePaint);
    }

    static void text(BaseView view, Canvas canvas, Calendar day, int x, int y, boolean hasScheme, boolean selected) {
        Paint dayPaint;
        Paint lunarPaint;
        if (selected) {
            dayPaint = view.mSelectTextPaint;
            lunarPaint = view.mSelectedLunarTextPaint;
        } else if (hasScheme && day.isCurrentMonth()) {
            dayPaint = view.mSchemeTextPaint;
            lunarPaint = view.mSchemeLunarTextPaint;
        } else if (day.isCurrentDay()) {
            dayPaint = view.mCurDayTextPaint;
            lunarPaint = view.mCurDayLunarTextPaint;
        } else if (day.isCurrentMonth()) {
            dayPaint = view.mCurMonthTextPaint;
            lunarPaint = view.mCurMonthLunarTextPaint;
        } else {
            dayPaint = view.mOtherMonthTextPaint;
            lunarPaint = view.mOtherMonthLunarTextPaint;
        }
        float cx = x + view.mItemWidth / 2f;
        canvas.drawText(String.valueOf(day.getDay()), cx, y + view.mTextBaseLine - view.mItemHeight / 6f, dayPaint);
        canvas.drawText(day.getLunar(), cx, y + view.mTextBaseLine + view.mItemHeight / 10f, lunarPaint);
    }
}
