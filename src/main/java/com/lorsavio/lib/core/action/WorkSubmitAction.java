/*
 * Menu action that starts location updates and opens the work report web page, which is resolved
 * from an HTML resource package. A URL inside the app's assets opens directly. Any other URL also
 * hands the web screen a loadable that names the package key and the page path, both matching the
 * path passed to resolveH5Url.
 */
package com.lorsavio.lib.core.action;

import android.content.Intent;

import com.lorsavio.lib.common.html.CommonHtmlZipResLoadable;
import com.lorsavio.lib.common.html.NvWebViewFileChooserActivity;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.locate.support.LocateManager;

/**
 * 工作上报
 * */
public class WorkSubmitAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity act, MenuItem menuItem) {
        LocateManager.INSTANCE.startMainLocationClient(null);
        String strUrl = HtmlResZipUtil.resolveH5Url(act, "/B836F706024B4F3CA547B45227A4AA98/index.html", null);
        // A null URL means the page could not be resolved, so the user is asked to log in again
        // and no screen opens.
        if (strUrl == null) {
            act.showErrorToast("资源加载失败，请重新登录");
            return null;
        }

        if (strUrl.startsWith("file:///android_asset")) {
            NvWebViewFileChooserActivity.start(act, strUrl, false);
        } else {
            CommonHtmlZipResLoadable loadable = new CommonHtmlZipResLoadable();
            loadable.setKey("B836F706024B4F3CA547B45227A4AA98");
            loadable.setPath("/B836F706024B4F3CA547B45227A4AA98/index.html");
            NvWebViewFileChooserActivity.launchWithUrl(act, "工作上报", strUrl, false, false, loadable);
        }
        return null;
    }
}
