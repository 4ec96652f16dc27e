/*
 * Lays out every adapter item in one horizontal row inside a scroll view, with no recycling beyond
 * reusing the child at the same index. setAdapter swaps which adapter holds the observer and then
 * rebinds. Any later change or invalidation the adapter reports runs bindItems again.
 */
package com.lorsavio.workflow.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表:把 adapter 的每一项依次横排显示,数据变化(notifyDataSetChanged)时重新绑定。
 * 已有的子 View 作为 convertView 交回 adapter 复用。适合审批人这类项数不多的列表。
 */
public class HorizontalListView extends HorizontalScrollView {
    private LinearLayout container;
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindItems();
        }

        @Override
        public void onInvalidated() {
            bindItems();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The scroll view holds only this one LinearLayout, and every item view is a child of it.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindItems();
    }

    private void bindItems() {
        // A null adapter gives a count of 0, so the loop is skipped and every child is removed
        // below. With 5 children and a count of 3, the first three are rebound and the last two
        // are dropped.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < container.getChildCount() ? container.getChildAt(i) : null;
            // The child at index i is offered as convertView. If the adapter returns a different
            // view, that view replaces the child at the same index, so order is kept.
            View view = adapter.getView(i, old, container);
            if (view != old) {
                if (old != null) {
                    container.removeViewAt(i);
                }
                container.addView(view, i);
            }
        }
        // 多出来的旧项去掉
        while (container.getChildCount() > count) {
            container.removeViewAt(container.getChildCount() - 1);
        }
    }
}
