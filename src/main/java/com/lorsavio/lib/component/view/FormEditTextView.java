/*
 * A form row with a label, a required mark, an EditText and a divider. It implements
 * FormComponent, so a form can fill it from JSON by key and read back its submitKey. Text from
 * getContent and text passed to change listeners is trimmed. Preset methods reshape the row:
 * numeric modes shrink the label to its text, right-align the input and cap it at 8 characters;
 * password mode left-aligns and removes divider margins; read-only disables the field.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.common.FormComponent;

public class FormEditTextView extends LinearLayout implements FormComponent {
    private TextView requiredMark;
    private TextView label;
    private EditText contentView;
    private TextView divider;
    private TextView rightButton;

    /**
     * Returned to the form through getSubmitKey; only setSubmitKey changes it.
     */
    private String submitKey;

    public FormEditTextView(Context context) {
        this(context, null);
    }

    public FormEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.edit_text_row, this, true);
        requiredMark = findViewById(R.id.isRequired);
        label = findViewById(R.id.text_label);
        contentView = findViewById(R.id.text_value);
        divider = findViewById(R.id.item_divider);
        rightButton = findViewById(R.id.rightBtn);
        // Default hint, replaced by setLabel when it is given a non-empty label.
        contentView.setHint("\u8bf7\u8f93\u5165");
    }

    @Override
    public void setContentFromJson(JSONObject jsonObject, String key) {
        // A null jsonObject leaves the current text unchanged.
        if (jsonObject != null) {
            String value = jsonObject.getString(key);
            contentView.setText(value);
        }
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(getContent());
    }

    public void setDecimalInput() {
        LinearLayout.LayoutParams labelLayoutParams = (LayoutParams) label.getLayoutParams();
        // Weight 0 with WRAP_CONTENT makes the label only as wide as its text, leaving the rest of
        // the row to the input.
        labelLayoutParams.weight = 0f;
        labelLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        label.setLayoutParams(labelLayoutParams);

        contentView.setGravity(Gravity.END | Gravity.CENTER);
        contentView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Replaces any earlier filters, including a setMaxLength cap; for example, 12345.67 is the
        // longest two-decimal value that fits in 8 characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(8)};
        contentView.setFilters(filters);

        requiredMark.setVisibility(View.GONE);
    }

    public void setNumberInput() {
        LinearLayout.LayoutParams labelLayoutParams = (LayoutParams) label.getLayoutParams();
        labelLayoutParams.weight = 0f;
        labelLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        label.setLayoutParams(labelLayoutParams);

        contentView.setGravity(Gravity.END | Gravity.CENTER);
        contentView.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filters = {new InputFilter.LengthFilter(8)};
        contentView.setFilters(filters);

        requiredMark.setVisibility(View.GONE);
    }

    public void setPasswordInput() {
        contentView.setGravity(Gravity.START | Gravity.CENTER);
        requiredMark.setVisibility(View.GONE);
        // Sets the divider's left and right margins to 0.
        setDividerMargin(0);
        contentView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public String getContent() {
        // Trimmed, so input of only spaces counts as empty in isEmpty.
        return contentView.getText().toString().trim();
    }

    public EditText getContentView() {
        return contentView;
    }

    public TextView getLabelView() {
        return label;
    }

    @Override
    public String getSubmitKey() {
        return submitKey;
    }

    public void setRightAligned() {
        LinearLayout.LayoutParams labelLayoutParams = (LayoutParams) label.getLayoutParams();
        labelLayoutParams.weight = 0f;
        labelLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        label.setLayoutParams(labelLayoutParams);

        contentView.setGravity(Gravity.END | Gravity.CENTER);
        requiredMark.setVisibility(View.GONE);
    }

    public void setContent(String value) {
        // Null and empty both clear the field.
        if (TextUtils.isEmpty(value)) {
            contentView.setText("");
        } else {
            contentView.setText(value);
        }
    }

    public void setContentEnable(boolean enabled) {
        contentView.setEnabled(enabled);
    }

    public void setDividerMargin(int margin) {
        LayoutParams params = (LayoutParams) divider.getLayoutParams();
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
        contentView.setHint(hint);
    }

    public void setInputType(int type) {
        contentView.setInputType(type);
    }

    public void setLabel(String labelString) {
        label.setText(labelString);
        if (!TextUtils.isEmpty(labelString)) {
            // The hint becomes the default prefix followed by the label; an empty label leaves the
            // current hint unchanged.
            setHint("\u8bf7\u8f93\u5165" + labelString);
        }
    }

    public void setListableTextWatcher(TextWatcher watcher) {
        // The watcher is attached only while the field has focus and removed when it loses focus,
        // so text set while unfocused does not reach it. This replaces any earlier focus listener.
        contentView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    contentView.addTextChangedListener(watcher);
                } else {
                    contentView.removeTextChangedListener(watcher);
                }
            }
        });
    }

    public void setListener(final OnContentChangedListener listener) {
        if (listener != null) {
            // Each call adds another watcher without removing earlier ones; it also fires for text
            // set through setContent.
            contentView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    listener.afterContentChanged(s.toString().trim());
                }
            });
        }
    }

    public void setMaxLength(int maxLength) {
        // Replaces all input filters, including the 8-character one set by the numeric modes.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        contentView.setFilters(filters);
    }

    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            contentView.setEnabled(false);
            contentView.setFocusableInTouchMode(false);
            contentView.setFocusable(false);
            contentView.setClickable(false);
            // The hint is cleared so a read-only field with no value shows nothing; switching back
            // leaves it empty until setHint or setLabel is called.
            contentView.setHint("");
        } else {
            contentView.setEnabled(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);
            contentView.setClickable(true);
        }
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space in the layout, whereas the preset methods use GONE.
            requiredMark.setVisibility(View.INVISIBLE);
        }
    }

    public void setSubmitKey(String submitKey) {
        this.submitKey = submitKey;
    }

    public interface OnContentChangedListener
    {
        void afterContentChanged(String text);
    }
}
