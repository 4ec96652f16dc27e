/*
 * Custom day-cell renderer for the haibin CalendarView month grid. The base MonthView calls the
 * overridden hooks for every day cell, passing the cell's top-left x and y. onDrawScheme paints a
 * blurred rounded square behind days that carry a scheme. onDrawText recolors the library's shared
 * text paints for that cell, then draws the day number above the lunar or solar-term text. The
 * today background, the selected-day colors and the corner radius come from paints and a field
 * prepared once in the constructor.
 */
package com.lorsavio.lib.core.visitplan.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

public class VisitPlanChinaMonthView extends MonthView {
    private Paint textPaint = new Paint();
    private Paint solarTermPaint = new Paint();
    private Paint redTextPaint = new Paint();
    protected Paint selectedBackgroundPaint = new Paint();// 浅灰圆角矩形画笔
    private Paint shadowTextPaint = new Paint();// 阴影画笔
    /**
     * Corner radius in pixels for every rounded square this view draws, set to 5dp in the
     * constructor; the local variables named radius in the drawing methods shadow it and hold half
     * the cell side instead.
     */
    private int radius;

    public VisitPlanChinaMonthView(Context context) {
        super(context);

        textPaint.setTextSize(dpToPx(context, 8));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        // 农历画笔
        solarTermPaint.setColor(0xFF489DFF);
        solarTermPaint.setAntiAlias(true);
        solarTermPaint.setTextAlign(Paint.Align.CENTER);

        // 阴影画笔
        shadowTextPaint.setAntiAlias(true);
        shadowTextPaint.setStyle(Paint.Style.FILL);
        shadowTextPaint.setTextAlign(Paint.Align.CENTER);
        shadowTextPaint.setFakeBoldText(true);
        shadowTextPaint.setColor(Color.WHITE);

        //今天的背景
        selectedBackgroundPaint.setAntiAlias(true);
        selectedBackgroundPaint.setStyle(Paint.Style.FILL);
        selectedBackgroundPaint.setColor(0xffeaeaea);

        // 红色画笔
        redTextPaint.setAntiAlias(true);
        redTextPaint.setStyle(Paint.Style.FILL);
        redTextPaint.setTextAlign(Paint.Align.CENTER);
        redTextPaint.setColor(Color.RED);

        Paint.FontMetrics metrics = shadowTextPaint.getFontMetrics();
        // Mask filters such as BlurMaskFilter need a software layer to render, so both calls put
        // this view on a software layer; the second call replaces the layer paint with
        // shadowTextPaint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        mSelectedPaint.setMaskFilter(new BlurMaskFilter(
                1.0f, BlurMaskFilter.Blur.SOLID));

        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowTextPaint);
        shadowTextPaint.setMaskFilter(new BlurMaskFilter(
                28.0f, BlurMaskFilter.Blur.SOLID));
        radius = dpToPx(context, 5);
    }

    /**
     * Copies the current-month lunar text size so solar-term text is drawn at the same size as
     * ordinary lunar text.
     */
    @Override
    protected void onPreviewHook() {
        solarTermPaint.setTextSize(mCurMonthLunarTextPaint.getTextSize());
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // A 100 by 80 cell at x=0, y=0 gives center (50, 40) and half side 40, so the square spans
        // 10..90 across and 0..80 down and fills the shorter side.
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        int radius = Math.min(this.mItemWidth, this.mItemHeight) / 2;
        RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawRoundRect(rectF, this.radius, this.radius, mSelectedPaint);
    }

    /**
     * The text paints are shared by all cells, so every call resets their colors first:
     * current-month weekends take the accent color on all four paints, and every other cell
     * restores the defaults, or else a weekend's color would carry over to later days.
     */
    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final int cx = x + mItemWidth / 2;
        int halfHeight = mItemHeight / 2;
        // The day number sits a sixth of the cell height above the library baseline and the lunar
        // line a tenth below it; in a cell 60 high that is 10 pixels up and 6 pixels down.
        final int offsetY = y - mItemHeight / 6;
        //为今天画浅灰圆角矩形背景
        if (calendar.isCurrentDay() && !hasScheme){
            drawSelectedBackground(canvas, x, y);
        }
        if (calendar.isWeekend() && calendar.isCurrentMonth()) {
            mCurMonthTextPaint.setColor(0xFF489DFF);
            mCurMonthLunarTextPaint.setColor(0xFF489DFF);
            mOtherMonthLunarTextPaint.setColor(0xFF489DFF);
            mOtherMonthTextPaint.setColor(0xFF489DFF);
        } else {
            mCurMonthTextPaint.setColor(0xFF333333);
            mCurMonthLunarTextPaint.setColor(0xFFCFCFCF);
            mOtherMonthTextPaint.setColor(0xFFE1E1E1);
            mOtherMonthLunarTextPaint.setColor(0xFFE1E1E1);
        }
        mSchemeTextPaint.setColor(Color.WHITE);
        mSchemeLunarTextPaint.setColor(Color.WHITE);
        // Selected cells go through the two helpers and the select paints; unselected scheme cells
        // draw white text in the current month, and plain cells choose today's, current-month or
        // other-month paints, with the solar-term paint when a solar term exists.
        if (isSelected) {
            if (calendar.isCurrentDay()){
                drawCurrentDay(canvas,calendar,x,y,hasScheme);
            }else{
                drawOtherDay(canvas,calendar,x,y,hasScheme);
            }
        } else {
            if (hasScheme) {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + offsetY, calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
                canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10, !TextUtils.isEmpty(calendar.getSolarTerm()) ? solarTermPaint : mSchemeLunarTextPaint);
            } else {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + offsetY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
                canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10, calendar.isCurrentDay() ? mCurDayLunarTextPaint : calendar.isCurrentMonth() ? !TextUtils.isEmpty(calendar.getSolarTerm()) ? solarTermPaint : mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
            }
        }
    }
    /**
     * 转换dp到px
     */
    protected int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 5dp at density 1.5 gives
        // 7.5 + 0.5 = 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 绘制今天的浅灰圆角矩形背景
     */
    protected void drawSelectedBackground(Canvas canvas, int x, int y){
        // 圆心
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        // Half the shorter cell side, so this background is the same centered square as the scheme
        // shape, only painted with selectedBackgroundPaint.
        int radius = Math.min(this.mItemWidth, this.mItemHeight) / 2;
        RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawRoundRect(rectF,this.radius,this.radius,selectedBackgroundPaint);
    }

    /**
     * For a selected day that is not today: white text over a scheme square, the accent color on
     * weekends, and otherwise black day text with light lunar text.
     */
    protected void drawOtherDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme){
        int cx = x + mItemWidth/2;
        int offsetY = y - mItemHeight/6;
        if (hasScheme){
            mSelectTextPaint.setColor(Color.WHITE);
            mSelectedLunarTextPaint.setColor(Color.WHITE);
        }else{
            if(calendar.isWeekend()){
                mSelectTextPaint.setColor(0xFF489DFF);
                mSelectedLunarTextPaint.setColor(0xFF489DFF);
            }else{
                mSelectTextPaint.setColor(0xFF000000);
                mSelectedLunarTextPaint.setColor(0xFFdddddd);
            }
        }
        canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + offsetY,mSelectTextPaint);
        canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10,mSelectedLunarTextPaint);
    }

    /**
     * onDrawText passes hasScheme as the last argument, so today's text turns white over a scheme
     * square and takes the accent color over the plain background.
     */
    protected void drawCurrentDay(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected){
        int cx = x + mItemWidth/2;
        int offsetY = y - mItemHeight/6;
        int backgroundColor;
        if (isSelected){
            backgroundColor = Color.WHITE;
        }else {
            backgroundColor = 0xFF489DFF;
        }
        mSelectTextPaint.setColor(backgroundColor);
        mSelectedLunarTextPaint.setColor(backgroundColor);
        canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine + offsetY,mSelectTextPaint);
        canvas.drawText(calendar.getLunar(), cx, mTextBaseLine + y + mItemHeight / 10,mSelectedLunarTextPaint);
    }

    /**
     * Adds no shape of its own for the selected state; it only returns true to the base MonthView.
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        return true;
    }
}
