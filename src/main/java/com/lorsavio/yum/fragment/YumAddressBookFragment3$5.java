package com.lorsavio.yum.fragment;

import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumBaseAddressBookItemInfo;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

/**
 * Handles employee rows. Its isForViewType is the exact opposite of the department handler's, so
 * each item matches only one of them.
 */
class YumAddressBookFragment3$5 implements ItemViewDelegate<YumBaseAddressBookItemInfo> {
    final YumAddressBookFragment3 this$0;

    YumAddressBookFragment3$5(YumAddressBookFragment3 fragment) {
        this.this$0 = fragment;
    }
    /**
     * The item is cast to YumEmpInfo there, which is valid only because isForViewType checks
     * isEmpInfo.
     */
    public void convert(ViewHolder holder, YumBaseAddressBookItemInfo item, int position) {
        this.this$0.convertEmployee(holder, item, position);
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.user_select_fragment_item;
    }

    @Override
    public boolean isForViewType(YumBaseAddressBookItemInfo item, int position) {
        return item.isEmpInfo();
    }
}
