/*
 * Builds a tap-to-refresh row with a label, a content text and an icon that spins while a refresh
 * is pending. A tap calls startRefresh, which sets the refreshing flag and starts the rotation.
 * The listener is called only when that call actually started a refresh, so taps during a pending
 * refresh are ignored. setContent is the completion signal: it clears the flag, stops the icon and
 * shows the result. Until a caller invokes setContent, the row stays in the refreshing state.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.util.AnimationFactory;
import com.lorsavio.utils.DensityUtils;

public class FormRefreshView extends LinearLayout {

    private TextView labelView;
    private TextView contentView;
    private ImageView iconView;

    private OnLabelClickListener listener;

    /**
     * True from a successful startRefresh until the next setContent.
     */
    private boolean refreshing;
    private RotateAnimation rotateAnimation;

    public FormRefreshView(Context context) {
        this(context, null);
    }

    public FormRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(final Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.form_refreshview_layout, this, true);

        labelView = (TextView) findViewById(R.id.refreshLabelView);
        contentView = (TextView) findViewById(R.id.refreshContentView);
        iconView = findViewById(R.id.refreshIcon);

        // Padding scales from the value returned for 1f. Example: if unit is 2, padding is 40 left
        // and right and 30 top and bottom.
        final int unit = DensityUtils.dpToPx(context, 1f);
        final int padding = 20 * unit;
        final int padding_tb = 15 * unit;
        setPadding(padding, padding_tb, padding, padding_tb);
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // startRefresh runs first; because of the short-circuit, the listener is called
                // only when it returns true.
                if (startRefresh() && listener != null) {
                    listener.onClick(FormRefreshView.this);
                }
            }
        });
    }

    /**
     * Also callable directly. It returns false without restarting the animation when a refresh is
     * already pending, and calling it directly does not notify the listener.
     */
    public boolean startRefresh() {
        if (refreshing) {
            return false;
        }
        refreshing = true;
        // 开始动画
        if (rotateAnimation == null) {
            rotateAnimation = AnimationFactory.createRotateAnimation();
        }
        iconView.startAnimation(rotateAnimation);
        return true;
    }

    public void setContent(final String content) {
        // New content ends the running refresh, so a later tap can start another one.
        refreshing = false;
        // Stops the rotation started in startRefresh.
        iconView.clearAnimation();
        contentView.setText(content);
    }

    public void setLabel(final String label) {
        labelView.setText(label);
    }

    public void setListener(final OnLabelClickListener listener) {
        this.listener = listener;
    }


    public interface OnLabelClickListener {

        void onClick(FormRefreshView view);
    }
}
