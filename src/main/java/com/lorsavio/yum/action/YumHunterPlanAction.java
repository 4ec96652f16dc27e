/*
 * Handles a menu tap by calling CommonFormActivity.startViewForm with the item's name and a fixed
 * form identifier string, then returns null instead of an intent.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;

public class YumHunterPlanAction extends MenuAction{

	@Override
	public Intent menuAction(BaseActivity act, MenuItem item) {
        CommonFormActivity.startViewForm(act, item.getName(), "2af068a8ea894450b544112748afa1ca");
        return null;
    }
}
