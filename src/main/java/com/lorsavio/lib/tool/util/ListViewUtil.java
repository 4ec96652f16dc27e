package com.lorsavio.lib.tool.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorsavio.lib.tool.R;

/**
 * Helpers for list rows: sizing a ListView that sits inside a scrolling or popup layout, and the
 * check box look of selectable rows.
 */
public class ListViewUtil {

    /**
     * Sets the list's height so that all its rows show without scrolling.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        setListViewHeight(listView, adapter.getCount());
    }

    /**
     * Sets the list's height to the height of its first rowCount rows plus their dividers.
     */
    public static void setListViewHeight(ListView listView, int rowCount) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = Math.min(rowCount, adapter.getCount());
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Shows a row's check box as checked or not. The button image is set as well, because a
     * recycled row may still carry the "always checked" image of another entry.
     */
    public static void setCheckBoxState(CheckBox checkBox, boolean checked) {
        checkBox.setButtonDrawable(checked ? R.drawable.checkbox_checked_1 : R.drawable.checkbox_normal_1);
        checkBox.setChecked(checked);
    }
}
