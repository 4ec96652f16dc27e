/*
 * Answers a menu tap with only an info toast carrying a fixed message. No screen opens, and
 * menuAction returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;

public class YumPersonNoticeAction extends MenuAction {

	@Override
	public Intent menuAction(BaseActivity arg0, MenuItem item) {
		CommonTools.showInfoToast(arg0, "暂未开放");
		return null;
	}
}
