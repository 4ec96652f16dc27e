/*
 * Locates and refreshes H5 resource packages. getBaseUrl builds the package root from a stored
 * host setting, choosing a test or production folder. The init methods append a menu GUID or path
 * and call unzipH5Res, which downloads checkinfo.json and compares its version with the one
 * recorded in DbEditor under zip_version_ plus the folder name. It extracts htmlres.zip into the
 * app's external html_res_zip folder only when the remote version is higher or the folder is
 * missing. resolveH5Url prefers a copy bundled in assets and otherwise points into that extracted
 * folder.
 */
package com.lorsavio.lib.common.htmlres;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.util.ArchiveExtractor;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;

public class HtmlResZipUtil {

    /**
     * Computed once when the class loads, so AbstractBasicApplication.app must already be set; it
     * is null when the system reports no external files directory.
     */
    public static String imHeadDir = externalDirPath("im_head");

    /**
     * Returns the path of the app-specific external directory for the given type, or null when
     * none is available.
     */
    private static String externalDirPath(String type) {
        File dir = AbstractBasicApplication.app.getExternalFilesDir(type);
        return dir == null ? null : dir.getPath();
    }

    /**
     * 返回zip的URL地址的前半段
     */
    public static String getBaseUrl() {
        // The host is a setting: DbEditor "httpurl_htmlres_action", else the server address
        // (BaseApplication.getBaseUrl), else the packages' own host.
        String host = DbEditor.INSTANCE.getString("httpurl_htmlres_action", BaseApplication.getBaseUrl());
        // If both the stored setting and the server address are empty, a built-in default host is
        // used.
        if (TextUtils.isEmpty(host)) {
            host = "https://res.app-server.example:8082/";
        }
        // Test mode selects the html_res_zip_test folder instead of html_res_zip_new on the same
        // host.
        if (BaseApplication.isIsTestHtmlRes()) {
            return StringUtils.joinUrl(host, "html_res_zip_test");
        }
        else {
            return StringUtils.joinUrl(host, "html_res_zip_new");
        }
    }

    /**
     * 解析H5zip包的网页文件路径
     * @param assetsPath 指定assets文件路径，优先在assets内部查询
     * @param htmlPath 相对html_res_zip目录的网页资源文件路径
     */
    public static String resolveH5Url(Context context, String assetsPath, String htmlPath) {
        // An empty assetsPath shows an error toast and returns null instead of a URL.
        if (TextUtils.isEmpty(assetsPath)) {
            CommonTools.showErrorToast(context, "解析路径为空！");
            return null;
        }

        // htmlPath is appended with no separator, so an empty value means the package root and any
        // slash it needs must be part of htmlPath itself.
        if (TextUtils.isEmpty(htmlPath)) {
            htmlPath = "";
        }

        String u = null;
        try {
            //优先获取assets文件
            AssetManager am = context.getAssets();
            String path = StringUtils.joinUrl("html_res_zip", assetsPath);
            // Opening and closing the stream only tests that the asset exists; any exception
            // leaves u null and moves on to external storage.
            am.open(path).close();
            u = "file:///android_asset/" + path + htmlPath;
        } catch (Exception e) {
            //资源获取异常的步骤静默跳过
        }

        // The external URL is built without checking that the file exists, so it may point at a
        // package not yet extracted.
        if (u == null) {
            //获取SD卡url路径
            File dirFile = context.getExternalFilesDir("html_res_zip");
            if (dirFile == null) {
                CommonTools.showErrorToast(context, "请检查SD卡！");
                return null;
            }
            u = StringUtils.joinUrl("file://" + dirFile.getPath(), assetsPath + htmlPath);
        }
        return u;
    }

    /**
     * 根据注册菜单中的菜单guid初始化对应的H5资源压缩包
     *
     * @param menuGuid 注册的菜单guid
     */
    public static void initH5ResFromMenu(String menuGuid) {
        // A menu that fetchMenuName cannot name is only logged and nothing is downloaded.
        String menuName = MenuItem.fetchMenuName(menuGuid);
        if (TextUtils.isEmpty(menuName)) {
            DebugLog.logInfo("WaitActivity", "initSaleData-initH5ResZipData menu not found,guid=" + menuGuid);
        } else {
            // The menu GUID is both the last URL segment and the local folder name, so its
            // recorded version key is zip_version_ plus the GUID.
            boolean ret = HtmlResZipUtil.unzipH5Res(HtmlResZipUtil.getBaseUrl() + File.separator + menuGuid, menuGuid);
            DebugLog.logInfo("WaitActivity", "initSaleData-initH5ResZipData " + menuName + ":" + ret + ",guid=" + menuGuid);
        }
    }

    /**
     * 根据zip包路径初始化对应的H5资源压缩包
     *
     * @param zipPath zip包路径
     */
    public static void initH5ResZip(String zipPath) {
        // Like initH5ResFromMenu but with no menu lookup; zipPath serves as both the URL segment
        // and the folder name.
        boolean ret = HtmlResZipUtil.unzipH5Res(HtmlResZipUtil.getBaseUrl() + File.separator + zipPath, zipPath);
        DebugLog.logInfo("WaitActivity", "initSaleData-initH5ResZipData succ=" + ret + ",guid=" + zipPath);
    }

    /**
     * 根据网络url地址解压zip压缩包到本地
     *
     * @param url 网络url路径
     * @param zipName 本地解压缩所属文件夹目录（对应H5zip包文件名）
     * @return true：操作成功
     */
    public static boolean unzipH5Res(String url, String zipName) {
        // Always runs the version check and never forces the download.
        return unzipH5ResIfChanged(url, zipName, false);
    }

    /**
     * 如果远程的文件变化了或者本地文件丢失，需要覆盖下载解压
     *
     * @param url 目标文件的网络地址
     * @param zipName 压缩目标保存指定文件夹名
     * @param downloadAnyway 强制否决检查，不管本地有没有，都下载
     */
    public static boolean unzipH5ResIfChanged(String url, String zipName, boolean downloadAnyway) {
        try {
            File dirFile = AbstractBasicApplication.app.getExternalFilesDir("html_res_zip");
            if (dirFile == null) {
                return false;
            }

            if (TextUtils.isEmpty(zipName)) {
                // An empty zipName takes the last URL segment, so a URL ending in /abc extracts
                // into html_res_zip/abc.
                zipName = url.substring(url.lastIndexOf("/") + 1);
            }
            String localPath = dirFile.getPath();
            File unzipDirFile = new File(localPath + File.separator + zipName);

            if (downloadAnyway == true) {
                // Forced extraction skips checkinfo.json and records no version, so later unforced
                // calls still compare against the previously stored one.
                return ArchiveExtractor.extractArchive(url + File.separator + "htmlres.zip", unzipDirFile);
            }

            //更新压缩包中的文件之前，需要比对判断前后压缩包版本是否是同一个
            String checkUrl = url + File.separator + "checkinfo.json";

            //读取版本信息文件内容
            String localCheckInfo = DownloadUtil.downloadString(checkUrl);
            //下载异常，不作动作
            if (TextUtils.isEmpty(localCheckInfo)) {
                // A failed or empty version download returns false and leaves the existing files
                // as they are.
                return false;
            }

            JSONObject localCheckInfoJson = JSON.parseObject(localCheckInfo);
            // The version comes from the downloaded checkinfo.json; the stored number is read
            // separately below, with 0 when nothing was recorded.
            int localVersionCode = NumberUtil.parseInt(localCheckInfoJson.getString("version"));  //远程压缩包版本

            //读取本地已解压的版本号
            int unzippedLocalVersion = DbEditor.INSTANCE.getInt("zip_version_" + zipName, 0);

            //如果新的版本跟旧版本一样，不用重新解压
            if (localVersionCode > unzippedLocalVersion || !unzipDirFile.exists()) {
                DebugLog.logInfo("CommonParams", "压缩包资源文件版本有变动-->version:" + localVersionCode + ",url:" + url);
                //重新解压
                boolean ret = ArchiveExtractor.extractArchive(url + File.separator + "htmlres.zip", unzipDirFile);
                // The version is recorded only after a successful extraction, so a failed one is
                // retried on the next call.
                if (ret) {
                    //记录版本信息
                    DbEditor.INSTANCE.putPromptly("zip_version_" + zipName, Integer.valueOf(localVersionCode));
                }
                return ret;
            } else {
                DebugLog.logInfo("CommonParams", "压缩包资源文件版本无变化-->version:" + localVersionCode + ",url:" + url);
            }

        } catch (Exception e) {
            // Any exception, such as a version file that is not valid JSON, is printed and
            // reported as false.
            e.printStackTrace();
            return false;
        }

        // Reached only when versions match and the folder exists, which counts as success.
        return true;
    }

}
