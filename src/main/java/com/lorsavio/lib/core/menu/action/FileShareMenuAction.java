/*
 * Opens the file share label screen for a tapped menu item and passes the item's name as the
 * EXTRA_TITLE extra. The activity is started inside menuAction, which then returns null.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.FileShareLabelActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class FileShareMenuAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        Intent intent=new Intent(activity, FileShareLabelActivity.class);
        intent.putExtra("EXTRA_TITLE",item.getName());
        activity.startActivity(intent);
        return null;
    }
}
