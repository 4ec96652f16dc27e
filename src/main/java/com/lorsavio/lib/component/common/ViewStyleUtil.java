/*
 * Styles a title/value pair of text views from a numeric style code, and pushes JSON data back
 * into form children. applyTextStyle first chooses gravity and title sizing for the style. It then
 * applies the optional width, length and colour overrides in that order.
 */
package com.lorsavio.lib.component.common;

import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.utils.DensityUtils;

public class ViewStyleUtil {
    /**
     * The title's parent must be a LinearLayout, because its layout params are cast to that type.
     * Style 0 keeps the value at the end and lets the title wrap its text. Styles 1 to 5
     * start-align the value, and styles 1 and 5 also give the title a fixed colour. Style 5 also
     * end-aligns the title. Any other code centres the value and makes the title wrap. Zero or
     * negative lengths and widths, and a colour of 0, leave that setting alone.
     */
    public static void applyTextStyle(TextView titleTextView, TextView valueTextView, int style, int editMaxLength, int valueTextColor, int editWidth) {
        // Null means the title's gravity is left unchanged. Only style 5 sets it.
        Integer titleGravity = null;
        int valueGravity = Gravity.END;
        if (style == 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.weight = 0f;
            titleTextView.setLayoutParams(params);
        }
        else if (style == 1) {
            valueGravity = Gravity.START;
            titleTextView.setTextColor(0xff919191);
        }
        else if (style == 2) {
            valueGravity = Gravity.START;
        }
        else if (style == 3 || style == 4) {
            valueGravity = Gravity.START;
        }
        else if (style == 5) {
            titleGravity = Gravity.END;
            valueGravity = Gravity.START;
        }
        else {
            valueGravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.weight = 0f;
            titleTextView.setLayoutParams(params);
        }

        valueTextView.setGravity(valueGravity | Gravity.CENTER_VERTICAL);
        if (titleGravity != null) {
            int tmp = titleGravity.intValue() | Gravity.CENTER_VERTICAL;
            titleTextView.setTextColor(0xff919191);
            titleTextView.setGravity(tmp);
        }

        // Runs after the style branch, so a positive editWidth overrides any wrap-content width
        // set above. It is read as dp, so 80 becomes 80 dp converted to pixels for the screen
        // density. It sizes the title, not the value.
        if (editWidth > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            params.width = DensityUtils.dpToPx(titleTextView.getContext(), editWidth);
            params.weight = 0f;
            titleTextView.setLayoutParams(params);
        }

        if (editMaxLength > 0) {
            // Replaces any filters already on the value view with this single length cap.
            InputFilter[] filters = { new InputFilter.LengthFilter(editMaxLength) };
            valueTextView.setFilters(filters);
        }

        if (valueTextColor != 0) {
            valueTextView.setTextColor(valueTextColor);
        }
    }

    /**
     * Only direct children that implement FormComponent contribute, and nested groups are not
     * searched. Each child shows the value that data holds under its own submit key.
     */
    public static void fillSubmitData(ViewGroup layout, JSONObject data) {
        // Either argument null makes this a no-op.
        if (layout == null || data == null) {
            return;
        }

        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof FormComponent) {
                FormComponent component = (FormComponent) child;
                component.setContentFromJson(data, component.getSubmitKey());
            }
        }
    }
}
