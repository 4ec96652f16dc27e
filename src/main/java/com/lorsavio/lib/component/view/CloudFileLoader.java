/*
 * Downloads the image for each comma-separated key from the cloud h5-form get-file endpoint, with
 * the tenant id in the URL. Each image is saved as key.jpg in the owning view's temp folder, and
 * each downloaded file is added to the view's fileList and display list. It then posts a
 * CloudFileLoaderCallback to the view's mainHandler.
 */
package com.lorsavio.lib.component.view;

import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;

class CloudFileLoader implements Runnable {
    final ImageOperateView view;
    final String images;

    CloudFileLoader(ImageOperateView view, String images) {
        this.view = view;
        this.images = images;
    }

    @Override
    public void run() {
        String tempDir = view.getTempDir();
        String[] split = images.split(",");
        String url = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), "data-service/h5-form/biz/get-file?tenant_id=" + BaseApplication.getTenantId() + "&key=");
        for (String key : split) {
            // Keys whose key.jpg would resolve outside tempDir are skipped.
            if (!isInsideDir(tempDir, key + ".jpg")) continue;
            String fileUrl = url + key;
            String downloadFilePath = DownloadUtil.downloadUrlToDir(fileUrl, tempDir, key + ".jpg");
            if (downloadFilePath != null) {
                File file = new File(downloadFilePath);
                if (file.exists()) {
                    view.fileList.add(file);
                    view.addFileToList(file);
                }
            }
        }
        view.mainHandler.post(new CloudFileLoaderCallback(this));
    }

    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Example: base /d gets a trailing separator, so ../1.jpg resolves to /1.jpg and
            // fails; the root / already ends in one.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
