/*
 * Opens the notice history screen when the menu item is tapped. No title extra is passed, and
 * menuAction starts the activity itself and returns null.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.NoticeHistoryActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

/**
 * 消息：查看通知历史记录
 */
public class NoticesAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        Intent intent=new Intent(activity, NoticeHistoryActivity.class);
        activity.startActivity(intent);
        return null;
    }
}
