/*
 * Opens YumNoticeSubMenuActivity when its menu item is tapped and passes the item's name under
 * EXTRA_TITLE. The action starts the activity itself and returns null rather than handing back the
 * Intent.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumNoticeSubMenuActivity;

public class YumNoticeAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity arg0, MenuItem item) {

        Intent intent = new Intent(arg0, YumNoticeSubMenuActivity.class);
        intent.putExtra("EXTRA_TITLE", item.getName());
        arg0.startActivity(intent);
        return null;
    }

}
