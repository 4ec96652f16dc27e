/*
 * Downloads a URL into a file under a given directory on a background thread and reports start,
 * progress, completion and failure to an IDownload listener. downloadAsync hands the work to
 * AsyncTask's executor. downloadFile builds and checks the target path and skips files that
 * already exist, and downloadToFile streams the OkHttp response body to disk. Outcomes reach the
 * main thread as handler messages, what 3 for done and what 4 for failed, which close the progress
 * indicator in use before calling the listener. The canceled, useDialogProgress and progressDialog
 * fields are shared by the worker thread and the main thread and are set again on each download.
 */
package com.lorsavio.lib.tool.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 *@description 文件下载
 */

public class DownloadUI {

    /// present activity
    private AbstractBasicActivity activity;

    // dialog title
    private String title;

    /**
     * Set by the dialog's cancel button on the main thread and checked by the copy loop after each
     * buffer; each downloadToFile call resets it to false first.
     */
    private boolean canceled = false;

    // progress dialog with a cancel button
    private ProgressDialog progressDialog;

    // whether dialog progress or inner progress
    private boolean useDialogProgress = true;

    // download callback
    private IDownload callback;

    // main handler: 3 = finished, 4 = failed
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Both branches close the indicator that downloadToFile chose before calling back;
            // msg.obj is a URL for what 3 and an error text for what 4, and onFailed always gets a
            // null URL. An exception from the dialog or listener is printed and the message still
            // counts as handled.
            try{
                switch (msg.what) {
                    case 3:
                        if(useDialogProgress) {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }else{
                            activity.dismissProgressDialog();
                        }
                        if(callback != null) {
                            callback.onComplete((String)msg.obj);
                        }
                        break;
                    case 4:
                        if(useDialogProgress) {
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }else{
                            activity.dismissProgressDialog();
                        }
                        if(callback != null) {
                            callback.onFailed(null, (String)msg.obj);
                        }
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    });

    public DownloadUI(AbstractBasicActivity activity, String title){
        this.activity = activity;
        this.title = title;
    }

    private String downloadFile(@NonNull String url, @NonNull String saveDir, @Nullable String fileName){
        File saveFile;
        if(TextUtils.isEmpty(fileName)) {
            Uri uri = Uri.parse(url);
            saveFile = new File(saveDir + File.separator + uri.getLastPathSegment());
        }else{
            saveFile = new File(saveDir + File.separator + fileName);
        }
        boolean inside;
        // Rejects names that resolve outside saveDir, such as a fileName of ../x; an IOException
        // while resolving paths is treated as outside.
        try{
            inside = isInsideDir(new File(saveDir + File.separator), saveFile);
        }
        catch (IOException e){
            e.printStackTrace();
            inside = false;
        }
        if(!inside){
            logMessage("download path outside save dir:" + saveFile.getPath());
            handler.obtainMessage(4, 0, 0, "下载失败").sendToTarget();
            return null;
        }
        // A failed mkdirs is only logged, and a download into the missing directory then fails
        // when the output file is opened.
        if(!saveFile.getParentFile().exists() && !saveFile.getParentFile().mkdirs()){
            logMessage("download mkdirs fail");
        }
        boolean downloaded = false;
        String result;
        try{
            // Any existing file counts as complete with no request made, and this what 3 message
            // carries the unencoded url rather than the file path.
            if (saveFile.exists()) {
                if (DebugLog.enabled) {
                    logMessage(("file is already exist and need not update:" + saveFile.getPath()));
                }
                handler.obtainMessage(3,0,0, url)
                        .sendToTarget();
                downloaded = true;
            } else {
                downloaded = downloadToFile(url,saveFile);
            }

            result = saveFile.getPath();
        }
        catch (Exception ex){
            ex.printStackTrace();
            result = null;
            if(DebugLog.enabled) {
                logMessage("download failed \n" + ex.toString());
            }
            handler.obtainMessage(4, 0, 0, "下载失败").sendToTarget();
        }
        finally {
            // remove a partial or failed download
            try{
                // Runs on every path and deletes the target whenever downloadToFile returned false
                // or threw, so the exists() check above never treats a truncated file as finished;
                // if delete throws, deletion is put off until the VM exits.
                if(!downloaded && saveFile.exists()){
                    saveFile.delete();
                }
            }
            catch (Exception e){
                e.printStackTrace();
                saveFile.deleteOnExit();
            }
        }

        return result;
    }

    /**
     * Returns true only when the copy was not canceled and wrote at least one byte. Each normal
     * outcome posts one what 3 or what 4 message, and request or stream exceptions propagate to
     * downloadFile, which reports them.
     */
    private boolean downloadToFile(String url, File saveFile)
            throws Exception {
        if (DebugLog.enabled) {
            logMessage(("getDataSource start"));
        }
        boolean ok = false;


        canceled = false;

        // This encoded URL is what gets requested and is also the url given to onStart, onProgress
        // and the success message.
        final String content = StringUtils.encodeUrl(url, "utf-8");

        ResponseBody body = OkHttpMgr.getTimeoutInstance(20, 60).getBody(content, null);
        if (body != null) {
            // contentLength is -1 when the server sends no length, which is below the 1 MB
            // threshold, so such downloads use the activity's indicator.
            long totalSize = body.contentLength();
            // files under 1 MB use the activity's progress, larger ones a cancelable dialog
            if(totalSize < 1048576){
                useDialogProgress = false;
            }
            else{
                useDialogProgress = true;
            }
            // Posted because this method runs on a worker thread, so the dialog may appear only
            // after the first buffers are written; progressDialog can still be null then, and the
            // loop checks for that.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(useDialogProgress) {
                        showProgressDialog();
                    }else{
                        activity.showProgress("下载数据中...");
                    }
                    if(callback != null) {
                        callback.onStart(content);
                    }
                }
            });

            InputStream stream = body.byteStream();
            FileOutputStream output = null;
            int bytesRead;
            byte[] buffer = new byte[4096];
            int currentTotal = 0;
            int percent;
            try {
            output = new FileOutputStream(saveFile);
            // Stops at end of stream or when canceled is seen after a write, so a cancel takes
            // effect only after the current read and write finish.
            do{
                bytesRead = stream.read(buffer);
                if(bytesRead <= 0) {
                    break;
                }
                output.write(buffer, 0, bytesRead);
                currentTotal += bytesRead;
                // Example: 524288 of 1048576 bytes gives 50; with an unknown length of -1 the
                // result is negative and is clamped to 0.
                percent = (int)(currentTotal/(float)totalSize * 100);
                if(percent < 0){
                    percent = 0;
                }
                if(useDialogProgress && progressDialog != null) {
                    progressDialog.setProgress(percent);
                }
                if(callback != null) {
                    callback.onProgress(content, percent);
                }
            } while(!canceled);
            output.flush();
            } finally {
                // The nested finally closes the output even if closing the network stream throws.
                try {
                    stream.close();
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }

            // Cancel posts what 4 with its own text and deletes the partial file here, so
            // downloadFile's cleanup finds nothing left.
            if (canceled) {
                logMessage("download file canceled:" + saveFile.getPath());
                handler.obtainMessage(4, "下载取消").sendToTarget();
                FileUtil.deleteFile(saveFile);
            }
            else if(currentTotal > 0){
                logMessage("download file succ:" + saveFile.getPath());
                handler.obtainMessage(3, 0, 0, content).sendToTarget();
            }
            else{
                logMessage("download file fail:" + saveFile.getPath());
                handler.obtainMessage(4, 0, 0, "下载失败").sendToTarget();
            }

            if (!canceled && currentTotal > 0) {
                ok = true;
            }
        } else {
            DebugLog.logInfo("DownloadUI", "getDataSource openConnection error-->url:" + content);
            handler.obtainMessage(4, 0, 0, "下载失败").sendToTarget();
        }


        return ok;
    }

    private static void logMessage(String message) {
        DebugLog.logInfo("DownloadUI", message);
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as /sd/dl2/x from
     * passing for /sd/dl; canonical paths also resolve .. and symbolic links first.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Back presses and outside touches cannot close the dialog, so Cancel is the only way out; it
     * sets canceled, and the worker stops at its next loop check.
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(this.title);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        canceled = true;
                    }
                });
        progressDialog.show();
    }

    /**
     * Returns at once; AsyncTask.execute uses the shared serial executor, so downloads from all
     * callers run one after another. Spaces become %20 before encodeUrl sees the URL, and a null
     * url becomes an empty string.
     */
    public void downloadAsync(@NonNull final String url,
                              @NonNull final String savePath,
                              @Nullable final String fileName){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String _url = url;
                if (_url != null) {
                    _url = _url.replaceAll(" ", "%20");
                }
                else {
                    _url = "";
                }
                downloadFile(_url, savePath, fileName);
            }
        });
    }

    public void setListener(IDownload l){
        callback = l;
    }

    /**
     * onProgress is called on the download thread, while onStart, onComplete and onFailed run on
     * the main thread.
     */
    public static interface IDownload {

        void onStart(final String url);

        void onProgress(final String url, int percent);

        void onComplete(final String url);

        void onFailed(final String url, String error);
    }

}
