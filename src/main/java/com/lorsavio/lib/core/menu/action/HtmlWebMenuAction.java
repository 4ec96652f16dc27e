/*
 * Opens a web page for a menu item using settings in its JSON params. A relative url is joined to
 * the application's base URL, can be given a trailing slash, and gets the user parameters unless
 * these are turned off; a full url is used as given. Missing params show an error toast instead.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.utils.StringUtils;

public class HtmlWebMenuAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        JSONObject params = JSON.parseObject(item.getParams());
        if (params != null) {
            // An absent isFullUrl reads as false, so a url is treated as relative unless it is
            // flagged.
            final boolean isFullUrl = params.getBooleanValue("isFullUrl");
            String url = params.getString("url");
            if (!isFullUrl) {
                // getBooleanValue yields false when the key is absent, so the trailing slash is
                // added only when asked for.
                boolean addEndSeparator = params.getBooleanValue("addEndSeparator");
                url = StringUtils.joinUrl(BaseApplication.getBaseUrl(), url);
                if (addEndSeparator) {
                    url += "/";
                }
                // Unlike addEndSeparator, appendParam defaults to true, so containsKey is checked
                // before reading it. Only an explicit false skips the user parameters.
                boolean appendParam=true;
                if(params.containsKey("appendParam")){
                    appendParam=params.getBooleanValue("appendParam");
                }
                if(appendParam){
                    url= NaviWebViewActivity.appendUserParams(url);
                }
            }
            // The same default-true pattern applies here: the top bar is hidden only when
            // showTopBar is present and false.
            boolean showTopBar=true;
            if(params.containsKey("showTopBar")){
                showTopBar=params.getBooleanValue("showTopBar");
            }
            NaviWebViewActivity.startPage(activity, url, item.getName(), false, true, false,showTopBar);
        } else {
            activity.showErrorToast("功能地址获取异常");
        }
        return null;
    }

}
