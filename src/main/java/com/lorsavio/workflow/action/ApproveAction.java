/*
 * Menu action that opens the approval list screen and passes the menu item's name as the screen
 * title under the EXTRA_TITLE extra.
 */
package com.lorsavio.workflow.action;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.workflow.activity.ApproveListActivity;

public class ApproveAction extends MenuAction {
    public static void gotoAction(Context context, String title) {
        Intent intent = new Intent(context, ApproveListActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    public Intent menuAction(BaseActivity baseActivity, MenuItem menuItem) {
        gotoAction(baseActivity,menuItem.getName());
        // Returns null because gotoAction has already started the screen.
        return null;
    }
}
