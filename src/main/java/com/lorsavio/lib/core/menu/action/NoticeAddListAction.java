/*
 * Opens the notice add list screen for a tapped menu item and passes the item's name under
 * EXTRA_TITLE. The launch happens inside menuAction, which therefore returns null.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.NoticeAddListActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class NoticeAddListAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        Intent intent=new Intent(activity, NoticeAddListActivity.class);
        intent.putExtra("EXTRA_TITLE",item.getName());
        activity.startActivity(intent);
        return null;
    }

}
