/*
 * Acts as the app's central entry point for server calls. It builds JSON payloads for table
 * inserts, updates, deletes and queries, IM messages and file uploads, then hands them to
 * NetPostMgr, OkHttpMgr or FilePostMgr to send. The enum constructor registers the singleton with
 * NetPostMgr through setPostable, so NetPostMgr can reach the base URLs, token, signed common
 * header and special error handling overridden here. Most writer methods follow one pattern: fill
 * a JSONObject, wrap it in a NetWorkParam with an interface code, feature code, caching flag and
 * dialog flag, then post it either asynchronously to a NetResultListener or synchronously for a
 * ResponseInfo. Incremental sync is the one stateful path: getAdderDataSync pages through
 * query_inc_update replies, passes each page to an IParseAdderData handler through
 * handleAdderDataPage, and keeps the server timestamp in DbEditor so the next run resumes from
 * there.
 */
package com.lorsavio.lib.net.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.activity.LoginConflictAlertActivity;
import com.lorsavio.lib.net.bean.HistorySubInfo;
import com.lorsavio.lib.net.offline.CachingMgr;
import com.lorsavio.lib.net.okhttp.LargeFileUploadTask;
import com.lorsavio.lib.net.okhttp.TransListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.DownloadUI;
import com.lorsavio.lib.tool.util.SignUtil;
import com.lorsavio.net.config.NetConfigProvider;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.NetPostMgr.NetWorkParam;
import com.lorsavio.net.util.NetPostMgr.ResponseInfo;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.net.util.OkHttpMgr.ResultCallback;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求的统一接口
 */
public enum NetWorkMgr implements NetConfigProvider {
    INSTANCE;
    public static String TAG = NetWorkMgr.class.getSimpleName();
    /**
     * These four codes are the values IParseAdderData.parseAdderData and handleAdderDataPage
     * return. getAdderDataSync branches on them to fetch the next page, stop with success, reset
     * the stored timestamp and start again, or stop with failure.
     */
    public static final int RESULT_HANDLEADDER_CONTINUE = 1;  //数据解析可以继续增量更新
    public static final int RESULT_HANDLEADDER_COMPLETE = 2;  //数据解析全部完成了
    public static final int RESULT_HANDLEADDER_RESTART = 3;   //数据解析过程中需要重新开始获取全量 。如被删的表需要重建
    public static final int RESULT_HANDLEADDER_FAIL = 4;      //数据解析过程失败，需要重头再来

    public static final String FEATURECODE_SFA = "mobi2";  //助手模块 的featurecode
    public static final String FEATURECODE_IM = "mobi2"; //im模块 的featurecode

    /**
     * The constructor runs during enum class initialization, when INSTANCE is created. Any first
     * use of NetWorkMgr, even reading TAG, therefore registers this instance with NetPostMgr
     * before that code continues.
     */
    private NetWorkMgr() {
        NetPostMgr.INSTANCE.setPostable(this);
    }

    /**
     * Callback that stores one page of incremental rows. handleAdderDataPage passes the caller's
     * isAppend for page 1 and for an unpaged fetch (page -1), and passes false for page 2 onward.
     * An implementation that ignores the return contract can stall or restart the sync loop.
     */
    public interface IParseAdderData {
        // 返回1，表示已接收到的数据处理完了，可以继续增量更新
        // 返回2，表示已经全部处理完成，需要结束
        // 返回3，表示需要重新获取全量数据
        // 返回4，表示处理过程出错了
        int parseAdderData(JSONArray data, String tableName, String uniqueKey, boolean isAppend);
    }

    /**
     * Provider hook that hands an offline request to CachingMgr, keyed by feature code, so it can
     * be replayed later.
     */
    @Override
    public void saveOfflineTextData(String featureCode, NetPostMgr.NetWorkParam param) {
        CachingMgr.cacheRequest(featureCode, param);
    }

    /**
     * Provider hook that records a submitted request in the local submission history, using the
     * param's display name and comments.
     */
    @Override
    public void saveSubmitRecord(NetPostMgr.NetWorkParam param) {
        HistorySubInfo.insert(param.getShowName(), param.getComments());
    }

    @Override
    public String getBaseUrl() {
        return BaseApplication.getBaseUrl();
    }

    @Override
    public String getCloudBaseUrl() {
        return BaseApplication.getCloudBaseUrl();
    }

    /**
     * Builds a fresh signed header map on every call, so it must not be cached and reused. The
     * timestamp, user id and tenant id feed both the plain fields and the signature, so secret_key
     * only matches the data_time, emp_guid and tenant_id sent beside it.
     */
    @Override
    public JSONObject getCommonHeader() {
        String appid = AbstractBasicApplication.app.getString(R.string.project_appid);
        // The time is read once and reused for both the signature and data_time. Reading it twice
        // could give two different milliseconds and break the match.
        long dataTime = System.currentTimeMillis();
        String userGuid = BaseApplication.getCurrentUserId();
        String tntGuid = BaseApplication.getTenantId();
        // The signature covers a fixed string, the app id from resources, the literal platform
        // name, the timestamp, user id and tenant id, in that order. Changing the argument order
        // or any value changes the signature.
        String secretKey = SignUtil.sign("<sign-secret>", appid, "Android", dataTime, userGuid, tntGuid);
        JSONObject headers = new JSONObject();
        headers.put("app_id", appid);
        headers.put("app_type", "Android");
        headers.put("tenant_id", tntGuid);
        headers.put("emp_guid", userGuid);
        headers.put("data_time", Long.valueOf(dataTime));
        headers.put("secret_key", secretKey);
        return headers;
    }

    @Override
    public String getDeptId() {
        // Reads the department id from DbEditor. It returns an empty string, not null, when none
        // has been stored.
        return DbEditor.INSTANCE.getString("deptGuid", "");
    }

    @Override
    public String getHeaderContent() {
        return BaseApplication.getHeaderContent();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getTenantId() {
        return BaseApplication.getTenantId();
    }

    @Override
    public String getToken() {
        // The token comes from DbEditor with an empty-string default, so callers get "" before
        // login rather than null.
        return DbEditor.INSTANCE.getString("token", "");
    }

    @Override
    public String getUserId() {
        return BaseApplication.getCurrentUserId();
    }

    /**
     * Called with a parsed response. It handles two server codes itself and returns true for them,
     * otherwise false. Codes 10001 and 10002 both set the response state to 3 and open
     * LoginConflictAlertActivity with the server message. Only the boolean flag passed to the
     * alert differs: false for 10001, true for 10002. Any other code, for example 500, leaves the
     * info untouched and returns false.
     */
    @Override
    public boolean parseSpecialErrorInfo(NetPostMgr.ResponseInfo info) {
        int httpCode = info.getCode();
        String msg = info.getMsg();
        if (httpCode == 10001) {
            info.setState(3);
            LoginConflictAlertActivity.start(msg, false);
            return true;
        } else if (httpCode == 10002) {//账号已下线
            info.setState(3);
            LoginConflictAlertActivity.start(msg, true);
            return true;
        }
        return false;
    }

    @Override
    public void submitFile(String featureCode, NetWorkParam netWorkParam) {
        if (netWorkParam == null) {
            return;
        }
        List<File> files = netWorkParam.getFiles();
        if (files != null && !files.isEmpty()) {
            submitFilesByType(featureCode, netWorkParam, null);
        }
    }

    @Override
    public void submitFile(String featureCode, NetWorkParam netWorkParam, @NonNull CompletionCallback callback) {
        if (netWorkParam == null) {
            callback.onCompleted();
            return;
        }
        List<File> files = netWorkParam.getFiles();
        if (files != null && !files.isEmpty()) {
            submitFilesByType(featureCode, netWorkParam, callback);
            return;
        }
        callback.onCompleted();
    }

    /**
     * 根据参数类型提交文件
     *
     * @param featureCode
     * @param netWorkParam
     */
    private void submitFilesByType(String featureCode, @NonNull NetWorkParam netWorkParam, CompletionCallback callback) {

        // Chooses the FilePostMgr upload route from the param's file type. Three explicit types
        // map straight to the form, imgdt and H5 form routes. All other types fall through to a
        // choice between the normal file route and the microservice route.
        List<File> uploadFiles = netWorkParam.getFiles();
        int type = netWorkParam.getFileType();
        if (type == NetWorkParam.FILETYPE_FORM) {
            String url = netWorkParam.getUrl();
            FilePostMgr.INSTANCE.submitFilesByForm(uploadFiles, url, featureCode, callback);
        } else if (type == FilePostMgr.FILETYPE_IMGDT) {
            String url = netWorkParam.getUrl();
            FilePostMgr.INSTANCE.submitFilesByImgdtService(uploadFiles, url, featureCode, callback);
        } else if (type == FilePostMgr.FILETYPE_H5FORM) {
            String url = netWorkParam.getUrl();
            FilePostMgr.INSTANCE.submitFilesByH5Form(uploadFiles, url, featureCode, callback);
        } else {
            // Fallback branch. FILETYPE_NORMAL forces the normal route with the param's file flag.
            // FILETYPE_MICROSERVICE forces the microservice route with the param's file category.
            // Any other type value chooses from the cloud URL instead.
            boolean isFileModForm = true;
            if (type == NetWorkParam.FILETYPE_NORMAL) {
                isFileModForm = true;
            } else if (type == NetWorkParam.FILETYPE_MICROSERVICE) {
                isFileModForm = false;
            } else {
                // An unrecognised type uses the normal route when cloudUrl is empty and the
                // microservice route when it is set. For example, a param created by
                // execCloudInterface with no explicit type carries a cloudUrl, so it goes to
                // submitFilesByMicroService.
                isFileModForm = TextUtils.isEmpty(netWorkParam.getCloudUrl());
            }

            String url = netWorkParam.getUrl();
            if (isFileModForm) {
                FilePostMgr.INSTANCE.submitFilesByNormal(uploadFiles, url, featureCode, netWorkParam.getFileFlag(), callback);
            } else {
                FilePostMgr.INSTANCE.submitFilesByMicroService(uploadFiles, url, featureCode, netWorkParam.getFileCategory(), callback);
            }
        }
    }

    /**
     * 增量获取记录
     * page 分页，若为-1就不分页
     * return 1：表示已接收到的数据处理完了，可以继续增量更新
     * 2:表示已经全部处理完成，需要结束
     * 3:表示需要重新获取全量数据
     * 4:表示处理过程出错了
     */
    private int handleAdderDataPage(String growKey, String timeKey, int page, int maxCnt, String tableName, String uniqueKey, String result, IParseAdderData parseAdderData, boolean isAppend) {
        // The reply body is expected to hold a "gtime" string and a "data" array. If fastjson's
        // parseObject gets null or empty text it yields null, and the NullPointerException that
        // follows is caught below as FAIL.
        try {
            JSONObject json1 = JSON.parseObject(result);
            String max_gtime = json1.getString("gtime");
            JSONArray data = JSON.parseArray(json1.getString("data"));
            // A missing data array counts as finished, but unlike an empty array it does not store
            // the new timestamp. The next sync therefore repeats from the old one.
            if (data == null) {
                return RESULT_HANDLEADDER_COMPLETE;
            }
            int cnt = data.size();
            // An empty array stores the reply's gtime. It goes under timeKey when one is given,
            // otherwise under growKey, matching the key getAdderDataSync reads at start. The
            // commit makes the new timestamp last across restarts.
            if (cnt == 0) {
                //没有需要处理的数据，直接结束
                if (TextUtils.isEmpty(timeKey)) {
                    DbEditor.INSTANCE.put(growKey, max_gtime);
                } else {
                    DbEditor.INSTANCE.put(timeKey, max_gtime);
                }
                DbEditor.INSTANCE.commit();
                return RESULT_HANDLEADDER_COMPLETE;
            }
            // Only the first page (1) or an unpaged fetch (-1) may use the caller's append mode.
            // From page 2 on the handler always gets false, so each later page appends to rows
            // written by earlier pages instead of replacing them.
            int ret = parseAdderData.parseAdderData(data, tableName, uniqueKey, page > 1 ? false : isAppend);
            // Paged mode. A page is treated as the last one when it holds fewer rows than maxCnt.
            if (page > 0) {
                if (ret == RESULT_HANDLEADDER_CONTINUE) {
                    // With maxCnt 2000 and 4500 rows on the server, pages 1 and 2 each hold 2000
                    // and return CONTINUE. Page 3 holds 500, stores gtime and returns COMPLETE.
                    // With exactly 4000 rows, page 3 comes back empty and the empty-array branch
                    // above ends the sync.
                    if (maxCnt == cnt) {
                        //这一页处理成功,判断是否需要继续处理
                        return RESULT_HANDLEADDER_CONTINUE;
                    } else {
                        //不满一页,说明数据都处理完毕
                        if (TextUtils.isEmpty(timeKey)) {
                            DbEditor.INSTANCE.put(growKey, max_gtime);
                        } else {
                            DbEditor.INSTANCE.put(timeKey, max_gtime);
                        }
                        DbEditor.INSTANCE.commit();
                        return RESULT_HANDLEADDER_COMPLETE;
                    }
                } else {
                    // FAIL, RESTART or a handler-chosen COMPLETE are passed through unchanged. In
                    // this case no timestamp is stored.
                    return ret;
                }
            } else {
                // Unpaged mode never returns CONTINUE. Any handler result other than FAIL or
                // RESTART, including CONTINUE, stores gtime and ends with COMPLETE, so the
                // caller's loop runs just once.
                if (ret == RESULT_HANDLEADDER_FAIL || ret == RESULT_HANDLEADDER_RESTART) {
                    return ret;
                }
                //不是分页获取,说明数据都处理完毕
                if (TextUtils.isEmpty(timeKey)) {
                    DbEditor.INSTANCE.put(growKey, max_gtime);
                } else {
                    DbEditor.INSTANCE.put(timeKey, max_gtime);
                }
                DbEditor.INSTANCE.commit();
                return RESULT_HANDLEADDER_COMPLETE;
            }
        } catch (Exception e) {
            // Any exception, whether from parsing, the handler or DbEditor, becomes FAIL. The
            // caller then returns false, and the stored timestamp may not have moved.
            e.printStackTrace();
            return RESULT_HANDLEADDER_FAIL;
        }
    }


    public static void downloadFileByCloud(final BaseActivity mContext, final String url, final File file, DownloadUI.IDownload lis) {
        // Joins the relative path to the cloud base URL, then downloads asynchronously through
        // DownloadUI into the target file's parent directory under the same file name. The
        // progress text names the file being downloaded.
        String strurl = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), url);
        final String filePath = file.getParent();
        final String fileName = file.getName();
        String content = "正在下载" + fileName;
        DownloadUI download = new DownloadUI(mContext, content);
        download.setListener(lis);
        download.downloadAsync(strurl, filePath, fileName);
    }

    public static void downloadFileByCloud(final BaseActivity mContext, String category, String fileId, String tenantId,
                                           String user, final File file, DownloadUI.IDownload lis) {
        // Builds the file-service client_download URL from the category, tenant, file id and user.
        // Each value is concatenated as given, with no URL encoding in this method. The download
        // then runs asynchronously the same way as the path-based overload.
        String strurl = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(),
                "file-service/ui/client_download?category=" + category + "&tenant_id=" + tenantId + "&file_id=" + fileId + "&user=" + user);
        final String filePath = file.getParent();
        final String fileName = file.getName();
        String content = "正在下载" + fileName;
        DownloadUI download = new DownloadUI(mContext, content);
        download.setListener(lis);
        download.downloadAsync(strurl, filePath, fileName);
    }

    public static NetPostMgr.ResponseInfo parseResult(String requestId, String content) {
        // Static shortcut to NetPostMgr's parser, so callers that hold a raw reply and its request
        // id can get a ResponseInfo without touching INSTANCE.
        return NetPostMgr.INSTANCE.parseResult(requestId, content);
    }

    /**
     * 上传通知附件
     *
     * @param guid
     * @param file
     * @return
     */
    public ResponseInfo uploadAttachment(String guid, File file) {
        // Returns null for a null file without any request. Otherwise it blocks the calling thread
        // until the upload finishes and returns the parsed reply.
        if (file == null) {
            return null;
        }
        String featureCode = null;
        String requestId = StringUtils.generateGuid();
        String url = BaseApplication.getBaseUrl();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("guid", guid);
        jsonObj.put("name", file.getName());
        String data = jsonObj.toJSONString();
        if (DebugLog.enabled) {
            // One log line uses getTag() and the other TAG. Both give the same value, since getTag
            // returns TAG.
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post:" + data);
            DebugLog.logDebug(TAG, "requestId:" + requestId + ", uploadAttachment: " + file.getPath());
        }
        // getUrl turns the base URL, request id, interface code and JSON into the request URL,
        // with no feature code. So the guid and file name travel in the URL, and the file goes in
        // the body.
        String dateStr = NetPostMgr.INSTANCE.getUrl(url, requestId, featureCode, "upload_notice_attachment", data, true, null, null);
        // The file is posted through OkHttpMgr's file client. The request id generated above links
        // the reply back to this call in parseResult and in the debug log.
        String content = OkHttpMgr.getFileInstance().postSync(dateStr, null, file, null, true);
        return NetPostMgr.INSTANCE.parseResult(requestId, content);


    }

    /**
     * 上传附件
     *
     * @param guid
     * @param file
     * @return
     */
    public ResponseInfo uploadAttachment2(String guid, File file) {
        // Same flow as uploadAttachment. It differs only in the interface code sent,
        // upload_attachment instead of upload_notice_attachment.
        if (file == null) {
            return null;
        }
        String featureCode = null;
        String requestId = StringUtils.generateGuid();
        String url = BaseApplication.getBaseUrl();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("guid", guid);
        jsonObj.put("name", file.getName());
        String data = jsonObj.toJSONString();
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "requestId:" + requestId + ", post:" + data);
            DebugLog.logDebug(TAG, "requestId:" + requestId + ", uploadAttachment: " + file.getPath());
        }
        String dateStr = NetPostMgr.INSTANCE.getUrl(url, requestId, featureCode, "upload_attachment", data, true, null, null);
        String content = OkHttpMgr.getFileInstance().postSync(dateStr, null, file, null, true);
        return NetPostMgr.INSTANCE.parseResult(requestId, content);
    }

    /**
     * 上传到云服务
     *
     * @param category
     * @param fileId
     * @param file
     * @return
     */
    public ResponseInfo uploadFileToCloudSync(@NonNull String category, @Nullable String fileId, @NonNull File file, String compressionRatio) {
        // Synchronous pass-through. category and file must be non-null, and fileId may be null.
        // Compression handling is left to NetPostMgr.
        return NetPostMgr.INSTANCE.uploadFileToCloudSync(category, fileId, file, compressionRatio);
    }

    /*********************************  insert接口 *********************************************/

    /**
     * 往服务器插入一个tableName表的一条数据
     *
     * @param tableName
     * @param data
     */
    public String insert(String featureCode, String tableName, JSONObject data, boolean isCaching, final NetResultListener activity) {
        // Plain insert with no files and no before or after hooks. It returns the generated guid
        // from the full overload.
        return insert(featureCode, tableName, data, null, null, null, isCaching, activity);
    }

    /**
     * 往服务器插入一个tableName表的一条数据，返回生成的guid
     *
     * @param tableName
     * @param data
     * @param files
     * @param activity
     * @param caching
     */
    public String insert(String featureCode, String tableName, JSONObject data, List<File> files,
                         JSONArray beforeFuncs, JSONArray afterFuncs, boolean caching, final NetResultListener activity) {
        // Builds an insert_table_row request that always shows the loading UI. The payload is
        // {code: tableName, data, before, after}.
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCaching(caching);
        netWorkParam.setVisible(true);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        String guid = StringUtils.generateGuid();
        // The new guid is written into the caller's data object, so the caller's JSONObject is
        // changed. A null data throws here before anything is sent.
        data.put("guid", guid);
        jsonObj.put("data", data);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String strData = JSON.toJSONString(jsonObj);
        netWorkParam.setCode("insert_table_row");
        if (files != null) {
            // Files are copied into a new list, so later changes to the caller's list do not alter
            // the queued request.
            netWorkParam.setFiles(new ArrayList<File>(files));
        }
        netWorkParam.setJson(strData);
        netWorkParam.setFeatureCode(featureCode);
        // The final true is the show-loading-dialog flag of post. Caching is set on the param
        // itself.
        NetPostMgr.INSTANCE.post(netWorkParam, activity, true);
        // The guid is returned as soon as the request is queued, before the server confirms it.
        // Callers can use it to track the record, but must not assume it exists on the server yet.
        return guid;
    }

    /**
     * 往表formCode中插入数据
     *
     * @param formCode
     * @param guid
     * @param data
     * @param beforeFuncs
     * @param afterFuncs
     */
    public void form_insert(String featureCode, String formCode, String guid,
                            JSONObject data, JSONArray beforeFuncs, JSONArray afterFuncs, List<File> files, boolean caching, boolean isBlockUI, NetPostMgr.NetWorkParam netWorkParam, NetResultListener activity) {
        // Delegates with a null version, so no "version" key is sent.
        form_insert(featureCode, formCode, null, guid, data, beforeFuncs, afterFuncs, files, caching, isBlockUI, netWorkParam, activity);
    }


    /**
     * 往表formCode中插入数据，guid不为空时更新数据
     *
     * @param formCode
     * @param version
     * @param guid
     * @param data
     * @param beforeFuncs
     * @param afterFuncs
     */
    public void form_insert(String featureCode, String formCode, String version, String guid,
                            JSONObject data, JSONArray beforeFuncs, JSONArray afterFuncs, List<File> files, boolean caching, boolean isBlockUI, NetPostMgr.NetWorkParam netWorkParam, NetResultListener activity) {
        // A caller-supplied param is reused, and its code, json, files, caching, visibility and
        // feature code are overwritten below. Only fields not set here, such as a URL or file
        // type, survive from it.
        if (netWorkParam == null) {
            netWorkParam = new NetWorkParam();
        }
        netWorkParam.setVisible(isBlockUI);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", formCode);
        if (!TextUtils.isEmpty(version)) {
            jsonObj.put("version", version);
        }
        // An empty or null guid sends insert_table_row. A non-empty guid is added to the payload
        // and switches the request to update_table_row. So passing an existing row's guid turns
        // this into an update.
        if (!TextUtils.isEmpty(guid)) {
            jsonObj.put("guid", guid);
            netWorkParam.setCode("update_table_row");
        } else {
            netWorkParam.setCode("insert_table_row");
        }
        jsonObj.put("data", data);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        netWorkParam.setFiles(files);
        netWorkParam.setJson(jsonObj.toJSONString());
        netWorkParam.setCaching(caching);
        netWorkParam.setVisible(isBlockUI);
        netWorkParam.setFeatureCode(featureCode);
        NetPostMgr.INSTANCE.post(netWorkParam, activity, true);
    }

    /**
     * 以指定的接口编码提交表单数据，extraKey不为空时附带extraData
     */
    public void form_submit(String featureCode, String netCode, String formCode, String version, String guid,
                            JSONObject data, String extraKey, JSONObject extraData, JSONArray beforeFuncs, JSONArray afterFuncs,
                            List<File> files, boolean caching, boolean isBlockUI, NetResultListener activity) {
        // Like form_insert, but the caller picks the interface code, the guid never changes that
        // code, and one extra top-level key can be added.
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCode(netCode);
        netWorkParam.setVisible(isBlockUI);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", formCode);
        if (!TextUtils.isEmpty(version)) {
            jsonObj.put("version", version);
        }
        if (!TextUtils.isEmpty(guid)) {
            jsonObj.put("guid", guid);
        }
        jsonObj.put("data", data);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        // Any non-null extraKey is written, even with a null extraData. A key equal to one of
        // "code", "version", "guid", "data", "before" or "after" overwrites that field, because it
        // is put last.
        if (extraKey != null) {
            jsonObj.put(extraKey, extraData);
        }
        netWorkParam.setJson(jsonObj.toJSONString());
        netWorkParam.setFiles(files);
        netWorkParam.setCaching(caching);
        netWorkParam.setVisible(isBlockUI);
        netWorkParam.setFeatureCode(featureCode);
        NetPostMgr.INSTANCE.post(netWorkParam, activity, true);
    }

    /**
     * 往云服务的tableName表插入一条数据
     * @param tableName 表名
     * @param guid guid
     * @param values 数据
     * @param netResultListener
     */
    public void execCloudInsert(String tableName, String guid, final JSONObject values, final NetResultListener netResultListener) {
        // Overload resolution picks the afterFuncKey variant: the first null binds to the String
        // afterFuncKey and the second to the file list. So this sends an insert with no after-hook
        // key and no files.
        execCloudInsert(tableName, guid, null, values, null, netResultListener);
    }

    public ResponseInfo execCloudInterfaceSync(NetPostMgr.NetWorkParam netWorkParam, boolean isCaching) {
        // Synchronous post of a prepared param. isCaching is passed through unchanged.
        return NetPostMgr.INSTANCE.postSync(netWorkParam, isCaching);
    }

    public void execCloudInterface(NetPostMgr.NetWorkParam netWorkParam, NetResultListener activity, boolean isCaching) {
        // Asynchronous post of a prepared param. The third argument fills post's loading-dialog
        // slot.
        NetPostMgr.INSTANCE.post(netWorkParam, activity, isCaching);
    }

    /**
     * Deletes one row by guid through delete_table_row. It forwards to the six-argument postJson
     * with the feature code first, the interface code second, showName in the activeName slot and
     * the loading dialog shown.
     */
    public void delete(String featureCode, String tableName, String guid, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity, String showName ) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        jsonObj.put("guid", guid);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String data = jsonObj.toJSONString();
        postJson(featureCode,"delete_table_row", data, activity, showName, true);
    }

    public void update(String featureCode,String tableName, String guid, String version, JSONObject values,
                       JSONArray beforeFuncs, JSONArray afterFuncs, final NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        jsonObj.put("guid", guid);
        jsonObj.put("version", version);
        jsonObj.put("data", values);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String data = jsonObj.toJSONString();
        postJson(featureCode, "update_table_row", data, activity, showName, true);
    }

    /**
     * Same payload as update, but routed through the postJson overload that carries files with the
     * request.
     */
    public void updateWithFile(String featureCode,String tableName, String guid, String version, JSONObject values, List<File> files,JSONArray beforeFuncs, JSONArray afterFuncs, final NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        jsonObj.put("guid", guid);
        jsonObj.put("version", version);
        jsonObj.put("data", values);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String data = jsonObj.toJSONString();
        postJson(featureCode, "update_table_row", data, files,activity, showName, true);
    }

    /**
     * Same payload as updateWithFile, but the caller chooses the interface code instead of
     * update_table_row. tableName still fills the payload's "code" field.
     */
    public void updateWithFileByCode(String featureCode, String code, String tableName, String guid, String version, JSONObject values, List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, final NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        jsonObj.put("guid", guid);
        jsonObj.put("version", version);
        jsonObj.put("data", values);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String data = jsonObj.toJSONString();
        postJson(featureCode, code, data, files,activity, showName, true);
    }

    /**
     * 往服务器插入主表及子表的数据
     *
     * @param masterTableCode
     * @param subTableCode
     * @param masterData
     * @param files
     * @param activity
     */
    public void insert_mt(String featureCode, String masterTableCode, String subTableCode,
                          JSONObject masterData, JSONArray subTableDatas,
                          List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity) {
        // Online master/detail insert without an auto-number prefix. It runs through
        // insert_mt_offline with caching off and no display name or comments.
        insert_mt_offline(featureCode, masterTableCode, null, subTableCode, masterData, subTableDatas,
                files, beforeFuncs, afterFuncs, activity, false, null, null);
    }

    /**
     * 往服务器插入主表及子表的数据
     *
     * @param masterTableCode
     * @param autoNumPrefix
     * @param subTableCode
     * @param masterData
     * @param files
     * @param activity
     */
    public void insert_mt(String featureCode, String masterTableCode, String autoNumPrefix, String subTableCode,
                          JSONObject masterData, JSONArray subTableDatas,
                          List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity) {
        // Like the shorter insert_mt, but the auto-number prefix goes into the master part of the
        // payload.
        insert_mt_offline(featureCode, masterTableCode, autoNumPrefix, subTableCode, masterData, subTableDatas,
                files, beforeFuncs, afterFuncs, activity, false, null, null);
    }

    public void insert_mt_withcode(String featureCode, String netCode, String masterTableCode, String autoNumPrefix, String subTableCode,
                                   JSONObject masterData, JSONArray subTableDatas,
                                   List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity) {
        // Delegates with caching off and no display name or comments, so nothing is recorded in
        // submission history.
        insert_mt_withcode(featureCode, netCode, masterTableCode, autoNumPrefix, subTableCode, masterData, subTableDatas,
                files, beforeFuncs, afterFuncs, activity, false, null, null);
    }

    public void insert_mt_withcode(String featureCode, String netCode, String masterTableCode, String autoNumPrefix, String subTableCode,
                                   JSONObject masterData, JSONArray subTableDatas,
                                   List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity,
                                   boolean isCaching, String showName, String comments) {
        // Always takes the asynchronous branch, since isSync is false.
        insert_mt_withcode_sync(featureCode, netCode, masterTableCode, autoNumPrefix, subTableCode, masterData,
                subTableDatas, files, beforeFuncs, afterFuncs, activity, isCaching, showName, comments, false);
    }

    public void insert_mt_withcode_sync(String featureCode, String netCode, String masterTableCode, String autoNumPrefix, String subTableCode,
                                        JSONObject masterData, JSONArray subTableDatas,
                                        List<File> files, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity,
                                        boolean isCaching, String showName, String comments, boolean isSync) {
        // Builds the master/detail payload {m: {code, auto_num_prefix, data}, t: {code, data},
        // before, after}. The detail part holds the array of child rows. showName and comments go
        // on the param for the history and offline features.
        NetWorkParam netWorkParam = new NetWorkParam();
        JSONObject jsonObj = new JSONObject();
        JSONObject M = new JSONObject();
        JSONObject T = new JSONObject();
        M.put("code", masterTableCode);
        M.put("auto_num_prefix", autoNumPrefix);
        M.put("data", masterData);
        T.put("code", subTableCode);
        T.put("data", subTableDatas);
        jsonObj.put("m", M);
        jsonObj.put("t", T);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String data = JSON.toJSONString(jsonObj);
        netWorkParam.setCode(netCode);
        // Files are copied so later changes to the caller's list do not affect the request. A null
        // list leaves the param without files.
        if (files != null) {
            netWorkParam.setFiles(new ArrayList<File>(files));
        }
        netWorkParam.setJson(data);
        netWorkParam.setFeatureCode(featureCode);
        netWorkParam.setCaching(isCaching);
        netWorkParam.setVisible(true);
        netWorkParam.setShowName(showName);
        netWorkParam.setComments(comments);
        // With isSync the call blocks and passes true for both of NetPostMgr's four-argument
        // postSync flags. Otherwise it posts asynchronously with the loading dialog shown. Either
        // way the result reaches activity.
        if (isSync) {
            NetPostMgr.INSTANCE.postSync(netWorkParam, activity, true, true);
        } else {
            NetPostMgr.INSTANCE.post(netWorkParam, activity, true);
        }
    }

    /**
     * 往服务器插入主表及子表的数据，可离线缓存
     *
     * @param masterTableCode
     * @param autoNumPrefix
     * @param subTableCode
     * @param masterData
     * @param files
     * @param activity
     */
    public void insert_mt_offline(String featureCode, String masterTableCode, String autoNumPrefix, String subTableCode,
                                  JSONObject masterData, JSONArray subTableDatas, List<File> files,
                                  JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity,
                                  boolean isCaching, String showName, String comments) {
        // Master/detail insert with the fixed insert_table_mt code. Unlike insert_mt, it lets the
        // caller turn on caching and set history fields.
        insert_mt_withcode(featureCode, "insert_table_mt", masterTableCode, autoNumPrefix, subTableCode, masterData,
                subTableDatas, files, beforeFuncs, afterFuncs, activity, isCaching, showName, comments);
    }

    /**
     * 往服务器批量插入主表及子表的数据
     *
     * @param mData
     * @param tArr
     * @param beforeArr
     * @param afterArr
     * @param activity
     */
    public void insert_mt_batch(String featureCode, String master_table_code, String master_form_code, JSONObject mData, JSONArray tArr, JSONArray beforeArr, JSONArray afterArr, NetResultListener activity) {
        // Batch master/detail insert without caching or history fields.
        insert_mt_batch_offline(featureCode, master_table_code, master_form_code, mData, tArr, beforeArr, afterArr, activity, false, null, null);
    }

    public void insert_mt_batch_offline(String featureCode, String master_table_code, String master_form_code,
                                        JSONObject mData, JSONArray tArr, JSONArray beforeArr, JSONArray afterArr,
                                        NetResultListener activity, boolean isCaching, String showName, String comments) {
        // Batch variant. It sends insert_table_mt_batch with master_form_code in the detail code
        // slot and tArr as the detail data. It passes no auto-number prefix and no files.
        insert_mt_withcode(featureCode, "insert_table_mt_batch", master_table_code, null, master_form_code, mData, tArr,
                null, beforeArr, afterArr, activity, isCaching, showName, comments);
    }

    /**
     * Inserts several rows of one table in a single insert_multi_table_row request, with the
     * loading dialog shown.
     */
    public void insert_multi(String featureCode, String tableName, JSONArray data, JSONArray beforeFuncs, JSONArray afterFuncs, NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", tableName);
        jsonObj.put("data", data);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String strData = jsonObj.toJSONString();
        postJson(featureCode, "insert_multi_table_row", strData, activity, showName, true);
    }

    /**
     * queryKey查询接口
     *
     * @param queryKey
     * @param page
     * @param size
     * @param conditions
     */
    public void queryData(String featureCode, String queryKey, String page, String size, List<Condition> conditions, NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        // An empty or null queryKey returns at once without a request or any listener callback, so
        // a caller waiting on the listener gets nothing back.
        if (TextUtils.isEmpty(queryKey)) {
            return;
        }
        jsonObj.put("key", queryKey);
        JSONObject pageObj = null;
        // The pager is added only when page is non-empty. size is copied as given, even null. For
        // example, page "2" and size "20" send pager {page: "2", size: "20"} as strings.
        if (!TextUtils.isEmpty(page)) {
            pageObj = new JSONObject();
            pageObj.put("page", page);
            pageObj.put("size", size);
        }
        // Conditions are serialized by fastjson from the Condition getters, as objects with code,
        // op, type, value and value2. An empty list sends no "condition" key at all.
        if (conditions != null && conditions.size() > 0) {
            JSONArray condArr = new JSONArray();
            condArr.addAll(conditions);
            jsonObj.put("condition", condArr);
        }
        if (pageObj != null) {
            jsonObj.put("pager", pageObj);
        }
        String json = JSON.toJSONString(jsonObj);
        // Queries go through the six-argument postJson with the loading dialog off.
        postJson(featureCode, "query_data", json, activity, showName, false);
    }

    /**
     * queryKey查询接口，extra中的键值对会直接放到请求报文中
     *
     * @param queryKey
     * @param page
     * @param size
     * @param extra
     * @param conditions
     */
    public void queryData2(String featureCode, String queryKey, String page, String size,Map<String,String> extra, List<Condition> conditions, NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        // Like queryData, but uses query_data2 and copies each extra entry to the top level of the
        // request.
        if (TextUtils.isEmpty(queryKey)) {
            return;
        }
        jsonObj.put("key", queryKey);
        if (extra != null) {
            // Extra entries are written after "key", so an extra "key" replaces queryKey.
            // "condition" and "pager" are written after them and win over extra entries of the
            // same name.
            for(String k: extra.keySet()){
                jsonObj.put(k,extra.get(k));
            }
        }
        JSONObject pageObj = null;
        if (!TextUtils.isEmpty(page)) {
            pageObj = new JSONObject();
            pageObj.put("page", page);
            pageObj.put("size", size);
        }
        if (conditions != null && conditions.size() > 0) {
            JSONArray condArr = new JSONArray();
            condArr.addAll(conditions);
            jsonObj.put("condition", condArr);
        }
        if (pageObj != null) {
            jsonObj.put("pager", pageObj);
        }
        String json = JSON.toJSONString(jsonObj);
        postJson(featureCode, "query_data2", json, activity, showName, false);
    }

    /**
     * Blocking form of queryData. It returns a ResponseInfo instead of calling a listener.
     */
    public NetPostMgr.ResponseInfo queryDataSync(String featureCode, String queryKey, String page, String size, List<Condition> conditions, String host) {
        JSONObject jsonObj = new JSONObject();
        if (TextUtils.isEmpty(queryKey)) {
            // An empty queryKey gets a local response with state 2 and an explanatory message,
            // without touching the network.
            NetPostMgr.ResponseInfo result = new NetPostMgr.ResponseInfo();
            result.setState(2);
            result.setMsg("请求接口为空");
            return result;
        }
        jsonObj.put("key", queryKey);
        JSONObject pageObj = null;
        if (!TextUtils.isEmpty(page)) {
            pageObj = new JSONObject();
            pageObj.put("page", page);
            pageObj.put("size", size);
        }
        if (conditions != null && conditions.size() > 0) {
            JSONArray condArr = new JSONArray();
            condArr.addAll(conditions);
            jsonObj.put("condition", condArr);
        }
        if (pageObj != null) {
            jsonObj.put("pager", pageObj);
        }
        String json = JSON.toJSONString(jsonObj);
        // The two final false values turn off the loading dialog and the last postJsonSync flag.
        // postCommonHeaderJsonSync sets that flag to true.
        NetPostMgr.ResponseInfo result = NetPostMgr.INSTANCE.postJsonSync(featureCode, "query_data", json, host, false, false);
        return result;
    }

    /**
     * Identical to queryDataSync except for the query_biz_data interface code.
     */
    public NetPostMgr.ResponseInfo queryBizDataSync(String featureCode, String queryKey, String page, String size, List<Condition> conditions, String host) {
        JSONObject jsonObj = new JSONObject();
        if (TextUtils.isEmpty(queryKey)) {
            NetPostMgr.ResponseInfo result = new NetPostMgr.ResponseInfo();
            result.setState(2);
            result.setMsg("请求接口为空");
            return result;
        }
        jsonObj.put("key", queryKey);
        JSONObject pageObj = null;
        if (!TextUtils.isEmpty(page)) {
            pageObj = new JSONObject();
            pageObj.put("page", page);
            pageObj.put("size", size);
        }
        if (conditions != null && conditions.size() > 0) {
            JSONArray condArr = new JSONArray();
            condArr.addAll(conditions);
            jsonObj.put("condition", condArr);
        }
        if (pageObj != null) {
            jsonObj.put("pager", pageObj);
        }
        String json = JSON.toJSONString(jsonObj);
        NetPostMgr.ResponseInfo result = NetPostMgr.INSTANCE.postJsonSync(featureCode, "query_biz_data", json, host, false, false);
        return result;
    }

    /**
     * 主子表数据的queryKey查询接口
     *
     * @param queryKey
     * @param conditions
     */
    public void queryDataMt(String featureCode, String queryKey, List<Condition> conditions, NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        // Master/detail query. It sends only the key and conditions, with no pager, and returns
        // silently when queryKey is empty.
        if (TextUtils.isEmpty(queryKey)) {
            return;
        }
        jsonObj.put("key", queryKey);
        if (conditions != null && conditions.size() > 0) {
            JSONArray condArr = new JSONArray();
            condArr.addAll(conditions);
            jsonObj.put("condition", condArr);
        }
        String json = JSON.toJSONString(jsonObj);
        postJson(featureCode, "query_data_mt", json, activity, showName, false);
    }

    /**
     * Same payload as the first insert_multi, but routed through the postJson overload that
     * carries files.
     */
    public void insert_multi(String featureCode, String formCode, JSONArray data, JSONArray beforeFuncs, JSONArray afterFuncs, ArrayList<File> files, NetResultListener activity, String showName) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("code", formCode);
        jsonObj.put("data", data);
        jsonObj.put("before", beforeFuncs);
        jsonObj.put("after", afterFuncs);
        String strData = jsonObj.toJSONString();
        postJson(featureCode, "insert_multi_table_row", strData, files,activity, showName, true);

    }

    public void post(String path, String featureCode, String json, File file, NetResultListener netResultListener, String activeName, boolean isShowloadingDialog) {
        // Straight pass-through to NetPostMgr.post with one optional file.
        NetPostMgr.INSTANCE.post(path, featureCode, json, file, netResultListener, activeName, isShowloadingDialog);
    }

    /**
     * 通过POST请求，提交服务接口的参数
     *
     * @param netWorkParam 请求参数
     * @param activity
     */
    public void post(NetWorkParam netWorkParam, NetResultListener activity, boolean isShowloadingDialog) {
        // Posts a prepared param asynchronously. The boolean controls only the loading dialog.
        NetPostMgr.INSTANCE.post(netWorkParam, activity, isShowloadingDialog);
    }

    public void execGet(String path, String featureCode, JSONObject param, NetResultListener activity, String activeName) {
        // GET pass-through that labels the request with an activity name.
        NetPostMgr.INSTANCE.execGet(path, featureCode, param, activity, activeName);
    }

    public void execGet(String path, String featureCode, JSONObject param, NetResultListener activity, int requestType) {
        // GET pass-through that passes a request-type code instead of a name.
        NetPostMgr.INSTANCE.execGet(path, featureCode, param, activity, requestType);
    }

    public NetPostMgr.ResponseInfo execGetSync(String path, String featureCode, JSONObject param, String activeName) {
        // Blocking GET that returns the parsed response.
        return NetPostMgr.INSTANCE.execGetSync(path, featureCode, param, activeName);
    }

    public NetPostMgr.ResponseInfo postSync(NetPostMgr.NetWorkParam netWorkParam, boolean isCaching) {
        // Blocking post with no listener and no loading dialog. Only caching is configurable.
        return NetPostMgr.INSTANCE.postSync(netWorkParam, null, false, isCaching);
    }

    public NetPostMgr.ResponseInfo postSync(NetPostMgr.NetWorkParam netWorkParam, NetResultListener activity, boolean isShowloadingDialog, boolean isCaching) {
        // Passes a null feature code to NetPostMgr's five-argument postSync, so the feature code
        // carried by the param applies.
        return NetPostMgr.INSTANCE.postSync(null, netWorkParam, activity, isShowloadingDialog, isCaching);
    }

    public NetPostMgr.ResponseInfo postSync(String featureCode, NetPostMgr.NetWorkParam netWorkParam, NetResultListener activity, boolean isShowloadingDialog, boolean isCaching) {
        return NetPostMgr.INSTANCE.postSync(featureCode, netWorkParam, activity, isShowloadingDialog, isCaching);
    }

    /**
     * 离线缓存的数据同步
     *
     * @param featureCode
     * @param netWorkParam
     * @param isCaching
     * @return
     */
    public NetPostMgr.ResponseInfo postOfflineDataSync(String featureCode, NetWorkParam netWorkParam, boolean isCaching) {
        // Used when replaying offline cache entries. It is blocking, with no listener and no
        // dialog, and the caller chooses whether the request may be cached again.
        return NetPostMgr.INSTANCE.postSync(featureCode, netWorkParam, null, false, isCaching);
    }

    public NetPostMgr.ResponseInfo postJsonSync(String path, String featureCode, String json, String activeName, boolean isShowloadingDialog) {
        // Blocking JSON post without the common header (final flag false).
        return NetPostMgr.INSTANCE.postJsonSync(path, featureCode, json, activeName, isShowloadingDialog, false);
    }

    public void postJson(String path, String featureCode, String json, List<File> files, NetResultListener netResultListener, String activeName, boolean isShowloadingDialog) {
        // Async JSON post with files, without the common header.
        NetPostMgr.INSTANCE.postJson(path, featureCode, json, files, netResultListener, activeName, isShowloadingDialog, false);
    }

    public void postJson(String path, String featureCode, String json, NetResultListener netResultListener, String activeName, boolean isShowloadingDialog) {
        // Async JSON post without files or the common header.
        NetPostMgr.INSTANCE.postJson(path, featureCode, json, netResultListener, activeName, isShowloadingDialog, false);
    }

    public void postCommonHeaderJson(String path, String featureCode, String json, List<File> files, NetResultListener netResultListener, String activeName, boolean isShowloadingDialog) {
        // Same as postJson with files, but the final true asks NetPostMgr for the common-header
        // variant that getCommonHeader supplies.
        NetPostMgr.INSTANCE.postJson(path, featureCode, json, files, netResultListener, activeName, isShowloadingDialog, true);
    }

    public void postCommonHeaderJson(String path, String featureCode, String json, NetResultListener netResultListener, String activeName, boolean isShowloadingDialog) {
        // Common-header variant of the file-less postJson.
        NetPostMgr.INSTANCE.postJson(path, featureCode, json, netResultListener, activeName, isShowloadingDialog, true);
    }

    public NetPostMgr.ResponseInfo postCommonHeaderJsonSync(String path, String featureCode, String json, String activeName, boolean isShowloadingDialog) {
        // Blocking common-header JSON post.
        return NetPostMgr.INSTANCE.postJsonSync(path, featureCode, json, activeName, isShowloadingDialog, true);
    }

    public void postH5(NetWorkParam netWorkParam, ResultCallback resultCallback) {
        // Pass-through for H5 requests. The reply goes to an OkHttpMgr ResultCallback instead of a
        // NetResultListener.
        NetPostMgr.INSTANCE.postH5(netWorkParam, resultCallback);
    }

    public void submitByFormBody(String featureCode, String url, JSONObject data, List<File> files, NetResultListener netResultListener) {
        // Pass-through for a form-encoded submission with optional files.
        NetPostMgr.INSTANCE.submitByFormBody(featureCode, url, data, files, netResultListener);
    }

    public void sendIMBytes(String msgType, JSONObject msgData, File file, final NetResultListener netResultListener) {
        // Sends one IM message as a multipart request to im-send-byte on the cloud base URL. A
        // fresh request id ties the debug log to the reply handling.
        String requestId = StringUtils.generateGuid();
        if (msgData != null && DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post:" + msgData.toJSONString());
        }
        // The IM tenant id and mobile number come from DbEditor with empty defaults. If they are
        // missing, the query string carries empty values instead of failing here.
        String imTenantId = DbEditor.INSTANCE.getString("imTenantId","");
        String mobile = DbEditor.INSTANCE.getString("mobile","");
        String path = "message-service/im-send-byte?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
        String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
        if (DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The message JSON is a form part named "data" with the file name "json". A null msgData
        // leaves it out.
        if(msgData!=null){
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), msgData.toJSONString());
            builder.addFormDataPart("data", "json", body);
        }
        // The optional file goes in a part named "body", with its name encoded by FileUtil.
        if (file != null) {
            String fileName = FileUtil.encodeFileName(file.getName());
            OkHttpMgr.addFilePart(builder, "body", fileName, file);
        }

        // Posted asynchronously with a null tag. A success reply goes through NetPostMgr's
        // standard result handling with the same request id.
        OkHttpMgr.getInstance().postMultipartAsync(url, builder, null, new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String content) {
                NetPostMgr.INSTANCE.handleWhenReceiveResult(requestId, null, content, null, netResultListener);
            }

            @Override
            public void onFailure(Integer errorCode) {
                // Any transport failure, whatever the error code, reaches the listener as
                // onTimeout, after an optional log line.
                if (DebugLog.enabled) {

                    DebugLog.logDebug(getTag(), "requestId:" + requestId + ", return--> responseCode = " + errorCode);
                }
                if (netResultListener != null) {
                    netResultListener.onTimeout();
                }
            }
        });
    }

    public NetPostMgr.ResponseInfo sendIMMessageSync(String msgType, JSONObject msgData, List<File> files, String activeName, boolean forceMultipart) {
        // Blocking IM send that returns the parsed reply. It chooses between a plain JSON endpoint
        // and a multipart endpoint.
        String requestId = StringUtils.generateGuid();
        if (msgData != null && DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post:" + msgData.toJSONString());
        }
        String imTenantId = DbEditor.INSTANCE.getString("imTenantId","");
        String mobile = DbEditor.INSTANCE.getString("mobile","");
        String content;
        // The JSON endpoint im-send-json is used only when forceMultipart is false and there are
        // no files. For example, forceMultipart true with an empty list still sends a multipart
        // request to im-send-msg holding just the JSON part.
        if (!forceMultipart && (files == null || files.isEmpty())) { //不带文件
            String path = "message-service/im-send-json?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
            String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
            if (DebugLog.enabled) {
                DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
            }
            String data = null;
            if (msgData != null) {
                data = msgData.toJSONString();
            }
            // The JSON body may be null when msgData is null. The request goes through OkHttpMgr's
            // JSON client.
            content = OkHttpMgr.getJsonInstance().postSync(url, data, null, activeName, true);
        } else {  //带文件
            String path = "message-service/im-send-msg?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
            String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
            if (DebugLog.enabled) {
                DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if(msgData!=null){
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), msgData.toJSONString());
                builder.addFormDataPart("data", "json", body);
            }

            // 对文件进行逐一添加处理
            if (files != null && !files.isEmpty()) {
                // Every file is added under the same part name "data" as the JSON part. The
                // receiver tells them apart by file name, and the JSON part is named "json".
                for (File file : files) {
                    String fileName = FileUtil.encodeFileName(file.getName());
                    OkHttpMgr.addFilePart(builder, "data", fileName, file);
                }
            }
            // postMultipartSync blocks until the reply arrives. Both branches feed their raw
            // content to parseResult with the request id.
            content = OkHttpMgr.getInstance().postMultipartSync(url, builder, activeName);
        }
        return NetPostMgr.INSTANCE.parseResult(requestId, content);
    }

    public void sendIMMessage(String msgType, JSONObject msgData, List<File> files, final NetResultListener netResultListener, String activeName, boolean forceMultipart) {
        // Asynchronous counterpart of sendIMMessageSync, with the same endpoint choice and
        // multipart layout. Every outcome is reported through the listener.
        String requestId = StringUtils.generateGuid();
        if (msgData != null && DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post:" + msgData.toJSONString());
        }
        String imTenantId = DbEditor.INSTANCE.getString("imTenantId","");
        String mobile = DbEditor.INSTANCE.getString("mobile","");
        if (!forceMultipart && (files == null || files.isEmpty())) { //不带文件
            String path = "message-service/im-send-json?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
            String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
            if (DebugLog.enabled) {
                DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
            }
            String data = null;
            if (msgData != null) {
                data = msgData.toJSONString();
            }
            // Async JSON post tagged with activeName. Success goes through NetPostMgr's result
            // handling, and any failure is reported as onTimeout.
            OkHttpMgr.getJsonInstance().postAsync(url, data, null, new OkHttpMgr.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    NetPostMgr.INSTANCE.handleWhenReceiveResult(requestId, null, result, null, netResultListener);
                }

                @Override
                public void onFailure(Integer errorCode) {
                    if (DebugLog.enabled) {

                        DebugLog.logDebug(getTag(), "requestId:" + requestId + ", return--> responseCode = " + errorCode);
                    }
                    if (netResultListener != null) {
                        netResultListener.onTimeout();
                    }
                }
            }, activeName, true);

        } else {  //带文件
            String path = "message-service/im-send-msg?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
            String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
            if (DebugLog.enabled) {
                DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if(msgData!=null){
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), msgData.toJSONString());
                builder.addFormDataPart("data", "json", body);
            }

            // 对文件进行逐一添加处理
            if (files != null && !files.isEmpty()) {
                for (File file : files) {
                    String fileName = FileUtil.encodeFileName(file.getName());
                    OkHttpMgr.addFilePart(builder, "data", fileName, file);
                }
            }

            // Unlike sendIMBytes, this multipart post is tagged with activeName. Failure handling
            // is the same.
            OkHttpMgr.getInstance().postMultipartAsync(url, builder, activeName, new OkHttpMgr.ResultCallback() {
                @Override
                public void onSuccess(String content) {
                    NetPostMgr.INSTANCE.handleWhenReceiveResult(requestId, null, content, null, netResultListener);
                }

                @Override
                public void onFailure(Integer errorCode) {
                    if (DebugLog.enabled) {

                        DebugLog.logDebug(getTag(), "requestId:" + requestId + ", return--> responseCode = " + errorCode);
                    }
                    if (netResultListener != null) {
                        netResultListener.onTimeout();
                    }
                }
            });
        }

    }

    /**
     * 发送到im ,用户可以自定义进度条框
     * @param context
     * @param msgType
     * @param activeName
     * @param msgData
     * @param file
     * @param transListener
     * @return
     */
    public LargeFileUploadTask sendIMFileWithCusDialog(Context context,String msgType,String activeName,JSONObject msgData, File file, TransListener transListener){
        // Prepares an upload to im-send-msg with at most one file under the "data" part and
        // returns a LargeFileUploadTask bound to the caller's TransListener. This method only
        // builds and tags the task and does not call any start method on it.
        String requestId = StringUtils.generateGuid();
        if (msgData != null && DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post:" + msgData.toJSONString());
        }
        String imTenantId = DbEditor.INSTANCE.getString("imTenantId","");
        String mobile = DbEditor.INSTANCE.getString("mobile","");
        String path = "message-service/im-send-msg?msg-type=" + msgType + "&t-guid=" + imTenantId + "&from=" + getUserId() + "&client-type=Native&mobile=" + mobile;
        String url = StringUtils.joinUrl(getCloudBaseUrl(), path);
        if (DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + requestId + ", post url: " + url);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if(msgData!=null){
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), msgData.toJSONString());
            builder.addFormDataPart("data", "json", body);
        }
        if(file!=null){
            String fileName = FileUtil.encodeFileName(file.getName());
            OkHttpMgr.addFilePart(builder, "data", fileName, file);
        }
        // The task is tagged with activeName and returned so the caller can drive it and show its
        // own progress UI.
        LargeFileUploadTask task = new LargeFileUploadTask(context,url,builder,transListener,true);
        task.setTag(activeName);
        return task;
    }

    public NetPostMgr.ResponseInfo execCloudInterfaceSync(String featureCode, JSON params) {
        // Treats featureCode as a path under the cloud base URL. It posts the params as JSON
        // synchronously with the loading flag set and caching on.
        String urlPath = StringUtils.joinUrl(getCloudBaseUrl(), featureCode);
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCloudUrl(urlPath);
        if (params != null) {
            netWorkParam.setJson(params.toJSONString());
        }
        netWorkParam.setVisible(true);
        return execCloudInterfaceSync(netWorkParam, true);
    }

    public NetPostMgr.ResponseInfo execCloudInterfaceSync(String featureCode) {
        // Passes a null base URL and false, leaving URL choice to NetPostMgr.
        return NetPostMgr.INSTANCE.execCloudInterfaceSync(null, featureCode, false);
    }

    public NetPostMgr.ResponseInfo execCloudInterfaceSync(String baseUrl, String featureCode) {
        // Same as above, but lets the caller override the base URL.
        return NetPostMgr.INSTANCE.execCloudInterfaceSync(baseUrl, featureCode, false);
    }

    public void execCloudInterface(String featureCode, List<File> files, NetResultListener activity) {
        // Async cloud call with files. The false flag matches the non-common-header call sites
        // below.
        NetPostMgr.INSTANCE.execCloudInterface(featureCode, files, false, activity);
    }

    public void execCloudInterfaceWithFile(String featureCode, List<File> files, NetResultListener activity) {
        // File-carrying cloud call with the default base URL (null).
        NetPostMgr.INSTANCE.execCloudInterfaceWithFile(null, featureCode, files, false, activity);
    }

    public void execCloudInterfaceWithFile(String baseUrl, String featureCode, List<File> files, NetResultListener activity) {
        // File-carrying cloud call against an explicit base URL.
        NetPostMgr.INSTANCE.execCloudInterfaceWithFile(baseUrl, featureCode, files, false, activity);
    }

    public void execCloudInterface(String baseUrl, String featureCode, JSON params, NetResultListener activity) {
        String urlPath;
        // An empty or null baseUrl falls back to the cloud base URL. For example, passing "" and
        // "a/b" posts to the cloud base joined with "a/b".
        if (TextUtils.isEmpty(baseUrl)) {
            urlPath = StringUtils.joinUrl(getCloudBaseUrl(), featureCode);
        } else {
            urlPath = StringUtils.joinUrl(baseUrl, featureCode);
        }
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCloudUrl(urlPath);
        if (params != null) {
            netWorkParam.setJson(params.toJSONString());
        }
        netWorkParam.setVisible(true);
        // Posts with visibility on. Its final true fills the isCaching slot of the three-argument
        // execCloudInterface.
        NetPostMgr.INSTANCE.execCloudInterface(netWorkParam, activity, true);
    }

    public void execCloudInterface(String featureCode, JSON params, NetResultListener activity) {
        // Cloud JSON call without the common header. execCommonHeaderCloudInterface is the same
        // call with the flag set to true.
        NetPostMgr.INSTANCE.execCloudInterface(featureCode, params, false, activity);
    }

    public void execCloudInterface(String featureCode, boolean isForm, NetResultListener activity) {
        // Lets the caller choose a form body instead of JSON, with the default base URL.
        NetPostMgr.INSTANCE.execCloudInterface(null, featureCode, isForm, false, activity);
    }

    public void execCloudInterface(String baseUrl, String featureCode, boolean isForm, NetResultListener activity) {
        // Form-or-JSON choice against an explicit base URL.
        NetPostMgr.INSTANCE.execCloudInterface(baseUrl, featureCode, isForm, false, activity);
    }

    public void execCommonHeaderCloudInterface(String featureCode, JSON params, NetResultListener activity) {
        // Same as execCloudInterface(featureCode, params, activity), but asks NetPostMgr to attach
        // the signed common header.
        NetPostMgr.INSTANCE.execCloudInterface(featureCode, params, true, activity);
    }

    /**
     * 上传图片
     *
     * @param file
     */
    public void uploadForImage(File file) {
        // Uploads one file through the normal file route. URL, feature code, file flag and
        // callback are all null, so completion is not reported to the caller.
        List<File> fl = new ArrayList<>();
        fl.add(file);
        FilePostMgr.INSTANCE.submitFilesByNormal(fl, null, null, null, null);
    }

    /**
     * 上传图片到文件服务
     */
    public void execCloudForImage(File file, final NetResultListener result) {
        // Builds an upload to file-service under the IMG_STORE category, with the tenant from
        // DbEditor and the encoded file name. A null file throws here before any request.
        String uri = "file-service/v1/upload?category=IMG_STORE&tenant_id=" + DbEditor.INSTANCE.getString("tenantId", "") +
                "&name=" + FileUtil.encodeFileName(file.getName());
        // The file-service base comes from the raw JSON config key, not from BaseApplication. An
        // empty config value leaves the path relative.
        String url = RawJsonLoader.getString(AbstractBasicApplication.app, "prop_fileservice_url", "");
        url = StringUtils.joinUrl(url, uri);
        if (DebugLog.enabled) {
            DebugLog.logDebug(getTag(), "requestId:" + ", post url: " + url);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The single part is named "file" and passes a null file name to addFilePart.
        OkHttpMgr.addFilePart(builder, "file", null, file);
        OkHttpMgr.getInstance().postMultipartAsync(url, builder, getTag(), new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String content) {
                // The raw reply text goes to onSucc unparsed. Every transport failure is reported
                // as onFail("-1", "error"), and the real error code is dropped.
                if (result != null) {
                    result.onSucc(content);
                }
            }

            @Override
            public void onFailure(Integer errorCode) {
                if (result != null) {
                    result.onFail("-1", "error");
                }
            }
        });
    }

    public void execCloudInsert(String tableName, String guid, String afterFuncKey, final JSONObject values, List<File> files, final NetResultListener activity) {

        // Builds the persist/v1/insert body {tableName, guid, empGuid, tenantId, afterFuncKey,
        // values}. Tenant and user come from BaseApplication at call time.
        JSONObject subobj = new JSONObject();
        subobj.put("tableName", tableName);
        subobj.put("guid", guid);
        subobj.put("empGuid", BaseApplication.getCurrentUserId());
        subobj.put("tenantId", BaseApplication.getTenantId());
        subobj.put("afterFuncKey", afterFuncKey);
        subobj.put("values", values);

        // Files are sent as FILETYPE_NORMAL, so submitFilesByType uses the normal file route.
        execCloudInterface("data-service/persist/v1/insert", subobj, files, NetWorkParam.FILETYPE_NORMAL, activity);
    }

    public void execCloudInsert(String tableName, String guid, JSONArray subObjects, JSONObject values, JSONObject workflow,
                                List<File> files, NetResultListener activity) {
        // Insert with optional child objects and workflow data. Each optional key is written only
        // when non-null, while guid and the identity fields are always written.
        JSONObject jobj = new JSONObject();
        jobj.put("tableName", tableName);
        jobj.put("guid", guid);
        jobj.put("empGuid", BaseApplication.getCurrentUserId());
        jobj.put("tenantId", BaseApplication.getTenantId());
        if (values != null) {
            jobj.put("values", values);
        }
        if (subObjects != null) {
            jobj.put("subObjects", subObjects);
        }
        if (workflow != null) {
            jobj.put("workflow", workflow);
        }
        execCloudInterface("data-service/persist/v1/insert", jobj, files, NetWorkParam.FILETYPE_NORMAL, activity);
    }

    /**
     * Shared sender for the persist endpoints. It joins the path to the cloud base URL, stores
     * params as JSON and copies the file list.
     */
    public void execCloudInterface(String featureCode, JSON params, List<File> files, Integer type, NetResultListener activity) {
        String urlPath = StringUtils.joinUrl(getCloudBaseUrl(), featureCode);
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCloudUrl(urlPath);
        if (params != null) {
            netWorkParam.setJson(params.toJSONString());
        }
        if (files != null) {
            netWorkParam.setFiles(new ArrayList<>(files));
        }
        // A null type leaves NetWorkParam's default file type. submitFilesByType then picks the
        // microservice route, because cloudUrl is set here.
        if (type != null) {
            netWorkParam.setFileType(type);
        }
        netWorkParam.setVisible(true);
        // The final true enables caching through execCloudInterface(netWorkParam, activity,
        // isCaching).
        execCloudInterface(netWorkParam, activity, true);
    }

    public void execCloudInsert(String tableName, String guid, JSONObject values, List<File> files, Integer type, NetResultListener activity) {

        JSONObject subobj = new JSONObject();
        subobj.put("tableName", tableName);
        subobj.put("guid", guid);
        subobj.put("empGuid", BaseApplication.getCurrentUserId());
        subobj.put("tenantId", BaseApplication.getTenantId());
        subobj.put("values", values);

        execCloudInterface("data-service/persist/v1/insert", subobj, files, type, activity);
    }

    public void execCloudInsertForWorkflow(String tableName, String guid,
                                           final JSONObject values, final JSONObject workflowParams,
                                           final List<File> files, final NetResultListener activity) {
        String realGuid = guid;
        if (TextUtils.isEmpty(guid)) {
            realGuid = StringUtils.generateGuid();
        }
        JSONObject subobj = new JSONObject();
        subobj.put("tableName", tableName);
        subobj.put("guid", realGuid);
        subobj.put("tenantId", BaseApplication.getTenantId());
        subobj.put("empGuid", getUserId());
        if (values != null) {
            subobj.put("values", values);
        }
        // Workflow parameters are sent under "wf" only when the object has at least one key. An
        // empty object is treated like null.
        if (workflowParams != null && workflowParams.keySet().size() > 0) {
            subobj.put("wf", workflowParams);
        }

        execCloudInterface("data-service/persist/v1/insert", subobj, files, NetWorkParam.FILETYPE_NORMAL, activity);
    }

    public void execCloudUpdate(String tableName, String guid, JSONObject values, NetResultListener activity) {

        JSONObject subobj = new JSONObject();
        subobj.put("tableName", tableName);
        subobj.put("guid", guid);
        subobj.put("empGuid", BaseApplication.getCurrentUserId());
        subobj.put("tenantId", BaseApplication.getTenantId());
        subobj.put("values", values);

        execCloudInterface("data-service/persist/v1/update", subobj, activity);
    }

    public void execCloudUpdate(String tableName, String guid, JSONObject values, List<File> files, Integer type, NetResultListener activity) {

        JSONObject subobj = new JSONObject();
        subobj.put("tableName", tableName);
        subobj.put("guid", guid);
        subobj.put("empGuid", BaseApplication.getCurrentUserId());
        subobj.put("tenantId", BaseApplication.getTenantId());
        subobj.put("values", values);

        execCloudInterface("data-service/persist/v1/update", subobj, files, type, activity);
    }

    public void execCloudMultiInsert(JSON data, List<File> files, Integer type, NetResultListener activity) {
        // Sends a caller-built batch to insert_all without changing it.
        execCloudInterface("data-service/persist/v1/insert_all", data, files, type, activity);
    }

    public void execSimpleMultiCloudInsert(String tableName, String guidKey, Collection<JSONObject> data, List<File> files, Integer type, NetResultListener activity) {

        // A null collection returns without a request or callback. An empty one still sends an
        // empty array to insert_all.
        if (data == null) {
            return;
        }
        JSONArray array = new JSONArray();
        // One wrapper per row, each with the same table, tenant and user. The row object itself
        // becomes "values".
        for (JSONObject obj : data) {
            JSONObject subObj = new JSONObject();
            subObj.put("tableName", tableName);
            subObj.put("tenantId", BaseApplication.getTenantId());
            subObj.put("empGuid", BaseApplication.getCurrentUserId());
            subObj.put("values", obj);

            if (guidKey != null) {
                // The guid key is removed from the caller's row object, which is also the object
                // referenced as "values". So it disappears from the sent values and from the
                // caller's data. Example: guidKey "id" and row {id: "a1", name: "x"} send {values:
                // {name: "x"}, guid: "a1"}.
                Object guid = obj.remove(guidKey); //guid不要放到data中
                if (guid != null) {
                    subObj.put("guid", guid.toString());
                }
            }
            array.add(subObj);
        }
        execCloudInterface("data-service/persist/v1/insert_all", array, files, type, activity);
    }

    public void execMultiCloudInsert(String tableName, String guid, JSONObject values, String subTableName,
                                     Collection<JSONObject> subValues, JSONObject workflow, List<File> files, Integer type, NetResultListener activity) {

        // Master insert with children built from raw rows. The master gets guid, empGuid and
        // tenantId. Each child gets only tableName, tenantId and values.
        JSONObject jobj = new JSONObject();
        jobj.put("tableName", tableName);
        jobj.put("guid", guid);
        jobj.put("empGuid", BaseApplication.getCurrentUserId());
        jobj.put("tenantId", BaseApplication.getTenantId());
        if (values != null) {
            jobj.put("values", values);
        }
        if (subValues != null) {
            JSONArray subArray = new JSONArray();
            // Each child row is wrapped with the detail table name. Children carry no guid of
            // their own.
            for (JSONObject obj : subValues) {
                JSONObject subObj = new JSONObject();
                subObj.put("tableName", subTableName);
                subObj.put("tenantId", BaseApplication.getTenantId());
                subObj.put("values", obj);
                subArray.add(subObj);
            }
            jobj.put("subObjects", subArray);
        }
        if (workflow != null) {
            jobj.put("workflow", workflow);
        }
        execCloudInterface("data-service/persist/v1/insert", jobj, files, type, activity);
    }

    public void execSimpleMultiCloudUpdate(String tableName, String guid, Collection<JSONObject> data, List<File> files, Integer type, NetResultListener activity) {
        // A null collection returns silently. Every entry in the batch receives the same guid, so
        // all wrappers target one record id.
        if (data == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (JSONObject obj : data) {
            JSONObject subObj = new JSONObject();
            subObj.put("tableName", tableName);
            subObj.put("guid", guid);
            subObj.put("tenantId", BaseApplication.getTenantId());
            subObj.put("empGuid", BaseApplication.getCurrentUserId());
            subObj.put("values", obj);

            array.add(subObj);
        }
        execCloudInterface("data-service/persist/v1/update_all", array, files, type, activity);
    }

    public boolean getAdderDataSync(final String featureCode, final String growKey, final String timeKey, final ArrayList<NetWorkMgr.Condition> conditions, final String tableName, final IParseAdderData parseAdderData) {
        // Defaults: uniqueKey "guid", replace mode for the first page, stored timestamp used,
        // paged fetch.
        return getAdderDataSync(featureCode, growKey, timeKey, conditions, tableName, "guid", parseAdderData, false, false, false);
    }

    public boolean getAdderDataSync(final String featureCode, final String growKey, final String timeKey, final ArrayList<NetWorkMgr.Condition> conditions, final String tableName, final String uniqueKey, final IParseAdderData parseAdderData, final boolean isAppend) {
        // Adds the unique key and append mode. The timestamp is still used and paging stays on.
        return getAdderDataSync(featureCode, growKey, timeKey, conditions, tableName, uniqueKey, parseAdderData, isAppend, false, false);
    }

    public boolean getAdderDataSync(final String featureCode, final String growKey, final String timeKey, final ArrayList<NetWorkMgr.Condition> conditions, final String tableName, final String uniqueKey, final IParseAdderData parseAdderData, final boolean isAppend, final boolean ignoreTime) {
        // Adds ignoreTime. Paging stays on.
        return getAdderDataSync(featureCode, growKey, timeKey, conditions, tableName, uniqueKey, parseAdderData, isAppend, ignoreTime, false);
    }

    public boolean getAdderDataSync(final String featureCode, final String growKey, final String timeKey, final ArrayList<NetWorkMgr.Condition> conditions, final String tableName, final String uniqueKey, final IParseAdderData parseAdderData, final boolean isAppend, final boolean ignoreTime, final boolean fullReload) {
        // fullReload uses page -1, so no "page" key is sent and the reply is handled as one
        // unpaged batch. Otherwise paging starts at 1 and the loop keeps going until
        // handleAdderDataPage stops returning CONTINUE.
        int page = fullReload ? -1 : 1;
        long gtime = 0;
        // Without ignoreTime, the last stored timestamp is read from timeKey when given, else
        // growKey, defaulting to 0 so the first run fetches everything. ignoreTime keeps 0, which
        // requests everything without resetting the stored value.
        if (!ignoreTime) {
            gtime = TextUtils.isEmpty(timeKey) ? DbEditor.INSTANCE.getLong(growKey, 0) : DbEditor.INSTANCE.getLong(timeKey, 0);
        }

        // Each pass sends one blocking request, so this method must run off the main thread. It
        // returns true only after a COMPLETE result.
        while (true) {
            //1.组装请求报文
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("key", growKey);
            jsonObj.put("timestamp", gtime);
            if (page > 0) {
                jsonObj.put("page", page);
            }
            // Conditions are sent only when a timeKey is given. The same timestamp is reused for
            // every page of one run.
            if (!TextUtils.isEmpty(timeKey)) {
                JSONArray condArr = new JSONArray();
                condArr.addAll(conditions);
                jsonObj.put("condition", condArr);
            }
            String data = JSON.toJSONString(jsonObj);

            NetWorkParam netWorkParam = new NetWorkParam();
            netWorkParam.setCode("query_inc_update");
            netWorkParam.setJson(data);
            netWorkParam.setFeatureCode(featureCode);
            // Blocking post with caching off, so a failed page is never queued for later replay.
            NetPostMgr.ResponseInfo result = NetPostMgr.INSTANCE.postSync(netWorkParam, false);

            if (result != null && result.getState() == 1) {
                if (DebugLog.enabled) {
                    DebugLog.logDebug(TAG, "获取增量数据信息成功:" + growKey + ",page = " + page);
                }
                String content = result.getMsg();
                // On a full reload the target table is cleared before the rows are handled. The
                // table code is mapped through DataVersionMgr.codeToTable when possible, otherwise
                // the given name is used.
                if (fullReload) {
                    //全量获取时先清空对应的表
                    String destTableName = DataVersionMgr.codeToTable.get(tableName);
                    if (TextUtils.isEmpty(destTableName)) {
                        destTableName = tableName;
                    }
                    DbOperations.clearTable(destTableName);
                }
                // 2000 is the page size this loop expects from the server. A page with exactly
                // 2000 rows is taken as "more may follow".
                int ret = handleAdderDataPage(growKey, timeKey, page, 2000, tableName, uniqueKey, content, parseAdderData, isAppend);
                if (ret == RESULT_HANDLEADDER_COMPLETE) {
                    if (DebugLog.enabled) {
                        DebugLog.logDebug(TAG, "获取增量数据信息完毕:" + growKey + ",page = " + page);
                    }
                    return true;
                } else if (ret == RESULT_HANDLEADDER_RESTART) {//从头再来
                    DebugLog.logInfo(TAG, "getAdderDataSync:表结构有变化，重新请求所有数据");
                    if (TextUtils.isEmpty(timeKey)) {
                        DbEditor.INSTANCE.put(growKey, 0);
                    } else {
                        DbEditor.INSTANCE.put(timeKey, 0);
                    }
                    return getAdderDataSync(featureCode, growKey, timeKey, conditions, tableName, uniqueKey, parseAdderData, isAppend, fullReload);
                } else if (ret == RESULT_HANDLEADDER_FAIL) {
                    if (DebugLog.enabled) {
                        DebugLog.logError(TAG, "获取增量数据信息失败:" + growKey + ",page = " + page);
                    }
                    return false;
                }
                //RESULT_HANDLEADDER_CONTINUE继续处理下页
                page++;
            } else {
                // Transport failure or a non-1 state ends the run with false. Any pages already
                // handled stay written, and the stored timestamp is not moved.
                if (DebugLog.enabled) {
                    DebugLog.logDebug(TAG, "获取增量数据信息失败:" + growKey + ",page = " + page);
                }
                return false;
            }
        }

    }

    public void execCloudInterface(String path, String queryCode, Integer pageindex, Integer count, List<Condition> conditions, NetResultListener activity) {
        JSONObject jsonObj = new JSONObject();
        // An empty or null queryCode returns without a request or callback.
        if (TextUtils.isEmpty(queryCode)) {
            return;
        }
        jsonObj.put("key", queryCode);
        JSONObject pageObj = null;
        if (pageindex != null) {
            // A page index with a missing or zero count defaults the size to 20. For example,
            // pageindex 3 and count null send pager {page: 3, size: 20}. A null pageindex sends no
            // pager.
            if (count == null || count.intValue() == 0) {
                count = 20;
            }
            pageObj = new JSONObject();
            pageObj.put("page", pageindex);
            pageObj.put("size", count);
        }
        if (conditions != null && conditions.size() > 0) {
            // The condition list is put as a List, not copied into a JSONArray. It is serialized
            // from the Condition getters when the body is written.
            jsonObj.put("condition", conditions);
        }
        if (pageObj != null) {
            jsonObj.put("pager", pageObj);
        }
        // The final false selects the non-common-header path.
        NetPostMgr.INSTANCE.execCloudInterface(path, jsonObj, false, activity);
    }

    /**
     * 直接以空表单POST请求url，返回报文中result为success时回调成功
     */
    public void execCloudInterface(String url, final NetResultListener callback) {
        // Posts an empty form body to the given absolute URL with a new OkHttpClient on each call.
        // The callback runs on OkHttp's background thread, not the UI thread.
        MediaType type = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        Request request = new Request.Builder().url(url).post(RequestBody.create(type, "")).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as DNS or connect failures reach the listener as onTimeout.
                e.printStackTrace();
                DebugLog.logInfo(NetPostMgr.INSTANCE.getTag(), "http execCall fail:" + e.toString());
                if (callback != null) {
                    callback.onTimeout();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // Only HTTP 200 is parsed. The body is read as text and parsed as JSON, and a
                // parse failure leaves object null.
                if (code == 200) {
                    ResponseBody body = response.body();
                    JSONObject object = null;
                    try {
                        object = JSON.parseObject(body != null ? new String(body.bytes()) : null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty or unparsable 200 body is reported as onFail("1", the HTTP reason
                    // phrase).
                    if (object == null) {
                        if (callback != null) {
                            callback.onFail("1", response.message());
                        }
                        return;
                    }
                    String result = object.getString("result");
                    String data = object.getString("data");
                    // Success needs result exactly "success". The "data" field is passed as a
                    // string either way: to onSucc on success, or to onFail with code "1"
                    // otherwise.
                    if ("success".equals(result)) {
                        if (callback != null) {
                            callback.onSucc(data);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail("1", data);
                        }
                    }
                } else {
                    // A non-200 reply closes the response and reports the numeric status as a
                    // string with the reason phrase. For example, a 404 gives onFail("404",
                    // reason).
                    DebugLog.logWarn(NetPostMgr.INSTANCE.getTag(), "http execCall error code:" + response.code(), null);
                    response.close();
                    if (callback != null) {
                        callback.onFail(String.valueOf(response.code()), response.message());
                    }
                }
            }
        });
    }

    public NetPostMgr.ResponseInfo uploadH5FormAttachment(final String key, final File file) {
        // Blocking H5 form upload. A null file returns null at once. key is both the image_guid
        // query value and the request id used to parse the reply.
        if (file == null) {
            return null;
        }
        String url = "data-service/h5-form/biz/upload-file?tenant_id=" + BaseApplication.getTenantId() + "&image_guid=" + key;
        // Unlike most cloud calls, this one joins to the main base URL, not the cloud base URL.
        String fullUrl = StringUtils.joinUrl(BaseApplication.getBaseUrl(), url);
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "requestId:" + key + ", uploadAttachment: " + file.getPath());
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The file is the single "data" part with a null file name, posted through the file
        // client.
        OkHttpMgr.addFilePart(builder, "data", null, file);
        String content = OkHttpMgr.getFileInstance().postMultipartSync(fullUrl, builder, null);
        return NetPostMgr.INSTANCE.parseResult(key, content);
    }

    @Override
    public void postError(String featureCode, String code, String json, String activeName, String guid) {

    }

    public void postError(String requestId, String featureCode, String postData, boolean isCaching, String activeName) {
        // A missing request id is replaced with a new guid. That guid keys both the
        // except_data_upload URL and the cache entry removed on success.
        String key = requestId;
        if (TextUtils.isEmpty(requestId)) {
            key = StringUtils.generateGuid();
        }
        // getUrl gets a null base URL and null JSON, so the error payload travels only in the
        // request body.
        String urlPath = NetPostMgr.INSTANCE.getUrl(null, key, featureCode, "except_data_upload", null, true, null, null);
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "requestId:" + requestId + ", postError:" + postData);
        }
        final String guid = key;
        OkHttpMgr.getJsonInstance().postAsync(urlPath, postData, null, new ResultCallback() {
            @Override
            public void onSuccess(String content) {
                // After a successful upload, the matching offline cache record is deleted only
                // when isCaching is set. A failed upload is just logged, so any cached copy stays.
                if (isCaching) {
                    CachingMgr.deleteById(guid);
                }
            }

            @Override
            public void onFailure(Integer errorCode) {
                if (DebugLog.enabled) {
                    DebugLog.logDebug(TAG, "requestId:" + requestId + ", return--> responseCode = " + errorCode);
                }
            }
        }, activeName, true);
    }

    public void recordErrorNetTimes(Call call) {

    }

    public void recordSuccNetTimes(Response response, Call call, String guid) {

    }

    /**
     * 增量数据辅助类
     */
    public static abstract class HandleAdderData implements IParseAdderData {
        /**
         * Collects SQL from the subclass, runs the inserts, then deletes rows whose uniqueKey
         * matches any collected key. It returns CONTINUE only if both steps succeed, else FAIL,
         * which stops the sync.
         */
        @Override
        public int parseAdderData(final JSONArray data, final String tableName, final String uniqueKey, final boolean isAppend) {
            ArrayList<Object> execSqls = new ArrayList<>();
            List delPkeys = new ArrayList();
            // The subclass fills both lists from the page. execSqls holds the insert statements
            // and delPkeys the key values whose rows must go.
            handleAdderData(data, execSqls, delPkeys); //子类需要实现
            // Inserts run before deletes, so a key both inserted and listed for deletion ends up
            // without that row.
            boolean isInsertSucc = DbOperations.multiInsert(execSqls, 3);
            // The table name and key column are concatenated into the statement. Only the key
            // value is bound through the placeholder.
            String delSql = "delete from " + tableName + " where " + uniqueKey + " = ?";
            boolean isDeleteSucc = true;
            // An empty delete list skips the delete and counts as success.
            if (!delPkeys.isEmpty()) {
                isDeleteSucc = DbOperations.execSimpleMultiSqls(delSql, delPkeys);
            }
            if (isInsertSucc && isDeleteSucc) {
                return RESULT_HANDLEADDER_CONTINUE;
            } else {
                DebugLog.logError(TAG, "增量更新失败:" + tableName);
                return RESULT_HANDLEADDER_FAIL;
            }
        }

        /**
         * The subclass turns each JSON row into insert SQL in execSqls and adds key values to
         * delPkeys for rows the server marks as removed.
         */
        public abstract void handleAdderData(JSONArray data, List<Object> execSqls, List<Object[]> delPkeys);
    }

    /**
     * Filter used by the query builders. fastjson serializes it through its getters as an object
     * with code, op, type, value and value2.
     */
    public static class Condition {
        private String code;
        private String op;
        private String type;
        private String value;
        private String value2;

        public String getCode() {
            return this.code;
        }

        public String getOp() {
            return this.op;
        }

        public String getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }

        public String getValue2() {
            return this.value2;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setValue2(String value2) {
            this.value2 = value2;
        }
    }


}
