/*
 * Shows a labelled single-line text field whose text is the value. setValue and setContent write
 * the text, getContent reads it back trimmed, and getValue returns null, so callers read the
 * result through getContent.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;

public class FormSimpleSelectView extends LinearLayout implements ValueView {
    private TextView requiredView;
    private TextView labelView;
    private TextView contentView;

    public FormSimpleSelectView(Context context) {
        this(context,null);
    }

    public FormSimpleSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.form_select_layout,this,true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        contentView = (TextView) findViewById(R.id.text_value);

    }

    public String getContent() {
        // Leading and trailing spaces are dropped, so " A " reads back as "A".
        return contentView.getText().toString().trim();
    }

    /**
     * Exposes the inner text view so callers can work on it directly.
     */
    public TextView getContentView(){
        return contentView;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void setContent(String s) {
        // Null and empty both clear the text, so the hint becomes visible.
        if(TextUtils.isEmpty(s)){
            contentView.setText("");
        }else{
            contentView.setText(s);
        }
    }

    public void setHint(String hint){
        // A null or empty hint is ignored and the current hint is kept.
        if(!TextUtils.isEmpty(hint)){
            contentView.setHint(hint);
        }
    }

    public void setLabel(String s) {
        labelView.setText(s);
    }
    public void setRequired(boolean b) {
        if(b){
            requiredView.setVisibility(VISIBLE);
        }else{
            requiredView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setReadOnly(boolean b) {

    }

    @Override
    public void setValue(Object value) {
        // Non-string values are ignored and leave the text unchanged.
        if(value instanceof String){
            setContent((String)value);
        }
    }
}
