/*
 * Uploads location log files from the app's external _LocateLog_ directory to a log-gather
 * endpoint on the cloud base URL, and deletes each file once the server answers with state 1.
 * uploadLogs checks the log directory and the _LocateLogTemp_ staging directory on the calling
 * thread, then uploads on AsyncTask's thread pool. Today's file may still be written, so it is
 * skipped unless force is set or enable_locatelog is off, and otherwise uploaded from a staged
 * copy.
 */
package com.lorsavio.lib.net.utils;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;

import okhttp3.MultipartBody;

public class LocateLogMgr {


    /**
     * Blocking multipart POST of one file under the form field "file". requestId is used only for
     * logging and result parsing. Returns false for a missing file or any response whose state is
     * not 1.
     */
    private static boolean uploadFile(@NonNull File file,String logDate){
        if(!file.exists()){
            return false;
        }
        String url = BaseApplication.getCloudBaseUrl();
        url = StringUtils.joinUrl(url,"log-gather-service/v2/log-loc");
        String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled){
            DebugLog.logDebug(NetWorkMgr.TAG, "requestId:" + requestId + ", post url: " + url);
            DebugLog.logDebug(NetWorkMgr.TAG, "requestId:" + requestId + ", post file: " + file.getPath());
        }

        MultipartBody.Builder body = new MultipartBody.Builder();
        body.setType(MultipartBody.FORM);
        OkHttpMgr.addFilePart(body,"file",logDate,file);

        String msg = OkHttpMgr.getInstance().postMultipartSync(url, body, null);

        boolean success = false;
        NetPostMgr.ResponseInfo response = NetPostMgr.INSTANCE.parseResult(requestId,msg);
        if(response != null && response.getState()== 1){
            success = true;
        }
        return success;
    }

    /**
     * Non-forced, so today's active log stays while enable_locatelog is on.
     */
    public static void uploadPendingLogs(){
        uploadLogs(false);
    }

    /**
     * Returns at once when either directory is missing or the log directory is empty. If anything
     * here throws, files stays null and the background task exits without uploading.
     */
    public static void uploadLogs(boolean force){
        File[] files = null;
        File tmpFile = null;
        try {
            File dir = AbstractBasicApplication.app.getExternalFilesDir("_LocateLog_");
            tmpFile = AbstractBasicApplication.app.getExternalFilesDir("_LocateLogTemp_");
            if(dir==null){
                return;
            }
            if(!dir.exists()){
                return;
            }
            if(tmpFile==null){
                return;
            }
            if(!tmpFile.exists()){
                return;
            }
            files = dir.listFiles();
            if(files==null || files.length==0) {
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        final File[] lfiles = files;
        final File cacheDir = tmpFile;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lfiles == null || cacheDir == null) {
                        return;
                    }
                    String todayDateStr = DateUtil.today();
                    boolean enable_locatelog = DbEditor.INSTANCE.getBoolean("enable_locatelog", false);
                    for (File file : lfiles) {
                        if (file == null || !file.exists()) {
                            continue;
                        }
                        String fileName = file.getName();
                        // The date comes from the file name; only a name whose date equals today's
                        // string takes the copy path.
                        String logDate = FileUtil.getDateFromFileName(fileName);
                        if (todayDateStr.equals(logDate)) {
                            // today's log is still being written, so upload a copy unless logging is off or forced
                            if (!force && enable_locatelog) {
                                continue;
                            }
                            // A leftover staged copy is replaced first. The original is deleted
                            // only if uploading the copy succeeded, and the copy is removed in
                            // either case.
                            File dst = new File(cacheDir,file.getName());
                            if(dst.exists()){
                                FileUtil.deleteFile(dst);
                            }
                            FileUtil.copyFile(file,dst);
                            if(uploadFile(dst,logDate)){
                                FileUtil.deleteFile(file);
                            }
                            FileUtil.deleteFile(dst);
                        } else {
                            // Older logs are uploaded directly; a failed upload keeps the file for
                            // the next call.
                            if(uploadFile(file,logDate)){
                                FileUtil.deleteFile(file);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
