/*
 * Opens the salary-detail data report for the current user by passing their id as user_guid to a
 * fixed report link, titled with the menu item's name; the method starts the screen itself and
 * returns null.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class PassingSalaryDetailAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        JSONObject obj = new JSONObject();
        obj.put("user_guid", BaseApplication.getCurrentUserId());

        String linkId = "A739238932851A13E050840A06390A47";
        NaviWebViewActivity.startDataReportFull(activity, linkId, menuItem.getName(), obj, false, true,
                false, true,false, false);
        return null;
    }

}
