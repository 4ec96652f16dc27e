/*
 * Menu action that opens the drafts list screen, passes the menu item's name as its title extra,
 * and returns null because it starts the activity itself.
 */
package com.lorsavio.lib.core.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.DraftsDataListActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class CgxAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity act, MenuItem menuItem) {
        Intent intent=new Intent(act,DraftsDataListActivity.class);
        intent.putExtra("EXTRA_TITLE",menuItem.getName());
        act.startActivity(intent);
        return null;
    }
}
