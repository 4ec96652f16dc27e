/*
 * Opens the workflow approval web page. Its query string carries tenant id, the stored department
 * guid and name, current user id and user name, with both names URL-encoded and the hash route
 * #/workflow appended.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.utils.StringUtils;

public class PassingWorkApproveH5Action extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem)
    {
        DbEditor editor = DbEditor.INSTANCE;
        // Missing department entries fall back to empty strings, so those parameters are still
        // sent but empty; the page is opened with an empty title.
        String urlPage = "plugins/mobi/index.html?tenant_id=" + BaseApplication.getTenantId()
                + "&dept_guid=" + editor.getString("deptGuid", "") + "&dept_name=" + StringUtils.encode(editor
                .getString("deptName",""))
                + "&emp_guid=" + BaseApplication.getCurrentUserId()
                + "&emp_name=" + StringUtils.encode(BaseApplication.getUserName())
                + "#/workflow";
        NaviWebViewActivity.startPage(activity, StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), urlPage), "",
                false, true, false, false);
        return null;
    }

}
