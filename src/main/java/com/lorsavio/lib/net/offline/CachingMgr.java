/*
 * Manages the local offline-request table and its cached photo files. New requests are wrapped as
 * OfflineInfo rows flagged "cache" and stored through OfflineCachingService. Rows are later marked
 * "fail", deleted singly, or purged by age, and the purge reports through EventBus and a Handler.
 * Counts by flag and photo lookups read the same table and the app's external or internal
 * "caching/photos" folders.
 */
package com.lorsavio.lib.net.offline;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CachingMgr {
    /**
     * 删除离线信息
     */
    public static void deleteOfflineInfo(OfflineInfo info) {
        if (info == null) return;
        String sql = "delete from offlinedatainfo where id = ?";
        // The row is removed before its photo file, and the file is deleted only when the record
        // is flagged as a file.
        DbOperations.execSql(sql, new Object[] { info.getId() });
        // 删除离线文件
        if (info.isIsfile()) {
            FileUtil.deleteFile(getCacheFile(info.getFilenames()));
        }
    }

    public static void deleteById(String id) {
        // Null or empty ids are ignored, and unlike deleteOfflineInfo no cached file is removed
        // here.
        if (TextUtils.isEmpty(id)) return;
        String sql = "delete from offlinedatainfo where id = ?";
        DbOperations.execSql(sql, new Object[] { id });
    }

    /**
     * 清除过期缓存
     */
    public static void clearExpired(final Handler handler) {
        // The retention period in days defaults to 7 when no setting is stored.
        final int expiredDayCount = DbEditor.INSTANCE.getInt("offlinedata_dayNumBeforeDel", 7);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String sql = "delete from offlinedatainfo where offlinetime < ?;";
                // The 24L keeps the millisecond product in long arithmetic, so large day counts do
                // not overflow int. For 7 days the cutoff is now minus 604,800,000 ms.
                boolean suc = DbOperations.execSql(sql, new Object[]{System.currentTimeMillis() - expiredDayCount*24L*60*60*1000});
                if(suc){
                    // On success the event tells listeners that cached data changed, then the
                    // handler gets message 1; on failure it gets message 2. The handler must
                    // therefore be non-null.
                    EventBus.getDefault().post(new OfflineNameHolder("TYPE_CACHING"));
                    DebugLog.logInfo("CachingMgr", "清除过期数据成功。");
                    handler.sendEmptyMessage(1);
                } else {
                    DebugLog.logError("CachingMgr", "清除过期数据失败！");
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * 根据缓存的类型，返回对应缓存的数量
     */
    public static String countByFlags(String[] featureCodes) {
        String countCacheOfflineSql;
        if (featureCodes != null && featureCodes.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) num from offlinedatainfo where visible = 'true' and flag in (");
            for (String featureCode : featureCodes) {
                // 转义单引号，防止拼接SQL时出错
                sb.append("'" + String.valueOf(featureCode).replace("'", "''") + "',");
            }
            // Drops the trailing comma left by the last element.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(");");
            countCacheOfflineSql = sb.toString();
        } else {
            // With no codes given, every visible row except those flagged "temporary" is counted.
            countCacheOfflineSql = "select count(*) num from offlinedatainfo where visible = 'true' and flag <> 'temporary'";
        }
        Map<String, String> map = DbOperations.getUniqueMap(countCacheOfflineSql, null);
        // Returns "0" when the query yields no map.
        return map != null ? map.get("num") : "0";
    }

    /**
     * 根据缓存的文件名，返回缓存的File
     * @param filename 缓存照片的文件名
     */
    public static File getCacheFile(String filename) {
        File file;
        String cacheDir;
        // Prefers the app's external "caching" directory and uses the internal files directory
        // only when external storage is unavailable.
        File dirFiles = AbstractBasicApplication.app.getExternalFilesDir("caching");
        if (dirFiles != null) {
            cacheDir = dirFiles.getPath() + File.separator + "photos/";
        } else {
            cacheDir = AbstractBasicApplication.app.getFilesDir().getPath() + File.separator + "caching" + File.separator + "photos/";
        }
        // 首先查找特定sdcard下的cache文件夹
        file = new File(cacheDir + filename + ".jpg");
        if (file.exists()) {
            return file;
        }
        // 如果在上面的目录没找到，去内部文件中查找
        cacheDir = AbstractBasicApplication.app.getFilesDir().getPath() + File.separator + "caching" + File.separator + "photos/";
        file = new File(cacheDir + filename + ".jpg");
        if (file.exists()) {
            return file;
        }
        // 最后，再次去外部空间的缓存目录下查找
        dirFiles = AbstractBasicApplication.app.getExternalFilesDir("caching");
        if (dirFiles != null) {
            cacheDir = dirFiles.getPath() + File.separator + "photos/";
        }
        // When nothing exists, a File is still returned, pointing to the external path if
        // available or else the internal one, and callers must check that it exists.
        file = new File(cacheDir + filename + ".jpg");
        return file;
    }

    /**
     * 离线缓存
     */
    public static void cacheRequest(String id, NetPostMgr.NetWorkParam netFragParam) {
        if (TextUtils.isEmpty(id)) {
            // A missing id gets a fresh GUID, so each cached request has a row key.
            id = StringUtils.generateGuid();
        }
        OfflineInfo info = new OfflineInfo();
        info.setId(id);
        info.setFlag("cache");
        info.setCloudurl(netFragParam.getCloudUrl());
        info.setUrl(netFragParam.getUrl());
        info.setFilecategory(netFragParam.getFileCategory());
        info.setOfflinetime(TimeUtil.getCurrentTimeMillis());
        info.setComments(netFragParam.getComments());
        // Request caching never stores a file, so deleteOfflineInfo will not try to remove a photo
        // for these rows.
        info.setIsfile(false);
        info.setJsondata(netFragParam.getJson());
        info.setFeaturecode(netFragParam.getFeatureCode());
        info.setModelcode(netFragParam.getCode());
        info.setShowname(netFragParam.getShowName());
        info.setVisible(netFragParam.isVisible());
        info.setShowclass(netFragParam.getShowClass());
        info.setOfflinedate(DateUtil.today());

        OfflineCachingService.cacheOfflineData(AbstractBasicApplication.app, info);
    }

    /**
     * 标记上传失败的离线任务
     * @param id 任务id
     * @param failMessage 失败信息
     */
    public static void markFailed(String id, String failMessage) {
        String sql = "update offlinedatainfo set flag = ? , failmessage = ? where id = ?";
        // Sets the flag to "fail", so the row no longer has the "cache" flag and countByFlags
        // counts it only when "fail" is among the requested codes.
        DbOperations.execSql(sql, new Object[] { "fail", failMessage, id });
    }
}
