/*
 * Image view drawn as a checkbox: its background is one of two drawable resources, chosen from the
 * checked flag each time the flag or either resource changes. Clicks do not toggle it; callers set
 * the state. A partially checked flag is kept beside it for tree selection, but only the checked
 * flag picks the background.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.lorsavio.lib.component.R;

/**
 * 勾选框图片:选中与未选中各用一张背景图。点击不会自己切换,由调用方 setChecked。
 */
public class CheckableImageView extends ImageView {
    private boolean checked;
    /**
     * 部分选中(树形选择中只选了部分下级)。由调用方 setPartiallyChecked 设置,setChecked 会清除它。
     */
    private boolean partiallyChecked;
    private int checkedBgDrawableResId = R.drawable.checkbox_checked_1;
    private int unCheckedBgDrawableResId = R.drawable.checkbox_normal_1;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshBackground();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Any explicit check state ends the partial state, so isPartiallyChecked() reads false
        // afterwards until it is set again.
        this.partiallyChecked = false;
        refreshBackground();
    }

    public boolean isPartiallyChecked() {
        return partiallyChecked;
    }

    public void setPartiallyChecked(boolean partiallyChecked) {
        // Only the flag changes; the background is not redrawn, so it still shows checked or
        // unchecked.
        this.partiallyChecked = partiallyChecked;
    }

    /**
     * 选中时的背景图;当前已选中则立即换上
     */
    public void setCheckedBgDrawableResId(@DrawableRes int resId) {
        this.checkedBgDrawableResId = resId;
        refreshBackground();
    }

    /**
     * 未选中时的背景图;当前未选中则立即换上
     */
    public void setUnCheckedBgDrawableResId(@DrawableRes int resId) {
        this.unCheckedBgDrawableResId = resId;
        refreshBackground();
    }

    private void refreshBackground() {
        setBackgroundResource(checked ? checkedBgDrawableResId : unCheckedBgDrawableResId);
    }
}
