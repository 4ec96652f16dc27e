// Replacement of the zhy base-adapter library (com.zhy.adapter, not served): one item type of a MultiItemTypeAdapter (RecyclerView).
package com.zhy.adapter.recyclerview.base;

public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
