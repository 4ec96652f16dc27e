/*
 * Launches FormActivity driven by a new YumStoreAddFormCreator instance. The menu item is not
 * used, and menuAction returns null rather than an intent.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.formcreator.YumStoreAddFormCreator;

public class YumStoreAddAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {

        FormActivity.launchForm(activity, new YumStoreAddFormCreator());//添加记录

        return null;
    }
}
