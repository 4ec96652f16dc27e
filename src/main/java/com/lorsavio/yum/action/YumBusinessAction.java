/*
 * Opens YumBusinessListActivity with the menu item's name stored under the EXTRA_TITLE key, and
 * returns null because the activity is started here rather than by the caller.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.yum.activity.YumBusinessListActivity;

public class YumBusinessAction extends MenuAction
{
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        Intent intent = new Intent(activity,YumBusinessListActivity.class);
        intent.putExtra("EXTRA_TITLE",menuItem.getName());
        activity.startActivity(intent);
        return null;
    }

}
