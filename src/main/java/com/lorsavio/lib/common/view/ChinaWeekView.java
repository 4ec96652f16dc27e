/*
 * Draws one day cell of a single-row week strip for the haibin CalendarView library, in the same
 * style as the month grid: day number over lunar or solar-term text, a circle behind today and the
 * selected day, and a scheme mark near the bottom. The strip has one row, so hooks receive only
 * the cell's x and all vertical positions start at 0. The constructor sets up paints and blur
 * filters, and onPreviewHook derives the circle radius from the cell size. onDrawText resets the
 * shared paint colours for each cell.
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
import com.haibin.calendarview.WeekView;
import com.lorsavio.lib.common.R;

/**
 * 周视图，显示农历与节气，圆形选中背景
 */
public class ChinaWeekView extends WeekView {
	private Paint markTextPaint = new Paint();
	private Paint schemeTextPaint = new Paint();
	private Paint schemeDotPaint = new Paint();
	private Paint schemeLinePaint = new Paint();
	/**
	 * Fills today's circle when today is not selected; the selected circle uses the base class
	 * mSelectedPaint instead.
	 */
	private Paint selectedPaint = new Paint();
	private Paint todayTextPaint = new Paint();

	@SuppressWarnings("FieldCanBeLocal")
	private float bigRadius;
	@SuppressWarnings("FieldCanBeLocal")
	private int dotOffset;
	@SuppressWarnings("FieldCanBeLocal")
	private float dotRadius;
	/**
	 * Shared by the today and selected circles; set in onPreviewHook from the cell size and zero
	 * before that.
	 */
	private int circleRadius;

	private static int dpToPx(Context context, float dp) {
		// Rounds positive input to the nearest whole pixel, e.g. 2.5 dp at density 3.0 is
		// (int)(7.5 + 0.5) = 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public ChinaWeekView(Context context) {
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

		schemeDotPaint.setAntiAlias(true);
		schemeDotPaint.setStyle(Paint.Style.FILL);
		schemeDotPaint.setTextAlign(Paint.Align.CENTER);
		schemeDotPaint.setColor(0xffff0000);

		schemeLinePaint.setAntiAlias(true);
		schemeLinePaint.setStyle(Paint.Style.FILL);
		schemeLinePaint.setTextAlign(Paint.Align.CENTER);
		schemeLinePaint.setStrokeWidth(dpToPx(context, 2.5f));
		schemeLinePaint.setColor(0xffff0000);

		selectedPaint.setAntiAlias(true);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(0xffeaeaea);

		bigRadius = dpToPx(getContext(), 7);
		dotOffset = dpToPx(getContext(), 3);
		dotRadius = dpToPx(context, 2);
		

		Paint.FontMetrics metrics = todayTextPaint.getFontMetrics();
		float fontHeight = metrics.descent - metrics.bottom + (metrics.bottom - metrics.top) + dpToPx(getContext(), 1);
		
		// Drawing in a software layer lets the BlurMaskFilter on each paint apply; SOLID keeps the
		// shape opaque and adds an outer halo, 1 px on the selected circle.
		setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        mSelectedPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.SOLID));
        setLayerType(View.LAYER_TYPE_SOFTWARE, todayTextPaint);
        todayTextPaint.setMaskFilter(new BlurMaskFilter(28.0f, BlurMaskFilter.Blur.SOLID));
	}

	@Override
	protected void onPreviewHook() {
		schemeTextPaint.setTextSize(mCurMonthLunarTextPaint.getTextSize());
		// Integer division runs before the multiply, e.g. a 120 x 90 cell gives 90 / 11 = 8, times
		// 4 = 32 px.
		circleRadius = Math.min(mItemWidth, mItemHeight) / 11 * 4;
	}

	@Override
	protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
		// SCHEME_LINE draws a bar a quarter of the cell wide, SCHEME_DOUBLECIRCLE draws two dots
		// in resource colours, and any other scheme, null included, draws one dot in the day's
		// scheme colour. Every mark sits 2 * dotOffset above the strip bottom.
		String mark = calendar.getScheme();
        if("SCHEME_LINE".equals(mark)){
        	schemeLinePaint.setColor(calendar.getSchemeColor());
        	int schemeHalfWidth = mItemWidth/8;
            float startX = x + mItemWidth / 2 - schemeHalfWidth;
            float startY = 0 + mItemHeight - dotOffset * 2;
            float endX = x + mItemWidth / 2 + schemeHalfWidth;
            float endY = startY;
            canvas.drawLine(startX, startY, endX, endY, schemeLinePaint);
        }else if("SCHEME_DOUBLECIRCLE".equals(mark)){
        	schemeDotPaint.setColor(getResources().getColor(R.color.text_blue));
        	// The dots sit dotOffset either side of the cell centre, so a 3 dp offset with a 2 dp
        	// radius leaves a 2 dp gap between them.
        	canvas.drawCircle(x + mItemWidth / 2 - dotOffset, 0 + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        	schemeDotPaint.setColor(getResources().getColor(R.color.text_gray));
        	canvas.drawCircle(x + mItemWidth / 2 + dotOffset, 0 + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        }
        else{
        	schemeDotPaint.setColor(calendar.getSchemeColor());
        	canvas.drawCircle(x + mItemWidth / 2, 0 + mItemHeight - dotOffset * 2, dotRadius, schemeDotPaint);
        }
	}

	@Override
	protected boolean onDrawSelected(Canvas canvas, Calendar calendar,
			int x, boolean hasScheme) {
		// Centred horizontally in the cell and vertically at half the strip height.
		canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, circleRadius, this.mSelectedPaint);
		return true;
	}

	@Override
	protected void onDrawText(Canvas canvas, Calendar calendar, int x,
			boolean hasScheme, boolean isSelected) {

		int cx = x + mItemWidth / 2;
		// top is negative, so the day number sits mItemHeight / 6 above mTextBaseLine and the
		// lunar text mItemHeight / 10 below it; an 84 px strip gives 14 px above and 8 px below.
		int top = -mItemHeight / 6;
		int cy = mItemHeight / 2;

		// Skipped when today is selected, so only the selection circle shows.
		if (calendar.isCurrentDay() && !isSelected) {
			canvas.drawCircle(cx, cy, circleRadius, selectedPaint);
		}

		// Colours are set in both branches on every call because these base class paints serve all
		// cells. Only current-month weekends get the weekend colour; every other day is reset to
		// the regular colours.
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

		// Selected cells use the base class selected paints, with the day number set to white on
		// each call; today's paints apply only in the plain branch.
		if (isSelected) {
			mSelectTextPaint.setColor(Color.WHITE);
			canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, mSelectTextPaint);
			canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine, mSelectedLunarTextPaint);
		} else if (hasScheme) {
			canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);

			// A non-empty solar term gives the lunar line schemeTextPaint, regardless of month.
			canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine, !TextUtils.isEmpty(calendar.getSolarTerm()) ? schemeTextPaint : mSchemeLunarTextPaint);
		} else {
			canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
			// Unlike the month view, the solar-term test comes before the month test, so an
			// other-month day with a solar term also gets schemeTextPaint.
			canvas.drawText(calendar.getLunar(), cx, mItemHeight / 10 + mTextBaseLine,
					calendar.isCurrentDay() ? mCurDayLunarTextPaint : !TextUtils.isEmpty(calendar.getSolarTerm()) ? schemeTextPaint : calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : this.mOtherMonthLunarTextPaint);
		}
	}
}
