/*
 * A form row pairing a label with a CheckableImageView. Tapping anywhere on the row toggles the
 * check, unless readOnly is set, and the listener hears only these taps. setContent turns a string
 * into the check state through StringUtils.parseBoolean, so form rendering can drive it. The other
 * setters control the required mark, the dividers, the hint and the label text.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.utils.StringUtils;

public class FormCheckView extends LinearLayout implements ContentSetter {
    private TextView requiredMark;
    private TextView label;
    private TextView value;
    private TextView topDivider;
    private TextView divider;
    private CheckableImageView checkView;

    /**
     * Notified only from the row click handler, never from setChecked or setContent.
     */
    private OnCheckedChangeListener listener;

    /**
     * Blocks user taps only; setChecked and setContent still change the state.
     */
    private boolean readOnly;

    public FormCheckView(Context context) {
        this(context, null);
    }

    public FormCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.text_row_check, this, true);
        requiredMark = findViewById(R.id.isRequired);
        label = findViewById(R.id.text_label);
        value = findViewById(R.id.text_value);
        topDivider = findViewById(R.id.item_divider_top);
        divider = findViewById(R.id.item_divider);
        checkView = findViewById(R.id.checkview);
        // The listener sits on the whole LinearLayout, so a tap anywhere in the row toggles.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    return;
                }
                // The new state is applied before the listener runs, so isChecked() already equals
                // checked inside the callback.
                boolean checked = !isChecked();
                setChecked(checked);
                if (listener != null) {
                    listener.onCheckedChange(checked);
                }
            }
        });
    }

    public boolean isChecked() {
        return checkView.isChecked();
    }

    public TextView getLabelView() {
        return label;
    }

    public void setChecked(boolean checked) {
        checkView.setChecked(checked);
    }

    @Override
    public void setContent(String content) {
        // Changes the state without notifying the listener.
        boolean checked = StringUtils.parseBoolean(content);
        checkView.setChecked(checked);
    }

    public void setDividerMargin(int margin) {
        // The cast requires the divider's parent in text_row_check to be a LinearLayout.
        LinearLayout.LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        divider.setLayoutParams(params);
    }

    public void setDividerViewVisible(boolean visible) {
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    public void setHint(String hint) {
        value.setHint(hint);
    }

    public void setLabel(String labelString) {
        label.setText(labelString);
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space in the layout, whereas the dividers use GONE and
            // collapse.
            requiredMark.setVisibility(View.INVISIBLE);
        }
    }

    public void setTopDividerViewVisible(boolean visible) {
        if (visible) {
            topDivider.setVisibility(View.VISIBLE);
        } else {
            topDivider.setVisibility(View.GONE);
        }
    }

    public interface OnCheckedChangeListener
    {
        void onCheckedChange(boolean checked);
    }
}
