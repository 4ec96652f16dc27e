/*
 * Builds a web URL from the app base URL and a fixed page path. It appends the stored tenant id,
 * user guid and role names as query parameters, then opens the URL in SimpleNaviWebViewActivity.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.utils.StringUtils;

public class YumUserListAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity arg0, MenuItem arg1) {

        String url = BaseApplication.getBaseUrl() + "/data-service/bs_emp_manage/index.html";
        JSONObject params = new JSONObject();
        params.put("tenant_id",DbEditor.INSTANCE.getString("tenantId", ""));
        params.put("emp_guid",DbEditor.INSTANCE.getString("userGuid", ""));
        url = url + StringUtils.toQueryString(params);

        String rolesName = DbEditor.INSTANCE.getString("rolesName", "");
        // The role names are joined with & after the parameters from toQueryString and are
        // appended as stored, without encoding.
        url += "&role_type=" + rolesName;

        SimpleNaviWebViewActivity.open(arg0, url, null, true, false, true);
        return null;
    }
}
