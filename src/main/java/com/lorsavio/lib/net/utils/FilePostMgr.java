/*
 * Records each file to upload as a FilePostInfo row and uploads it off the main thread, so a
 * failed upload leaves its row behind for a later retry. The five public submit methods differ
 * only in the post type and the flag or category they store. submitFiles writes the rows, then one
 * pool task calls send for each file in turn and posts a single combined result to the callback.
 * send uses the shared inFlight set so two runs do not upload the same path at once, and upload
 * builds the request that the post type selects.
 */
package com.lorsavio.lib.net.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.lib.net.bean.FilePostInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MultipartBody;

/**
 * 文件提交管理: uploads the files of a request. Each file is first recorded in filepost_info
 * (path, base url, business id, flag/category, time, post type), then sent on a background thread;
 * a sent file's row is deleted, a failed one stays and is sent again by submitCacheFiles. The
 * post type chooses the service:
 * normal - platform interface upload_attachment ({guid, name} in the url, flag = file flag, the
 * file as body); fileservice - file-service/v1/upload?category=&tenant_id=&name= (part "file");
 * comm-form - a multipart form to the given url, each part named after its file; h5-form -
 * data-service/h5-form/biz/upload-file (image_guid = file name); imgdt-service -
 * imgdt-service/v1/upload?tenant_id=&emp_guid=&name= (part "file").
 * Callbacks run on the main thread.
 */
public enum FilePostMgr {

    INSTANCE;

    /**
     * File types beyond NetPostMgr.NetWorkParam's FILETYPE_* (1-5).
     */
    public static final int FILETYPE_IMGDT = 6;
    public static final int FILETYPE_H5FORM = 7;

    /**
     * Automatic resubmits leave out files recorded this recently: the request that recorded them
     * may still be sending them.
     */
    private static final long RECENT_MILLIS = 10 * 60 * 1000L;

    private static final String TAG = "FilePostMgr";

    /**
     * Paths being uploaded right now. send runs on several pool threads at once, so the set is
     * only read or changed inside synchronized (inFlight).
     */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Bound to the main looper, so notifyResult can deliver callbacks on the UI thread from pool
     * threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * fileFlag is stored as the row's flag and later passed to getUrl as its last argument;
     * category stays null.
     */
    public void submitFilesByNormal(List<File> files, String url, String bizId, String fileFlag, CompletionCallback callback) {
        submitFiles(files, url, bizId, FilePostInfo.POSTTYPE_NORMAL, fileFlag, null, callback);
    }

    /**
     * category is stored for the file-service query; an empty one becomes IMG_STORE at upload
     * time.
     */
    public void submitFilesByMicroService(List<File> files, String url, String bizId, String category, CompletionCallback callback) {
        submitFiles(files, url, bizId, FilePostInfo.POSTTYPE_FILESERVICE, null, category, callback);
    }

    /**
     * url is the form endpoint itself: upload posts to it unchanged, or to the cloud base url when
     * it is empty.
     */
    public void submitFilesByForm(List<File> files, String url, String bizId, CompletionCallback callback) {
        submitFiles(files, url, bizId, FilePostInfo.POSTTYPE_FORM, null, null, callback);
    }

    /**
     * upload's h5-form branch reads neither url nor bizId; it passes only the file and its name to
     * NetWorkMgr.
     */
    public void submitFilesByH5Form(List<File> files, String url, String bizId, CompletionCallback callback) {
        submitFiles(files, url, bizId, FilePostInfo.POSTTYPE_H5FORM, null, null, callback);
    }

    /**
     * A non-empty url replaces the cloud base url that the imgdt-service path is joined to.
     */
    public void submitFilesByImgdtService(List<File> files, String url, String bizId, CompletionCallback callback) {
        submitFiles(files, url, bizId, FilePostInfo.POSTTYPE_IMGDTSERVICE, null, null, callback);
    }

    /**
     * Sends the recorded files in the background.
     */
    public void submitCacheFiles(final boolean skipRecent) {
        // Runs on a pool thread, and the boolean result is discarded.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                submitCacheFilesSync(skipRecent);
            }
        });
    }

    /**
     * Sends every recorded file, oldest first; with skipRecent, files recorded in the last ten
     * minutes wait. Rows whose file no longer exists are dropped. True when nothing sent failed.
     */
    public boolean submitCacheFilesSync(boolean skipRecent) {
        List<FilePostInfo> infos = FilePostInfo.fetchAll();
        long now = System.currentTimeMillis();
        boolean allSent = true;
        for (FilePostInfo info : infos) {
            // Math.abs also counts rows stamped in the future as recent. A time five minutes ahead
            // gives 300000 < 600000, so that row is skipped.
            if (skipRecent && Math.abs(now - info.getTime()) < RECENT_MILLIS) {
                continue;
            }
            // Dropping the row keeps a vanished file from counting as a failure on every later
            // pass.
            if (TextUtils.isEmpty(info.getPath()) || !new File(info.getPath()).exists()) {
                FilePostInfo.deleteFile(info.getPath());
                continue;
            }
            // send returns true without uploading when the path is already in flight, so such a
            // file counts as sent here.
            if (!send(info)) {
                allSent = false;
            }
        }
        return allSent;
    }

    private void submitFiles(List<File> files, String url, String bizId, String postType, String flag, String category,
                             final CompletionCallback callback) {
        final List<FilePostInfo> infos = new ArrayList<>();
        // One timestamp for the whole batch, so the ten-minute skip window treats the batch as
        // one.
        long now = System.currentTimeMillis();
        if (files != null) {
            for (File file : files) {
                // Missing files get no row. If none remain, or files is null, the task still runs
                // and reports success.
                if (file == null || !file.exists()) {
                    continue;
                }
                FilePostInfo info = new FilePostInfo();
                info.setPath(file.getAbsolutePath());
                info.setBaseurl(url);
                info.setBizid(bizId);
                info.setFlag(flag);
                info.setCategory(category);
                info.setTime(now);
                info.setPosttype(postType);
                // The row is written on the calling thread before any upload, so a failure or a
                // crash mid-upload leaves it for submitCacheFiles.
                DbOperations.insertReplace(info);
                infos.add(info);
            }
        }
        // Files are sent one after another on one pool thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean allSent = true;
                for (FilePostInfo info : infos) {
                    if (!send(info)) {
                        allSent = false;
                    }
                }
                // allSent is false if any file failed, even when the others were uploaded and
                // their rows deleted.
                notifyResult(callback, allSent);
            }
        });
    }

    private void notifyResult(final CompletionCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onCompleted();
                } else {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Sends one recorded file unless another run is sending it; the row is deleted when the
     * server accepts it.
     */
    private boolean send(FilePostInfo info) {
        String path = info.getPath();
        synchronized (inFlight) {
            // Another run owns this path and will decide what happens to its row, so true is
            // returned to keep the caller from counting a failure.
            if (!inFlight.add(path)) {
                return true;
            }
        }
        try {
            File file = new File(path);
            // If upload or deleteFile throws, the catch returns false, the row stays and no CSV
            // line is written.
            boolean sent = upload(info, file);
            if (sent) {
                // The row is deleted only on acceptance; a failed file keeps its row for the next
                // resubmit.
                FilePostInfo.deleteFile(path);
            }
            FilePostCSVLog.INSTANCE.create(file.getName(), sent ? "succ" : "fail");
            return sent;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError(TAG, "upload failed: " + path);
            return false;
        } finally {
            // Released in finally, so a thrown upload does not block later sends of this path.
            synchronized (inFlight) {
                inFlight.remove(path);
            }
        }
    }

    private boolean upload(FilePostInfo info, File file) {
        String postType = info.getPosttype();
        String requestId = info.getBizid();
        NetPostMgr mgr = NetPostMgr.INSTANCE;
        String content;
        // h5-form gets its ResponseInfo directly from NetWorkMgr, so it skips the parseResult call
        // at the end.
        if (FilePostInfo.POSTTYPE_H5FORM.equals(postType)) {
            return isAccepted(NetWorkMgr.INSTANCE.uploadH5FormAttachment(file.getName(), file));
        } else if (FilePostInfo.POSTTYPE_FILESERVICE.equals(postType)) {
            // Example: with a null category, tenant id t1 and file a.jpg, the path is
            // file-service/v1/upload?category=IMG_STORE&tenant_id=t1&name= followed by the encoded
            // a.jpg.
            String category = TextUtils.isEmpty(info.getCategory()) ? "IMG_STORE" : info.getCategory();
            String path = "file-service/v1/upload?category=" + category + "&tenant_id=" + mgr.getTenantId()
                    + "&name=" + FileUtil.encodeFileName(file.getName());
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            OkHttpMgr.addFilePart(builder, "file", null, file);
            content = OkHttpMgr.getFileInstance().postMultipartSync(StringUtils.joinUrl(cloudBase(info), path), builder, null);
        } else if (FilePostInfo.POSTTYPE_IMGDTSERVICE.equals(postType)) {
            String path = "imgdt-service/v1/upload?tenant_id=" + mgr.getTenantId() + "&emp_guid=" + mgr.getUserId()
                    + "&name=" + FileUtil.encodeFileName(file.getName());
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            OkHttpMgr.addFilePart(builder, "file", null, file);
            content = OkHttpMgr.getFileInstance().postMultipartSync(StringUtils.joinUrl(cloudBase(info), path), builder, null);
        } else if (FilePostInfo.POSTTYPE_FORM.equals(postType)) {
            // The part name is the file name without its extension: sign.png is posted as a part
            // named sign, with sign also as its file name.
            String name = FileUtil.getNameWithoutExtension(file.getName());
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            OkHttpMgr.addFilePart(builder, name, name, file);
            content = OkHttpMgr.getFileInstance().postMultipartSync(cloudBase(info), builder, null);
        } else {
            // Normal, and any post type not matched above, goes to the platform interface
            // upload_attachment.
            JSONObject data = new JSONObject();
            data.put("guid", requestId);
            data.put("name", file.getName());
            String url = mgr.getUrl(info.getBaseurl(), requestId, null, "upload_attachment", data.toJSONString(), true, null, info.getFlag());
            content = OkHttpMgr.getFileInstance().postSync(url, null, file, null, true);
        }
        // The biz id is the label that parseResult receives for every branch except h5-form.
        return isAccepted(mgr.parseResult(requestId, content));
    }

    private static String cloudBase(FilePostInfo info) {
        // An empty stored url is resolved when the file is sent, so a resubmit uses the cloud base
        // url current at that time.
        return TextUtils.isEmpty(info.getBaseurl()) ? NetPostMgr.INSTANCE.getCloudBaseUrl() : info.getBaseurl();
    }

    private static boolean isAccepted(NetPostMgr.ResponseInfo response) {
        // A null response counts as not accepted, so the file's row stays.
        return response != null && response.getState() == NetPostMgr.ResponseInfo.STATE_SUCC;
    }
}
