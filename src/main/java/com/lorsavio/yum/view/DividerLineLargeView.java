/*
 * Shows the large divider layout as a form row; its ValueView methods keep no state, so the
 * getters return null and the setters do nothing, letting it sit among value fields without
 * contributing data.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lorsavio.form.util.ValueView;
import com.lorsavio.yum.R;

/**
 * 分割线
 */
public class DividerLineLargeView extends LinearLayout implements ValueView {

    public DividerLineLargeView(Context context) {
        this(context, null);
    }

    public DividerLineLargeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    /**
     * 初始化布局文件
     */
    private void inflateLayout(Context context, AttributeSet attrs) {
        // Passing this with attachToRoot true makes the inflated views children of this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.form_divider_large_layout, this, true);
    }

    public String getContent() {
        return null;
    }

    @Override
    public void setContent(String content) {
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void setValue(Object o) {
    }

    @Override
    public void setReadOnly(boolean b) {
    }
}
