/*
 * Opens YumVisitPlanAddActivity when its menu item is tapped and passes the item's name under
 * EXTRA_TITLE. The activity is started here, so menuAction returns null instead of an intent.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumVisitPlanAddActivity;

public class YumVisitPlanAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {

        Intent intent = new Intent( activity, YumVisitPlanAddActivity.class);
        intent.putExtra("EXTRA_TITLE", item.getName());
        activity.startActivity(intent);
        return null;
    }
}
