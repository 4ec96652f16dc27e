// Replacement for PopupMenuView (me.kareluo.ui, not served): a popup bar of option menu entries shown at a view.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

/**
 * An OptionMenuView in a PopupWindow, centred over the anchor view (under it when there is no
 * room above). A click on an entry goes to the listener; the popup closes when the listener
 * returns true. A touch outside closes it.
 */
public class PopupMenuView {

    private final PopupWindow window;
    private final OptionMenuView menuView;
    private OptionMenuView.OnOptionMenuClickListener listener;

    public PopupMenuView(Context context) {
        menuView = new OptionMenuView(context);
        window = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        menuView.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                boolean handled = listener != null && listener.onOptionMenuClick(position, menu);
                if (handled) {
                    window.dismiss();
                }
                return handled;
            }
        });
    }

    public void setMenuItems(List<OptionMenu> menus) {
        menuView.setOptionMenus(menus);
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = menuView.getMeasuredWidth();
        int height = menuView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - width) / 2;
        int y = location[1] - height;
        if (y < 0) {
            y = location[1] + anchor.getHeight();
        }
        window.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, Math.max(0, x), y);
    }
}
