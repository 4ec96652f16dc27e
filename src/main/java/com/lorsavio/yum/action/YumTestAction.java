/*
 * Runs the debug TestRunner against the current activity with the argument 5000 and opens no
 * screen; menuAction returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;

public class YumTestAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity arg0, MenuItem arg1) {
        debug.tool.test.TestRunner.run(arg0, 5000 );
        return null;
    }
}
