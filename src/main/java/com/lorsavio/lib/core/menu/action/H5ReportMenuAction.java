/*
 * Opens a report page for a menu item whose params field is a JSON object that holds the report's
 * id under "reportguid". The item's name becomes the page title.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class H5ReportMenuAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        JSONObject params = JSON.parseObject(item.getParams());
        // If the params parse to null, nothing opens and no message is shown.
        if (params != null) {
            NaviWebViewActivity.startReport(activity, params.getString("reportguid"), item.getName()
                    , true, false, false, true);
        }
        return null;
    }
}
