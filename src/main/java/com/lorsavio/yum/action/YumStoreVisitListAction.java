/*
 * Opens YumVisitPlanActivity with no extras when its menu item is tapped; the item is ignored.
 * YumVisitPlanAction opens a different screen, YumVisitPlanAddActivity.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumVisitPlanActivity;

public class YumStoreVisitListAction extends MenuAction {
    @Override
    public Intent menuAction(final BaseActivity activity, final MenuItem arg1) {

        Intent intent = new Intent(activity, YumVisitPlanActivity.class);
        activity.startActivity(intent);

        return null;
    }
}
