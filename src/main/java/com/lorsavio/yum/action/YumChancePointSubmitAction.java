/*
 * Opens YumChancePointSubmitActivity with no extras and ignores the menu item, returning null
 * because the activity is started directly.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.yum.activity.YumChancePointSubmitActivity;

public class YumChancePointSubmitAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        activity.startActivity(new Intent(activity, YumChancePointSubmitActivity.class));
        return null;
    }

}
