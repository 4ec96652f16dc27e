/*
 * A form row with a label, a required-star marker, a content text, a divider and a text button on
 * the right. It inflates its children once in init and keeps direct references, so every setter
 * writes straight to those child views. Clicking the button goes through a debounced listener to
 * the registered OnBtnClickListner, which gets this row and the construction context.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;

import java.io.Serializable;

/**
 * 两侧都是文本，右侧为文本按钮的视图
 */
public class FormTextBtnView extends LinearLayout {

    /**
     * Kept from construction so the button callback can pass it to OnBtnClickListner.onBtnClick.
     */
    private Context context;

    /**
     * 必填星号标识
     */
    private TextView requiredView;

    /**
     * Label控件
     */
    private TextView labelView;

    /**
     * 内容显示控件
     */
    private TextView contentView;

    /**
     * 按钮控件
     */
    private TextView btnView;

    /**
     * 下划线
     */
    private TextView dividerView;

    /**
     * 按钮点击相应接口
     */
    public interface OnBtnClickListner extends Serializable {
        /**
         * Called from the debounced wrapper, so quick repeated taps on the button do not each
         * reach this method.
         */
        void onBtnClick(Context context, FormTextBtnView view);
    }

    public FormTextBtnView(Context c) {
        this(c, null);
    }

    public FormTextBtnView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c, attrs);
    }

    private void init(Context c, AttributeSet attrs) {
        context = c;

        // Inflating with attachToRoot true adds the layout's children under this LinearLayout,
        // which is why the findViewById calls below can find them; the layout must define every id
        // looked up here.
        LayoutInflater.from(c).inflate(R.layout.text_row_btn, this, true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        contentView = (TextView) findViewById(R.id.text_value);
        btnView = (TextView) findViewById(R.id.item_btn);
        dividerView = (TextView)findViewById(R.id.item_divider);
    }

    public String getContent() {
        // Trimmed, so content made only of spaces reads as "".
        return contentView.getText().toString().trim();
    }

    public TextView getContentView() {
        return contentView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public void setBtnClickListener(OnBtnClickListner listener) {
        if (listener != null) {
            // A non-null listener is wrapped in a DebouncedClickListener; passing null below
            // detaches any earlier wrapper.
            btnView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    listener.onBtnClick(context, FormTextBtnView.this);
                }
            });
        } else {
            btnView.setOnClickListener(null);
        }
    }

    public void setBtnContent(String content) {
        btnView.setText(content);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setDividerMargin(int margin) {
        // The cast requires the divider's parent in the inflated layout to be a LinearLayout; the
        // same margin goes on both sides.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)dividerView.getLayoutParams();
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        dividerView.setLayoutParams(lp);
    }

    /**
     * 是否显示分隔线
     */
    public void setDividerViewVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            // GONE frees the divider's space in the layout, unlike INVISIBLE.
            dividerView.setVisibility(GONE);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the star's space, so the label does not shift when
            // required is switched off.
            requiredView.setVisibility(INVISIBLE);
        }

    }
}
