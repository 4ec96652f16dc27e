// Replacement for haibin CalendarView (com.haibin.calendarview, not served): the week row used when no week view class is named.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Drawn like DefaultMonthView, in one row.
 */
final class DefaultWeekView extends WeekView {

    public DefaultWeekView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        DefaultDrawing.selected(this, canvas, x, 0);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        DefaultDrawing.scheme(this, canvas, x, 0);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        DefaultDrawing.text(this, canvas, calendar, x, 0, hasScheme, isSelected);
    }
}
