package com.lorsavio.yum.fragment;

import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;

class YumAddressBookFragment3$1 implements TopBarClickListener {
    final YumAddressBookFragment3 this$0;

    YumAddressBookFragment3$1(YumAddressBookFragment3 fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void leftBtnClick() {
        this.this$0.handleBack();
    }

    @Override
    public void rightBtnClick() {
        // Mode 1 submits through the IM client, and only when the activity is a BaseIMActivity.
        // Mode 3 returns the selection. Other modes ignore the right button.
        if (this.this$0.selectMode != 1) {
            if (this.this$0.selectMode == 3)
                this.this$0.confirmSelection();
        } else if (this.this$0.activity instanceof BaseIMActivity) {
            this.this$0.submitSelection(((BaseIMActivity) this.this$0.activity).getImClient());
        }
    }
}
