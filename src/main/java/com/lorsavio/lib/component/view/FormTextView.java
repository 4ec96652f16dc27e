/*
 * A read-only form row that shows a label, a required-star marker, a primary and a secondary
 * content text and a divider. It inflates a fixed layout once and keeps references to its
 * children, so the setters write straight to those views. As a ContentSetter it can be filled from
 * a JSON object by key, and as a FormComponent it exposes the key set through setSubmitKey.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.common.FormComponent;
import com.lorsavio.lib.component.common.ViewStyleUtil;
import com.lorsavio.lib.component.render.ContentSetter;

/**
 * Implements both the JSON-driven content contract and the submit-key contract of the form
 * framework.
 */
public class FormTextView extends LinearLayout implements ContentSetter, FormComponent {

    /**
     * 提交（保存）时的Key
     */
    private String submitKey;

    /**
     * 选中时容器
     */
    private LinearLayout selectView;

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
     * 第二内容显示控件
     */
    private TextView content2View;

    /**
     * 下划线
     */
    private TextView dividerView;

    public FormTextView(Context c) {
        this(c, null);
    }

    public FormTextView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c, attrs);
    }

    private void init(Context c, AttributeSet attrs) {

        // attachToRoot true places the layout's children inside this view; each id below must
        // exist in that layout.
        LayoutInflater.from(c).inflate(R.layout.text_row_wrap, this, true);
        selectView = (LinearLayout) findViewById(R.id.select);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        contentView = (TextView) findViewById(R.id.text_value);
        content2View = (TextView) findViewById(R.id.text_value2);
        dividerView = (TextView)findViewById(R.id.item_divider);
    }

    /**
     * 设置Label和Content的内边距
     */
    public void setLabelContentPadding(int left, int top, int right, int bottom) {
        // Padding for the label and content is applied by ViewStyleUtil, not by this class.
        ViewStyleUtil.applyTextStyle(labelView, contentView, left, top, right, bottom);
    }

    @Override
    public void setContentFromJson(JSONObject data, String submitKey) {
        // A null object leaves the current content unchanged; the submitKey parameter only selects
        // the JSON field and does not set the submitKey field.
        if(data!=null) {
            String content=data.getString(submitKey);
            // A missing or empty value is shown as a single space, and getContent trims it back to
            // "".
            setContent(TextUtils.isEmpty(content) ? " " : content);
        }
    }

    public void setSelectPadding(int top , int bottom){

        // Left and right padding are always kept; a negative top or bottom keeps the current
        // value, e.g. with current padding 10/10, setSelectPadding(-1, 20) gives top 10 and bottom
        // 20.
        int left = selectView.getPaddingLeft();
        int right = selectView.getPaddingRight();
        if (top < 0){
            top = selectView.getPaddingTop();
        }
        if(bottom < 0){
            bottom = selectView.getPaddingBottom();
        }
        selectView.setPadding(left, top, right, bottom);
    }

    /**
     * The shown text is trimmed, so the placeholder space written by setContentFromJson reads as "".
     */
    public String getContent() {
        return contentView.getText().toString().trim();
    }

    public TextView getContentView() {
        return contentView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    @Override
    public String getSubmitKey() {
        // Null until setSubmitKey is called.
        return submitKey;
    }

    @Override
    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setContent2(String content) {
        content2View.setText(content);
    }

    /**
     * 设置显示对齐, 使用Gravity中的常量
     */
    public void setContentGravity(int gravity) {
        // Only the primary content view is aligned; the secondary one keeps its layout gravity.
        contentView.setGravity(gravity);
    }

    public void setContentTextColor(int color) {
        contentView.setTextColor(color);
    }

    public void setContentTextSize(float size) {
        // The size is read as dip, not sp, so it does not follow the system font scale.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setDividerMargin(int margin) {
        // The cast needs the divider's parent to be a LinearLayout; both horizontal margins get
        // the same value.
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
            // GONE removes the divider's space as well.
            dividerView.setVisibility(GONE);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    /**
     * 设置Label可见与不可见
     */
    public void setLabelViewVisible(boolean visible) {
        if (visible) {
            labelView.setVisibility(VISIBLE);
        } else {
            // GONE removes the label's space, so the content can take its width.
            labelView.setVisibility(GONE);
        }
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the star's space so the label stays in place.
            requiredView.setVisibility(INVISIBLE);
        }
    }

    public void setSubmitKey(String submitKey) {
        this.submitKey = submitKey;
    }

    public void setReadOnly(boolean isReadOnly) {
    }
}
