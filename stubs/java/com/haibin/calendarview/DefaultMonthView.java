// Replacement for haibin CalendarView (com.haibin.calendarview, not served): the month page used when no month view class is named.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A filled circle behind the selected day, a dot under a marked day, the day number over its
 * lunar text.
 */
final class DefaultMonthView extends MonthView {

    public DefaultMonthView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        DefaultDrawing.selected(this, canvas, x, y);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        DefaultDrawing.scheme(this, canvas, x, y);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        DefaultDrawing.text(this, canvas, calendar, x, y, hasScheme, isSelected);
    }
}
