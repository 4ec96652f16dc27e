package com.lorsavio.lib.im.ui.fragment;

import android.os.AsyncTask;

import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.net.handle.SuccessCallback;

import java.util.List;

// Saves the newly created group and then opens its chat in the background.
class AbstractIMContactsSelectFragment$1 implements SuccessCallback {
    final AbstractIMContactsSelectFragment fragment;
    final List<IMUser> tempList;
    final String ownMobile;
    final String groupName;

    AbstractIMContactsSelectFragment$1(AbstractIMContactsSelectFragment fragment, List<IMUser> tempList, String ownMobile, String groupName) {
        this.fragment = fragment;
        this.tempList = tempList;
        this.ownMobile = ownMobile;
        this.groupName = groupName;
    }

    /**
     * result is the new group's id: it is stored by saveGroup and later opened as a group chat.
     * groupName is null when this is built by submitSelection.
     */
    @Override
    public void doWhenSucc(String result) {
        fragment.activity.setProgressMessage("");
        BaseActivity activity = fragment.activity;
        List<IMUser> members = tempList;
        String mobile = ownMobile;
        // ownMobile is passed in both mobile slots.
        IMGroupHelper.saveGroup(activity, result, members, mobile, mobile, groupName, true, null, true, 0L);
        // The chat is opened later via AbstractIMContactsSelectFragment$1$1, which carries result.
        AsyncTask.execute(new AbstractIMContactsSelectFragment$1$1(this, result));
    }
}
