/*
 * Opens YumSaleSubmitSubMenuActivity with the menu item's name under EXTRA_TITLE, matching what
 * YumSaleReportAction does. The activity is started directly, and menuAction returns null rather
 * than an intent.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumSaleSubmitSubMenuActivity;

public class YumSaleSubmitSubMenuAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity baseActivity, MenuItem item) {
        Intent intent = new Intent(baseActivity, YumSaleSubmitSubMenuActivity.class);
        intent.putExtra("EXTRA_TITLE", item.getName());
        baseActivity.startActivity(intent);
        return null;
    }
}
