/*
 * Loads HTML resources shipped as zip archives. checkLoadReady tests whether the configured path
 * exists under the app's "html_res_zip" external files directory. loadRes unpacks the shared
 * "resources" archive and then the keyed archive on a pool thread, dismisses the progress dialog
 * on the UI thread, and calls onCompleted only if both unzips succeed, otherwise onError. setKey
 * and setPath must be called first, since both fields are used without checks.
 */
package com.lorsavio.lib.common.html;

import android.os.AsyncTask;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.html.interfaces.IHtmlResLoadable;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;

import java.io.File;

public class CommonHtmlZipResLoadable implements IHtmlResLoadable {
    private static final long serialVersionUID = 6080541696820709111L;

    private String resourceName;
    private String path;

    @Override
    public boolean checkLoadReady(AbstractBasicActivity activity) {
        File baseDir = activity.getExternalFilesDir("html_res_zip");
        File localPath = new File(baseDir, path);
        return localPath.exists();
    }

    @Override
    public void loadRes(AbstractBasicActivity activity, CompletionCallback callback) {
        activity.showProgress("加载资源中...");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                String baseUrl = HtmlResZipUtil.getBaseUrl();
                // Both archives are always attempted, even if the first one fails.
                boolean commonResReady = HtmlResZipUtil.unzipH5ResIfChanged(baseUrl + "/resources", "resources", true);
                boolean  keyResReady = HtmlResZipUtil.unzipH5ResIfChanged(baseUrl+ File.separator + resourceName, resourceName, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                    }
                });
                // The callback runs on the pool thread, not the UI thread, and may run before the
                // dialog is dismissed.
                if(callback != null) {
                    if (commonResReady && keyResReady) {
                        callback.onCompleted();
                    } else {
                        callback.onError();
                    }
                }
            }
        });
    }

    public void setKey(String key){
        this.resourceName = key;
    }

    public void setPath(String path){
        this.path = path;
    }
}
