// Replacement of the zhy base-adapter library (com.zhy.adapter, not served): one row type of a MultiItemTypeAdapter (ListView).
package com.zhy.adapter.abslistview.base;

import com.zhy.adapter.abslistview.ViewHolder;

public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
