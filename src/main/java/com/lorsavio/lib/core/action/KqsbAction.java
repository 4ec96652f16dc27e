/*
 * Menu action that opens KqsbActivity, passes the menu item's name as its title extra, and returns
 * null because it starts the activity itself.
 */
package com.lorsavio.lib.core.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.KqsbActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class KqsbAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity act, MenuItem menuItem) {
        Intent intent=new Intent(act,KqsbActivity.class);
        intent.putExtra("EXTRA_TITLE",menuItem.getName());
        act.startActivity(intent);
        return null;
    }

}
