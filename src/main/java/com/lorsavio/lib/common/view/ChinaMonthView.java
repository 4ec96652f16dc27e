/*
 * Draws one day cell of a month grid for the haibin CalendarView library: the day-of-month number
 * over lunar or solar-term text, a filled circle behind today and behind the selected day, and a
 * scheme mark near the cell bottom. The constructor prepares the extra paints and blur filters,
 * and onPreviewHook derives the circle radius from the cell size. The library then calls the draw
 * hooks for each cell with the cell's top-left x and y. The text paints are shared by every cell,
 * so onDrawText sets their colours again for each one.
 */
package com.lorsavio.lib.common.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.lorsavio.lib.common.R;

/**
 * 月视图，显示农历与节气，圆形选中背景
 */
public class ChinaMonthView extends MonthView {

    /**
     * Paints owned by this class; the m-prefixed paints used below, such as mSelectedPaint and
     * mCurMonthTextPaint, come from the base class.
     */
    private Paint markTextPaint = new Paint();
    private Paint schemeTextPaint = new Paint();
    private Paint schemeDotPaint = new Paint();
    private Paint schemeLinePaint = new Paint();
    /**
     * Fills the circle behind today when today is not selected; this is separate from the base
     * class mSelectedPaint, which fills the selected day.
     */
    protected Paint selectedPaint = new Paint();
    private Paint todayTextPaint = new Paint();

    @SuppressWarnings("FieldCanBeLocal")
    private float bigRadius;
    @SuppressWarnings("FieldCanBeLocal")
    private int dotOffset;
    @SuppressWarnings("FieldCanBeLocal")
    private float dotRadius;
    /**
     * Radius in pixels shared by the today and selected circles; it stays zero until onPreviewHook
     * has run.
     */
    private int circleRadius;

    public ChinaMonthView(Context context) {
        super(context);
        markTextPaint.setTextSize(dpToPx(context, 8));
        markTextPaint.setColor(Color.WHITE);
        markTextPaint.setAntiAlias(true);
        markTextPaint.setFakeBoldText(true);

        schemeTextPaint.setColor(0xff489dff);
        schemeTextPaint.setAntiAlias(true);
        schemeTextPaint.setTextAlign(Paint.Align.CENTER);

        todayTextPaint.setAntiAlias(true);
        todayTextPaint.setStyle(Paint.Style.FILL);
        todayTextPaint.setTextAlign(Paint.Align.CENTER);
        todayTextPaint.setFakeBoldText(true);
        todayTextPaint.setColor(Color.WHITE);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(0xffeaeaea);

        schemeDotPaint.setAntiAlias(true);
        schemeDotPaint.setStyle(Paint.Style.FILL);
        schemeDotPaint.setTextAlign(Paint.Align.CENTER);
        schemeDotPaint.setColor(0xffff0000);

        schemeLinePaint.setAntiAlias(true);
        schemeLinePaint.setStyle(Paint.Style.FILL);
        schemeLinePaint.setTextAlign(Paint.Align.CENTER);
        // Stroke width only affects the SCHEME_LINE bar; 2.5 dp at density 3.0 becomes (int)(7.5 +
        // 0.5) = 8 px.
        schemeLinePaint.setStrokeWidth(dpToPx(context, 2.5f));
        schemeLinePaint.setColor(0xffff0000);


        bigRadius = dpToPx(getContext(), 7);
        // dotOffset sets two things: the mark row sits twice this value above the cell bottom, and
        // the two SCHEME_DOUBLECIRCLE dots sit this far either side of the centre.
        dotOffset = dpToPx(getContext(), 3);
        dotRadius = dpToPx(context, 2);


        Paint.FontMetrics metrics = todayTextPaint.getFontMetrics();
        float fontHeight = metrics.descent - metrics.bottom + (metrics.bottom - metrics.top) + dpToPx(getContext(), 1);

        // The view is drawn in a software layer so the BlurMaskFilter on each paint is applied;
        // SOLID keeps the shape opaque and adds a halo outside its edge, 1 px around the selected
        // circle.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        mSelectedPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.SOLID));
        setLayerType(View.LAYER_TYPE_SOFTWARE, todayTextPaint);
        todayTextPaint.setMaskFilter(new BlurMaskFilter(28.0f, BlurMaskFilter.Blur.SOLID));
    }

    @Override
    protected void onPreviewHook() {
        // Runs once the cell size is known; the solar-term paint takes the lunar text size.
        // Integer division runs before the multiply, e.g. a 100 x 80 cell gives 80 / 11 = 7, times
        // 4 = 28 px rather than 29.
        schemeTextPaint.setTextSize(mCurMonthLunarTextPaint.getTextSize());
        circleRadius = Math.min(mItemWidth, mItemHeight) / 11 * 4;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // The scheme string picks the mark: SCHEME_LINE draws a bar, SCHEME_DOUBLECIRCLE draws two
        // dots in resource colours, and any other value, null included, draws one dot in the day's
        // scheme colour.
        String mark = calendar.getScheme();
        if("SCHEME_LINE".equals(mark)){
        	schemeLinePaint.setColor(calendar.getSchemeColor());
        	// The bar is a quarter of the cell width, centred, e.g. width 96 at x = 0 runs from 36
        	// to 60, and sits 2 * dotOffset above the cell bottom.
        	int schemeHalfWidth = mItemWidth/8;
            float startX = x + mItemWidth / 2 - schemeHalfWidth;
            float startY = y + mItemHeight - dotOffset * 2;
            float endX = x + mItemWidth / 2 + schemeHalfWidth;
            float endY = startY;
            canvas.drawLine(startX, startY, endX, endY, schemeLinePaint);
        }else if("SCHEME_DOUBLECIRCLE".equals(mark)){
        	schemeDotPaint.setColor(getResources().getColor(R.color.text_blue));
        	// With a 2 dp radius and a 3 dp offset, the dot centres are 6 dp apart, which leaves a
        	// 2 dp gap between the dots.
        	canvas.drawCircle(x + mItemWidth / 2 - dotOffset, y + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        	schemeDotPaint.setColor(getResources().getColor(R.color.text_gray));
        	canvas.drawCircle(x + mItemWidth / 2 + dotOffset, y + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        }
        else{
        	schemeDotPaint.setColor(calendar.getSchemeColor());
        	canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Uses the base class paint that carries the 1 px blur, centred in the cell with the
        // radius from onPreviewHook.
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, circleRadius, this.mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {

        int cx = x + mItemWidth / 2;
        // Day text sits mItemHeight / 6 above mTextBaseLine and lunar text mItemHeight / 10 below
        // it, e.g. a 120 px cell puts them 20 px above and 12 px below.
        int top = y - mItemHeight / 6;

        // Today's circle is skipped when today is selected, so the selected cell shows only the
        // selection circle.
        if (calendar.isCurrentDay() && !isSelected) {
            drawCurrentDayBackground(canvas, x, y);
        }
        // These base class paints serve every cell, so each call sets all six colours in both
        // branches; without the else branch the weekend colour would stay on later weekday cells.
        if (calendar.isWeekend() && calendar.isCurrentMonth()) {
            mCurMonthTextPaint.setColor(0xff489dff);
            mCurMonthLunarTextPaint.setColor(0xff489dff);

            mSchemeTextPaint.setColor(0xff489dff);
            mSchemeLunarTextPaint.setColor(0xff489dff);

            this.mOtherMonthLunarTextPaint.setColor(0xff489dff);
            mOtherMonthTextPaint.setColor(0xff489dff);
        } else {
            mCurMonthTextPaint.setColor(0xff333333);
            mCurMonthLunarTextPaint.setColor(0xffcfcfcf);
            mSchemeTextPaint.setColor(0xff333333);
            mSchemeLunarTextPaint.setColor(0xffcfcfcf);

            mOtherMonthTextPaint.setColor(0xffe1e1e1);
            this.mOtherMonthLunarTextPaint.setColor(0xffe1e1e1);
        }

        // Cases are checked in order: selected, then scheme, then plain. Only the plain case uses
        // the current-day paints, so a selected or scheme-marked today is drawn like any other
        // selected or scheme day.
        if (isSelected) {
            drawCurrentDayContent(canvas, calendar, x, y);
        }
        else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
            // Any non-empty solar term switches the lunar line to schemeTextPaint, whether or not
            // the day is in the current month.
            canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine, !TextUtils.isEmpty(calendar.getSolarTerm()) ? schemeTextPaint : mSchemeLunarTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            // Today takes the current-day lunar paint first; current-month days with a solar term
            // get schemeTextPaint; days of other months always get the other-month lunar paint,
            // even on a solar term.
            canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine,
                    calendar.isCurrentDay() ? mCurDayLunarTextPaint : calendar.isCurrentMonth() ? !TextUtils.isEmpty(calendar.getSolarTerm()) ? schemeTextPaint : mCurMonthLunarTextPaint : this.mOtherMonthLunarTextPaint);
        }

    }

    protected int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 7 dp at
        // density 1.5 gives (int)(10.5 + 0.5) = 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    protected void drawCurrentDayBackground(Canvas canvas, int x, int y) {
        // Same centre and radius as onDrawSelected, but with this class's own paint, which has no
        // blur filter.
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, circleRadius, selectedPaint);
    }

    /**
     * Called from onDrawText for the selected cell. The day number is set to white on each call
     * because mSelectTextPaint is a base class paint, and the lunar text keeps the base class
     * selected lunar paint.
     */
    protected void drawCurrentDayContent(Canvas canvas, Calendar calendar, int x, int y) {

        int cx = x + mItemWidth / 2;
        int top = y - mItemHeight / 6;

        mSelectTextPaint.setColor(Color.WHITE);
        canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, mSelectTextPaint);
        canvas.drawText(calendar.getLunar(), cx, y + mItemHeight / 10 + mTextBaseLine, mSelectedLunarTextPaint);
    }

}
