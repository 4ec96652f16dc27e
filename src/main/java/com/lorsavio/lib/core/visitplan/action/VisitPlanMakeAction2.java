/*
 * Menu action that opens VisitPlanSimpleAddActivity with the menu item's name in EXTRA_TITLE. It
 * launches the activity directly and returns null instead of an Intent.
 */
package com.lorsavio.lib.core.visitplan.action;

import android.content.Intent;

import com.lorsavio.lib.core.visitplan.activity.VisitPlanSimpleAddActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class VisitPlanMakeAction2 extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        Intent intent = new Intent(activity, VisitPlanSimpleAddActivity.class);
        intent.putExtra("EXTRA_TITLE", item.getName());
        activity.startActivity(intent);
        return null;
    }
}
