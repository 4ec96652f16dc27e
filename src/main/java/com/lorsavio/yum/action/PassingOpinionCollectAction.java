/*
 * Opens the opinion-collection questionnaire in a web view, passing tenant id, current user id and
 * URL-encoded user name as query parameters on a path joined to the cloud base URL. The title is
 * fixed rather than taken from the menu item, and null is returned because the page is launched
 * directly.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.utils.StringUtils;

public class PassingOpinionCollectAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem)
    {
        String url = "pssing-biz/feedback-html5/questions.html?tenant_id="
                + BaseApplication.getTenantId()
                + "&emp_guid=" + BaseApplication.getCurrentUserId() + "&emp_name=" + StringUtils.encode(BaseApplication
                .getUserName());
        NaviWebViewActivity.startWebPage(activity, StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), url),
                                    "意见征集", false, true, false);
        return null;
    }

}
