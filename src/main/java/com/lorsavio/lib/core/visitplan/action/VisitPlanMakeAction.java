/*
 * Menu action that opens VisitPlanAddMultiStyleActivity, passing the menu item's name as
 * EXTRA_TITLE for the screen's title. It starts the activity itself and returns null rather than
 * an Intent.
 */
package com.lorsavio.lib.core.visitplan.action;

import android.content.Intent;

import com.lorsavio.lib.core.visitplan.activity.VisitPlanAddMultiStyleActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class VisitPlanMakeAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        Intent intent = new Intent(activity, VisitPlanAddMultiStyleActivity.class);
        intent.putExtra("EXTRA_TITLE", item.getName());
        activity.startActivity(intent);
        return null;
    }
}
