/*
 * Opens YumSaleSubmitSubMenuActivity, the same screen YumSaleSubmitSubMenuAction opens, and puts
 * the item's name under EXTRA_TITLE. The activity is started here and menuAction returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.yum.activity.YumSaleSubmitSubMenuActivity;

public class YumSaleReportAction extends MenuAction {

	@Override
	public Intent menuAction(BaseActivity arg0, MenuItem item) {
		
		Intent intent = new Intent(arg0, YumSaleSubmitSubMenuActivity.class);
		intent.putExtra("EXTRA_TITLE", item.getName());
		arg0.startActivity(intent);
		return null;
	}

}
