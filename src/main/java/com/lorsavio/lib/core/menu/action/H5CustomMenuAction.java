/*
 * Opens a menu item's H5 page, whose entry file is /<guid>/index.html. The URL from HtmlResZipUtil
 * decides the route: a null URL shows an error toast, an android_asset URL opens directly in
 * NvWebViewActivity, and any other URL opens with a CommonHtmlZipResLoadable keyed by the same
 * guid and path.
 */
package com.lorsavio.lib.core.menu.action;

import android.content.Intent;

import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.common.html.CommonHtmlZipResLoadable;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;

public class H5CustomMenuAction extends MenuAction {
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem item) {
        // For guid "abc" this gives "/abc/index.html". The same string is given to the loader
        // below, so the two must stay in step.
        String path = "/" + item.getGuid() + "/index.html";
        final String h5Url = HtmlResZipUtil.resolveH5Url(activity, path, null);
        if (h5Url == null) {
            activity.showErrorToast("资源加载失败，请重新登录");
        } else {
            if(h5Url.startsWith("file:///android_asset")){
                NvWebViewActivity.start(activity, h5Url, false);
            }else{
                CommonHtmlZipResLoadable loader=new CommonHtmlZipResLoadable();
                loader.setKey(item.getGuid());
                loader.setPath(path);

                NvWebViewActivity.startWithLoader(activity, h5Url, false, false, loader);
            }
        }
        return null;
    }
}
