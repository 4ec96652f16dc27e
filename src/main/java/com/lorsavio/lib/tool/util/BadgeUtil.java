package com.lorsavio.lib.tool.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsavio.utils.DensityUtils;

/**
 * A red count badge on the top right corner of a view. The first call puts the view into a
 * FrameLayout (taking the view's place and layout params in its parent) that also holds the
 * badge; later calls only update it.
 */
public class BadgeUtil {

    private static final String CONTAINER_TAG = "BadgeUtil.container";

    /**
     * Shows count on target's badge; an empty count or one of 0 hides the badge, counts over 99
     * show "99+". A view without a parent gets no badge.
     */
    public static void setBadge(Context context, View target, String count) {
        if (target == null) {
            return;
        }
        TextView badge = findBadge(target);
        if (badge == null) {
            badge = attachBadge(context, target);
            if (badge == null) {
                return;
            }
        }
        int number = 0;
        try {
            number = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            // Text that is no number is shown as it is.
            badge.setText(count.trim());
            badge.setVisibility(View.VISIBLE);
            return;
        }
        if (number <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(number > 99 ? "99+" : String.valueOf(number));
            badge.setVisibility(View.VISIBLE);
        }
    }

    private static TextView findBadge(View target) {
        if (target.getParent() instanceof FrameLayout) {
            FrameLayout container = (FrameLayout) target.getParent();
            if (CONTAINER_TAG.equals(container.getTag()) && container.getChildCount() > 1) {
                return (TextView) container.getChildAt(1);
            }
        }
        return null;
    }

    private static TextView attachBadge(Context context, View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(context);
        container.setTag(CONTAINER_TAG);
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        int size = DensityUtils.dpToPx(context, 16);
        badge.setMinWidth(size);
        badge.setMinHeight(size);
        int padding = DensityUtils.dpToPx(context, 4);
        badge.setPadding(padding, 0, padding, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE53935);
        bg.setCornerRadius(size / 2f);
        badge.setBackground(bg);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, size, Gravity.TOP | Gravity.END);
        int margin = DensityUtils.dpToPx(context, 4);
        badgeParams.setMargins(0, margin, margin, 0);
        badge.setVisibility(View.GONE);
        container.addView(badge, badgeParams);
        return badge;
    }
}
