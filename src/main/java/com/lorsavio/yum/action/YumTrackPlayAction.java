/*
 * Opens TrackPlayActivity with the menu item's name under EXTRA_TITLE and a fixed query-type
 * string under EXTRA_QUERYTYPE. The activity is started directly, and menuAction returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.core.activity.TrackPlayActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;

public class YumTrackPlayAction extends MenuAction  {

	@Override
	public Intent menuAction(BaseActivity arg0, MenuItem item) {
		
		Intent intent = new Intent(arg0, TrackPlayActivity.class);
		intent.putExtra("EXTRA_TITLE", item.getName());
		intent.putExtra("EXTRA_QUERYTYPE", "baisheng_data_auth");
		arg0.startActivity(intent);
		
		return null;
	}

}
