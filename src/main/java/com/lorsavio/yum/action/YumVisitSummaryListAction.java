/*
 * Picks a mode for YumVisitSummaryListActivity from the stored role names. Roles that
 * YumVisitUtils treats as rep or purchaser get 1, supervisor roles get 3, and everything else gets
 * 2.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumVisitSummaryListActivity;
import com.lorsavio.yum.utils.YumVisitUtils;

public class YumVisitSummaryListAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {

        String rolesName = DbEditor.INSTANCE.getString("rolesName", "");
        // This check runs first, so a role string that both helpers accept gets mode 1, not 3.
        if (YumVisitUtils.isRepOrPurchaser(rolesName)) {
            YumVisitSummaryListActivity.start(activity, 1);
        } else if (YumVisitUtils.isSupervisorRole(rolesName)) {
            YumVisitSummaryListActivity.start(activity, 3);
        } else {
            YumVisitSummaryListActivity.start(activity, 2);
        }

        return null;
    }
}
