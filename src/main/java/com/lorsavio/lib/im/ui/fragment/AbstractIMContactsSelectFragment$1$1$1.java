package com.lorsavio.lib.im.ui.fragment;

import com.lorsavio.lib.im.entity.IMConversation;

class AbstractIMContactsSelectFragment$1$1$1 implements Runnable {
    final AbstractIMContactsSelectFragment$1$1 outer;
    AbstractIMContactsSelectFragment$1$1$1(AbstractIMContactsSelectFragment$1$1 outer) {
        this.outer = outer;
    }
    @Override
    public void run() {
        // The member count passed here is tempList's size, which includes the current user added
        // before the request.
        outer.enclosing.fragment.openChat(outer.result, IMConversation.Type.GROUP, outer.enclosing.tempList.size(), outer.enclosing.groupName);
    }
}
