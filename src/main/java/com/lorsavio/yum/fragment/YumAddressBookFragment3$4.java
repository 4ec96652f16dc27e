package com.lorsavio.yum.fragment;

import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumBaseAddressBookItemInfo;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * Handles department rows. Its isForViewType is the exact opposite of the employee handler's, so
 * each item matches only one of them.
 */
class YumAddressBookFragment3$4 implements ItemViewDelegate<YumBaseAddressBookItemInfo> {
    final YumAddressBookFragment3 this$0;

    YumAddressBookFragment3$4(YumAddressBookFragment3 fragment) {
        this.this$0 = fragment;
    }

    /**
     * The position is passed through because the divider decision depends on the next item.
     */
    public void convert(ViewHolder holder, YumBaseAddressBookItemInfo item, int position) {
        this.this$0.convertDept(holder, item, position);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.yum_recycle_item_dept;
    }

    @Override
    public boolean isForViewType(YumBaseAddressBookItemInfo item, int position) {
        return !item.isEmpInfo();
    }
}
