/*
 * Builds a horizontal row in code: a weighted name label that takes the free width, and a
 * wrap-content state label on the right. Two independent inputs drive the look: setState stores
 * active and configured and redraws the state text, while setchecked stores checked and redraws
 * the background and the name colour. Both refresh methods run once at construction, so a new row
 * shows 未配置 on white before any setter is called.
 */
package com.lorsavio.lib.core.visitplan.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.utils.DensityUtils;

/**
 * One plan style row of the visit-plan screen: the style's name and its state (执行中 when
 * active, 已配置 when set up, else 未配置). The checked row, the style being shown, is drawn
 * highlighted.
 */
public class VisitPlanBtnView extends LinearLayout {

    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_GRAY = 0xFF999999;
    private static final int COLOR_BLUE = 0xFF1E88E5;
    private static final int COLOR_GREEN = 0xFF43A047;
    private static final int COLOR_CHECKED_BG = 0xFFE3F2FD;

    private TextView contentView;
    private TextView stateView;
    private boolean checked;
    private boolean active;
    private boolean configured;

    public VisitPlanBtnView(Context context) {
        super(context);
        initView(context);
    }

    public VisitPlanBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Twelve dp converted to pixels for the screen density, then used on all four sides.
        int padding = DensityUtils.dpToPx(context, 12);
        setPadding(padding, padding, padding, padding);
        // Lets the whole row receive clicks, not just the labels.
        setClickable(true);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contentView.setTextColor(COLOR_TEXT);
        // Width 0 with weight 1 lets the name take whatever width the state label leaves.
        addView(contentView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        stateView = new TextView(context);
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(stateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        refreshState();
        refreshChecked();
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * @param active     the style is the one being executed
     * @param configured a plan of this style has been set up
     */
    public void setState(boolean active, boolean configured) {
        this.active = active;
        this.configured = configured;
        refreshState();
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Touches neither active nor configured; checked only changes colours, so a row can be checked
     * and show 执行中 at the same time.
     */
    public void setchecked(boolean checked) {
        this.checked = checked;
        refreshChecked();
    }

    public boolean isChecked() {
        return checked;
    }

    private void refreshState() {
        // Active takes priority over configured: setState(true, false) still shows 执行中 in green.
        if (active) {
            stateView.setText("执行中");
            stateView.setTextColor(COLOR_GREEN);
        } else if (configured) {
            stateView.setText("已配置");
            stateView.setTextColor(COLOR_BLUE);
        } else {
            stateView.setText("未配置");
            stateView.setTextColor(COLOR_GRAY);
        }
    }

    private void refreshChecked() {
        // Checked swaps the white background for light blue and turns the name blue; stateView
        // keeps the colour that refreshState gave it.
        setBackgroundColor(checked ? COLOR_CHECKED_BG : Color.WHITE);
        contentView.setTextColor(checked ? COLOR_BLUE : COLOR_TEXT);
    }
}
