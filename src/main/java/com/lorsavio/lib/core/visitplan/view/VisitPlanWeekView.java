/*
 * Lays out a vertical block with a label above one row of seven equal-width day cells, each of
 * them an oval-backed TextView. Each cell's click handler captures its own 1-based day number and
 * passes it to whichever listener is set at tap time, so the listener can be set or replaced after
 * construction. setSelectedData rebuilds the marks on all seven cells from the given entries, and
 * clearSelectedData is that same call with null. Marking changes only the drawing; the view keeps
 * no record of which days are marked.
 */
package com.lorsavio.lib.core.visitplan.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.lib.core.visitplan.bean.VisitPlanDayDetailInfo;
import com.lorsavio.utils.DensityUtils;

import java.util.List;

/**
 * One week of a fixed visit plan: a label and the seven days, Monday to Sunday. Days that hold a
 * plan are marked; a tap on a day reports its number (1 = Monday ... 7 = Sunday).
 */
public class VisitPlanWeekView extends LinearLayout {

    /**
     * Seven names, one for each dayViews slot; initView reads index i to label day i + 1.
     */
    private static final String[] DAY_NAMES = {"一", "二", "三", "四", "五", "六", "日"};
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_MARK = 0xFF157EFB;

    private TextView labelView;
    /**
     * Filled in order by initView; setSelectedData reaches a cell by its day number minus one.
     */
    private TextView[] dayViews = new TextView[7];
    private OnSelectedDayListener listener;

    public interface OnSelectedDayListener {
        /**
         * @param day 1 = Monday ... 7 = Sunday
         */
        void onSelected(int day);
    }

    public VisitPlanWeekView(Context context) {
        super(context);
        initView(context);
    }

    public VisitPlanWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        int padding = DensityUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(COLOR_TEXT);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout daysRow = new LinearLayout(context);
        daysRow.setOrientation(HORIZONTAL);
        int size = DensityUtils.dpToPx(context, 36);
        int margin = DensityUtils.dpToPx(context, 2);
        for (int i = 0; i < 7; i++) {
            // Copied into a final local so that each anonymous handler keeps its own day number
            // rather than the loop variable.
            final int day = i + 1;
            TextView dayView = new TextView(context);
            dayView.setText(DAY_NAMES[i]);
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap does nothing.
                    if (listener != null) {
                        listener.onSelected(day);
                    }
                }
            });
            // Height is fixed at 36 dp, and width 0 with weight 1 splits the row evenly across the
            // seven cells.
            LayoutParams params = new LayoutParams(0, size, 1);
            params.setMargins(margin, margin, margin, margin);
            daysRow.addView(dayView, params);
            dayViews[i] = dayView;
            // Every cell starts unmarked, drawn as an outlined oval.
            setDayMarked(dayView, false);
        }
        addView(daysRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setOnSelectedDayListener(OnSelectedDayListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the days the entries fall on (by day number) and unmarks the others; null unmarks all.
     */
    public void setSelectedData(List<VisitPlanDayDetailInfo> data) {
        boolean[] marked = new boolean[7];
        if (data != null) {
            for (VisitPlanDayDetailInfo item : data) {
                int day = item.getDayNum();
                // Numbers outside 1-7 are skipped, so a dayNum left at 0 marks nothing; duplicate
                // days simply set the same slot again.
                if (day >= 1 && day <= 7) {
                    marked[day - 1] = true;
                }
            }
        }
        // All seven cells are redrawn, so a day marked by an earlier call becomes unmarked unless
        // it appears again in this data.
        for (int i = 0; i < 7; i++) {
            setDayMarked(dayViews[i], marked[i]);
        }
    }

    public void clearSelectedData() {
        setSelectedData(null);
    }

    private void setDayMarked(TextView dayView, boolean marked) {
        // Each call creates its own drawable, so no two cells share a background object.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        if (marked) {
            bg.setColor(COLOR_MARK);
            dayView.setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.TRANSPARENT);
            // An unmarked day is a transparent oval with a 1 dp outline in the mark colour and
            // dark text; a marked day is filled with that colour and has white text.
            bg.setStroke(DensityUtils.dpToPx(getContext(), 1), COLOR_MARK);
            dayView.setTextColor(COLOR_TEXT);
        }
        dayView.setBackground(bg);
    }
}
