/*
 * Opens the shared H5 form page at /resources/index.html for a menu item and passes the item's
 * form id in the query string. Routing matches the custom H5 action: a null URL shows an error
 * toast, an android_asset URL opens directly, and any other URL opens with a loader keyed
 * "resources".
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.common.html.CommonHtmlZipResLoadable;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class H5FormMenuAction extends MenuAction {

    private static final String TAG = "H5FormMenuAction";

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        // A form id of 12 gives the query "?formid=12". Every form uses this one page, and only
        // this parameter tells the forms apart.
        final String h5Url = HtmlResZipUtil.resolveH5Url(activity, "/resources/index.html", "?formid=" + item.getFormid());
        if (h5Url == null) {
            activity.showErrorToast("资源加载失败，请重新登录");
        } else {
            if(h5Url.startsWith("file:///android_asset")){
                NvWebViewActivity.start(activity, h5Url, false);
            }else{
                CommonHtmlZipResLoadable loader=new CommonHtmlZipResLoadable();
                // The key and path repeat the values resolved above, so a change to one must be
                // made to both.
                loader.setKey("resources");
                loader.setPath("/resources/index.html");

                NvWebViewActivity.startWithLoader(activity, h5Url, false, false, loader);
            }
        }
        return null;
    }

}
