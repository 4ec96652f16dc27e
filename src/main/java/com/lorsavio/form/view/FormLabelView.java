/*
 * Shows a form row with only a label and a required marker. Its ValueView methods hold no form
 * value: getValue returns null, setReadOnly does nothing, and setValue writes a string into the
 * label.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;

/**
 * 标签视图
 */
public class FormLabelView extends LinearLayout implements ValueView {
    private TextView requiredView;
    private LinearLayout layout;
    private TextView labelView;
    public FormLabelView(Context context) {
        this(context,null);
    }

    private void initView(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.form_label_layout,this,true);
        layout = (LinearLayout) this.findViewById(R.id.layout);
        requiredView = (TextView) this.findViewById(R.id.isRequired);
        labelView = (TextView) this.findViewById(R.id.text_label);
    }

    public FormLabelView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context,attrs);
    }

    public String  getContent(){
        // The label is trimmed here, and setContent and setLabel both write to this same TextView.
        return labelView.getText().toString().trim();
    }
    @Override
    public void setContent(String str){
        labelView.setText(str);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setLabelViewVisible(boolean visible){
        if(visible) {
            this.labelView.setVisibility(View.VISIBLE);
        }else{
            // GONE removes the label's space from the row.
            this.labelView.setVisibility(View.GONE);
        }
    }

    public void setRequired(boolean required) {
        if(required){
            requiredView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the marker's space so labels line up.
            requiredView.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public void setReadOnly(boolean readOnly) {

    }

    @Override
    public Object getValue() {
        // Always null, so this row contributes no value to the form.
        return null;
    }

    @Override
    public void setValue(Object obj) {
        // A null value leaves the label as it is. Any other value must be a String for the cast to
        // succeed.
        if(null != obj){
            setContent((String)obj);
        }
    }
}
