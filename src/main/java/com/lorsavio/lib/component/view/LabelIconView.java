/*
 * A clickable tile that shows an icon next to a label. init inflates the two children, then takes
 * text, colour, size, icon, padding, background and gravity from XML attributes when given, or
 * falls back to a default background, 8dp padding and centred gravity. applyGravity sets the
 * tile's gravity and the icon's left margin from labelGravity and runs again whenever
 * setLabelGravity is called. Clicks anywhere on the tile are debounced and passed to the
 * OnLabelClickListener if one is set.
 */
package com.lorsavio.lib.component.view;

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
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.utils.DensityUtils;

/**
 * 图标+标签显示控件
 */
public class LabelIconView extends LinearLayout implements ContentSetter {
    /**
     * Kept for the dp-to-px conversion in applyGravity.
     */
    private Context context;

    /**
     * 图标控件
     */
    private ImageView iconView;

    /**
     * 文本控件
     */
    private TextView labelView;

    /**
     * 文字与图标的位置
     */
    private String labelGravity;

    /**
     * Takes no arguments; the caller has to know which tile it registered on.
     */
    public interface OnLabelClickListener {
        void onClick();
    }
    private OnLabelClickListener clickListener;

    public LabelIconView(Context context) {
        this(context, null);
    }

    public LabelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Horizontal orientation puts the icon and label side by side, which applyGravity then
        // aligns.
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.labelicon_layout, this, true);
        iconView = (ImageView) findViewById(R.id.panel_image);
        labelView = (TextView) findViewById(R.id.panel_content);

        // 属性
        int paddingDp = DensityUtils.dpToPx(context, 8);
        if (attrs != null) {
            // The TypedArray must be recycled, which happens at the end of this branch.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabelIconView);

            // 图标文字的相对位置
            labelGravity = ta.getString(R.styleable.LabelIconView_labelGravity);
            // A missing or empty labelGravity becomes "center".
            if (TextUtils.isEmpty(labelGravity)) {
                labelGravity = "center";
            }

            // 内边距
            int padding = ta.getDimensionPixelSize(R.styleable.LabelIconView_labelpadding, paddingDp);
            setPadding(padding, padding, padding, padding);

            // A resource id of 0 means no background attribute, so the view's background is left
            // alone.
            int resId = ta.getResourceId(R.styleable.LabelIconView_labelBackground, 0);
            if (resId != 0) {
                setBackgroundResource(resId);
            }

            int textColor = ta.getColor(R.styleable.LabelIconView_labeltextColor, Color.BLACK);
            labelView.setTextColor(textColor);

            // 文字尺寸
            int textSize = ta.getDimensionPixelSize(R.styleable.LabelIconView_labeltextSize, 0);
            float textSizeDp = 11;
            if(textSize != 0){
                textSizeDp = DensityUtils.pxToSp(context, textSize);
            }

            labelView.setTextSize(textSizeDp);

            // 文字
            String labeltext = ta.getString(R.styleable.LabelIconView_labeltext);
            if(TextUtils.isEmpty(labeltext)){
                labelView.setText("");
            }else{
                labelView.setText(labeltext);
            }

            // 图标
            int icon = ta.getResourceId(R.styleable.LabelIconView_labelicon, 0);
            if (icon != 0) {
                iconView.setImageResource(icon);
            } else {
                // Without an icon attribute the icon is hidden; setIcon makes it visible again.
                iconView.setVisibility(GONE);
            }

            ta.recycle();
        } else {
            // Without attributes the icon and label keep the layout's own values and the default
            // text colour and size.
            labelGravity = "center";
            setBackgroundResource(R.drawable.common_labelicon_bg);
            setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        }

        // Runs after both branches, so the margin and gravity match labelGravity from either path.
        applyGravity();

        // 按钮事件
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }
        });
    }

    /**
     * 图标与文字的相对位置
     */
    private void applyGravity() {
        // Only the exact lower-case "left" aligns left with a 10dp icon margin; any other value,
        // null included, centres and resets the margin to 0.
        if ("left".equals(labelGravity)) {
            setGravity(Gravity.LEFT | Gravity.START);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            lp.leftMargin = DensityUtils.dpToPx(context, 10);
            iconView.setLayoutParams(lp);
        } else {
            setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            lp.leftMargin = 0;
            iconView.setLayoutParams(lp);
        }
    }

    public String getContent() {
        // Trimmed, so spaces around the label are dropped.
        return labelView.getText().toString().trim();
    }

    @Override
    public void setContent(String content) {
        labelView.setText(content);
    }

    /**
     * 设置图标
     */
    public void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(VISIBLE);
    }

    /**
     * 设置图标标签相对显示位置
     * 对应的取值为 左left,居中center
     */
    public void setLabelGravity(String gravity) {
        this.labelGravity = gravity;
        applyGravity();
    }

    /**
     * 设置点击事件
     */
    public void setListener(OnLabelClickListener listener) {
        clickListener = listener;
    }
}
