// Replacement for PopupMenuView (me.kareluo.ui, not served): a row of option menu entries that reports the one clicked.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * White titles on a dark rounded bar, separated by thin lines; a click reports the entry and
 * its position to the listener.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        /**
         * @return true when the click is handled (a popup then closes)
         */
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private final List<OptionMenu> menus = new ArrayList<>();
    private OnOptionMenuClickListener listener;

    public OptionMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE333333);
        background.setCornerRadius(dp(4));
        setBackground(background);
    }

    public void setOptionMenus(List<OptionMenu> optionMenus) {
        menus.clear();
        if (optionMenus != null) {
            menus.addAll(optionMenus);
        }
        removeAllViews();
        for (int i = 0; i < menus.size(); i++) {
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(0x66FFFFFF);
                addView(divider, new LayoutParams(Math.max(1, dp(0.5f)), dp(16)));
            }
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView item = new TextView(getContext());
            item.setText(menu.getTitle());
            item.setTextColor(Color.WHITE);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(12), dp(8), dp(12), dp(8));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionMenuClick(position, menu);
                    }
                }
            });
            addView(item, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
