/*
 * Opens YumStoreDataQueryActivity on a menu tap without any extras, so unlike most sibling actions
 * no EXTRA_TITLE is passed. menuAction returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumStoreDataQueryActivity;

public class YumStoreDataQueryAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity arg0, MenuItem arg1) {

        Intent intent = new Intent(arg0, YumStoreDataQueryActivity.class);
        arg0.startActivity(intent);
        return null;
    }
}
