/*
 * Opens a page in NaviWebViewActivity, titled with the menu item's name. Its address is a base URL
 * read from raw JSON configuration plus the stored mobile number as a phone query parameter.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.utils.RawJsonLoader;

public class YumPersonalProcessAction extends MenuAction{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        String mobile= DbEditor.INSTANCE.getString("mobile","");
        String baseUrl = RawJsonLoader.getString(activity, "pro_personal_process_url", "");
        // The number is appended unencoded; for example, base B and mobile 13800000000 give
        // "B?phone=13800000000".
        String url = baseUrl + "?phone=" + mobile;
        NaviWebViewActivity.startPageWithClearCookie(activity,
                url,
                item.getName(),
                false,
                true,
                false,
                false,
                true);
        return null;
    }
}
