/*
 * Builds a form row that pairs a quantity counter with a tappable amount. The counter methods pass
 * straight through to the embedded BJProductCountView. A tap on the amount, when allowed, opens a
 * numeric input dialog seeded with the current amount. On confirm, the dialog's value is
 * formatted, stored in content2 and shown with a "¥ " prefix. The raw double is then passed to
 * OnContent2ChangeListener.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.view.BJProductCountView;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

public class FormInputNumView extends LinearLayout {

    private TextView requiredView, labelView, content2View, dividerView;
    private BJProductCountView countView;

    /**
     * Amount text without the currency prefix; it is null until the first confirm, and only the
     * dialog sets it.
     */
    private String content2;
    /**
     * When false, taps on the amount are ignored; the counter is not affected.
     */
    private boolean content2Clickable = true;

    private OnContent2ChangeListener listener;

    public FormInputNumView(Context context) {
        this(context, null);
    }

    public FormInputNumView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.form_inputnum_layout, this, true);

        requiredView = findViewById(R.id.isRequired);
        labelView = this.findViewById(R.id.text_label);
        content2View = this.findViewById(R.id.text_label2);
        countView = this.findViewById(R.id.panel_count);
        dividerView = findViewById(R.id.item_divider);

        content2View.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!content2Clickable) {
                    return;
                }
                // The stored amount seeds the dialog, so reopening it starts from the last
                // confirmed value.
                final double curVal = NumberUtil.parseDouble(content2);
                CommonTools.showNumInputDialog(context, "金额", curVal, new CommonTools.OnNumInputListener() {
                    @Override
                    public void confirm(double val) {
                        // The local content2 shadows the field, which is why the next line assigns
                        // through FormInputNumView.this.
                        final String content2 = StringUtils.formatDecimal(val, 2);
                        FormInputNumView.this.content2 = content2;
                        // The "¥ " prefix exists only on screen; getContent2 returns the text
                        // without it.
                        content2View.setText("¥ " + content2);

                        if (listener != null) {
                            // The listener receives val as confirmed, not the formatted string
                            // kept in content2.
                            listener.onContent2Change(val);
                        }
                    }
                }, true);
            }
        });
    }


    /**
     * Returns the counter as a double, while setContent takes an int.
     */
    public double getContent() {
        return countView.getContent();
    }

    public String getContent2() {
        return content2;
    }

    public void setContent(final int content) {
        countView.setContent(content);
    }

    public void setContent2Clickable(boolean clickable) {
        this.content2Clickable = clickable;
    }

    public void setDividerMargin(final int margin) {
        // LayoutParams here is LinearLayout.LayoutParams, inherited as a nested type, so the
        // divider's parent must be a LinearLayout.
        LayoutParams layoutParams = (LayoutParams) dividerView.getLayoutParams();
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        dividerView.setLayoutParams(layoutParams);
    }

    public void setDividerViewVisible(final boolean visible) {
        if (visible) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }
    }

    public void setEditType(final int editType) {
        countView.setEditType(editType);
    }

    public void setLabel(final String label) {
        labelView.setText(label);
    }

    public void setMax(final int max) {
        countView.setMax(max);
    }

    public void setMin(final int min) {
        countView.setMin(min);
    }

    public void setMinCountClickListener(BJProductCountView.OnMinCountClickListener listener) {
        countView.setMinCountClickListener(listener);
    }

    public void setOnContent2ChangeListener(final OnContent2ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Passed to the counter unchanged; this class keeps no reference to it.
     */
    public void setOnCountChangeLinster(BJProductCountView.OnCountChangeListener listener) {
        countView.setOnCountChangeLinster(listener);
    }

    public interface OnContent2ChangeListener {

        void onContent2Change(double content2);
    }
}
