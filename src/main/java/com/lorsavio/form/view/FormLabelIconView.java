/*
 * Shows a clickable tile with an icon and a text, styled from XML attributes when they are given
 * and from fixed defaults otherwise. Gravity "left" aligns the content to the start and indents
 * the icon; any other value centres it. Taps are debounced and passed to an optional listener.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.utils.DensityUtils;

/**
 * 图标控件
 */
public class FormLabelIconView extends LinearLayout {
    /**
     * Kept for the dp-to-px conversion in applyGravity, which can run after construction.
     */
    private Context context;
    private TextView content;
    private String labelGravity;
    private OnLabelClickListener listener;
    public interface  OnLabelClickListener{
        public void onClick();
    }

    private ImageView icon;
    public FormLabelIconView(Context context) {
        this(context,null);
    }

    private void initView(Context context, AttributeSet attrs){
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.form_labelicon_layout,this,true);
        icon = (ImageView) this.findViewById(R.id.panel_image);
        content = (TextView) this.findViewById(R.id.panel_content);
        int defaultPadding = DensityUtils.dpToPx(context, 8f);

        // Without attributes, as when built from code, only the default background, padding and
        // centre gravity are applied. Text colour and size keep the layout's values.
        if(attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes( attrs,R.styleable.FormLabelIconView);
            labelGravity = typedArray.getString(R.styleable.FormLabelIconView_labelGravity);
            if(TextUtils.isEmpty(labelGravity)){
                labelGravity = "center";
            }
            int padding = typedArray.getDimensionPixelSize(R.styleable.FormLabelIconView_labelpadding,defaultPadding);
            this.setPadding(padding,padding,padding,padding);
            int defaultId = typedArray.getResourceId(R.styleable.FormLabelIconView_labelBackground,0);
            if(defaultId != 0){
                this.setBackgroundResource(defaultId);
            }
            int textColor =  typedArray.getColor(R.styleable.FormLabelIconView_labeltextColor, Color.BLACK);
            content.setTextColor(textColor);
            // The size is read in pixels, and 0 means the attribute is absent, giving 11. Any
            // other size is converted back to sp because setTextSize(float) reads its argument as
            // sp.
            float textSize = typedArray.getDimensionPixelSize(R.styleable.FormLabelIconView_labeltextSize,0);
            if(textSize == 0)
                textSize = 11;
            else{
                textSize = DensityUtils.pxToSp(context,textSize);
            }
            content.setTextSize(textSize);
            String text = typedArray.getString(R.styleable.FormLabelIconView_labeltext);
            if(TextUtils.isEmpty(text)){
                content.setText("");
            }else{
                content.setText(text);
            }

            int iconId = typedArray.getResourceId(R.styleable.FormLabelIconView_labelicon, 0);
            // With no icon attribute the icon is hidden with GONE, so the text is centred on its
            // own.
            if(iconId != 0)
                icon.setImageResource(iconId);
            else
                icon.setVisibility(View.GONE);
            typedArray.recycle();
        }else{
            labelGravity = "center";
            this.setBackgroundResource(R.drawable.form_labelicon_bg);
            this.setPadding(defaultPadding,defaultPadding,defaultPadding,defaultPadding);
        }
        // Runs after inflation because it changes the icon's layout params.
        applyGravity();
        this.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View view) {
                if(listener != null){
                    listener.onClick();
                }
            }
        });
    }

    public FormLabelIconView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context,attrs);
    }

    public String  getContent(){
        // The returned text is trimmed, while setContent stores the text as given.
        return content.getText().toString().trim();
    }
    public void setContent(String str){
        content.setText(str);
    }

    public void setIcon(int resId){
        icon.setImageResource(resId);
    }
    public void setLabelGravity(String gravity){
        this.labelGravity = gravity;
        applyGravity();
    }

    private void applyGravity(){
        // Only the exact string "left" selects start gravity with a 10dp icon margin. Null or any
        // other value centres the content and resets the margin to 0.
        if("left".equals(labelGravity)){
            this.setGravity(Gravity.START);
            LayoutParams p = (LayoutParams) icon.getLayoutParams();
            p.leftMargin =  DensityUtils.dpToPx(context,10f);
            icon.setLayoutParams(p);
        }
        else{
            this.setGravity(Gravity.CENTER);
            LayoutParams p = (LayoutParams) icon.getLayoutParams();
            p.leftMargin =  0;
            icon.setLayoutParams(p);
        }
    }

    public void setListener(OnLabelClickListener l){
        this.listener = l;
    }
}
