/*
 * Menu action that builds the exam web page URL from the current tenant and user values, adds the
 * saved role id when there is one, and opens the page in a web view; it returns null because it
 * starts the screen itself.
 */
package com.lorsavio.lib.core.action;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.utils.StringUtils;

public class ExamAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity act, MenuItem menuItem) {
        String host = BaseApplication.getBaseUrl();
        String url = "exam_service/app.html?tenantId=" + Uri.encode(BaseApplication.getTenantId()) + "&emp_guid=" + Uri.encode(BaseApplication.getCurrentUserId()) + "&emp_name=" + Uri.encode(BaseApplication.getUserName()) + "&tenant_name=" + Uri.encode(BaseApplication.getTenantName());

        String roleId = DbEditor.INSTANCE.getString("roleId", "");
        if (!TextUtils.isEmpty(roleId)) {
            // The role parameter is only added when a non-empty role id has been saved; otherwise
            // the URL carries no role at all.
            url += "&role_guid=" + roleId;
        }

        // The route fragment must come after every query parameter, because anything appended
        // after the '#' would become part of the fragment instead of the query.
        url += "#/ExamList";
        url = StringUtils.joinUrl(host, url);
        NvWebViewActivity.start(act, url, false);
        return null;
    }
}
