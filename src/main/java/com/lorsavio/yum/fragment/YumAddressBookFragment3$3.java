package com.lorsavio.yum.fragment;

import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.view.YumDeptTabView;

class YumAddressBookFragment3$3 implements YumDeptTabView.OnItemClickListener {
    final YumAddressBookFragment3 this$0;

    YumAddressBookFragment3$3(YumAddressBookFragment3 fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onItemClick(YumAddressBookItemInfo info, int position) {
        // The Default level tab returns to the root department list.
        if (info.getLevel() == YumAddressBookLevel.Default) {
            this.this$0.currentDept = null;
        } else {
            this.this$0.currentDept = info;
        }
        // Reloads, or clears a non-empty search box.
        this.this$0.initData();
    }
}
