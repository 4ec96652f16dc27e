/*
 * Downloads a URL to a file in a background task, reporting percent progress and the outcome to a
 * TransListener under the task's id. doInBackground streams the response into the file in 4 KB
 * chunks and returns the file's absolute path, or null when the download was cancelled or failed.
 * onPostExecute then reports cancel or success. The shared volatile cancelled flag decides both
 * whether the loop stops early and which listener callback fires.
 */
package com.lorsavio.lib.net.okhttp;

import android.os.AsyncTask;

import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    private String tag = "DownloadFileTask";
    private String taskId;
    private String url;
    private String fileName;
    private String saveDir;
    private TransListener listener;
    /**
     * Written by cancelDownload and by the catch block, and read by the worker loop and
     * onPostExecute; volatile makes a set from another thread visible to the background loop.
     */
    private volatile boolean cancelled=false;

    public DownloadFileTask(String taskId, String url, String fileName, String saveDir, TransListener listener) {
        this.taskId = taskId;
        this.url = url;
        this.fileName = fileName;
        this.saveDir = saveDir;
        this.listener = listener;
    }

    /**
     * The download does not stop at once: the flag is checked only after each chunk is written, so
     * at most one more 4 KB buffer is saved before the partial file is deleted.
     */
    public void cancelDownload(){
        cancelled=true;
    }

    @Override
    protected String doInBackground(String... urls) {
        DebugLog.logInfo(tag, "download url:" + url);
        // The encoded form overwrites the url field, so the URL opened below is the encoded one,
        // not the raw one given to the constructor.
        this.url = StringUtils.encodeUrl(this.url,"utf-8");
        DebugLog.logInfo(tag, "download encodeUrl:" + url);

        InputStream is = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(saveDir+File.separator+fileName);
            DebugLog.logInfo(tag,"filepath:"+file.getPath());
            // The path actually written is whatever FileUtil.getUniqueFile returns, so it may
            // differ from saveDir/fileName; the returned path is the one reported on success.
            file = FileUtil.getUniqueFile(file);
            DebugLog.logInfo(tag,"filepath new:"+file.getPath());
            FileUtil.prepareFile(file);
            file.createNewFile();
            URL downloadUrl = new URL(this.url);
            URLConnection conn = downloadUrl.openConnection();
            conn.connect();
            is = conn.getInputStream();
            // URLConnection returns -1 when the length is unknown, and then no progress is
            // published at all.
            int fileLength = conn.getContentLength();
            fos = new FileOutputStream(file);
            int len;
            int total = 0;
            byte[] buf = new byte[1024 * 4];
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
                total += len;
                // long arithmetic keeps the percentage from overflowing on large files
                if (fileLength > 0) {
                    // For example, 4096 bytes of a 10000-byte file gives 409600 / 10000 = 40 with
                    // integer division.
                    publishProgress((int) (total * 100L / fileLength));
                }
                if (cancelled) {
                    break;
                }
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // Any failure is treated as a cancellation: the partial file is deleted below and the
            // listener gets cancel rather than succ.
            cancelled=true;
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(DebugLog.enabled){
            DebugLog.logDebug(tag,"doInBackground done.");
            DebugLog.logDebug(tag,"downloadTask isCancel:"+cancelled);
        }


        String result=null;
        // Deleting here covers both a user cancel and an error, so no partial file is left behind
        // under the unique name.
        if(cancelled){
            FileUtil.deleteFile(file);
        }else{
            if(file!=null){
                result=file.getAbsolutePath();
            }
        }

        return result;
    }


    /**
     * Runs on the main thread after doInBackground; on success, result is the absolute path of the
     * saved file.
     */
    @Override
    protected void onPostExecute(String result) {
        if(DebugLog.enabled){
            DebugLog.logDebug(tag,"onPostExecute");
        }

        if(cancelled){
            if (listener != null) {
                listener.cancel(taskId);
            }
        }else{
            if (listener != null) {
                listener.succ(taskId, result,2,null);
            }
        }
    }

    /**
     * Only the first value is forwarded, because each publishProgress call passes a single
     * percentage.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.transing(taskId, values[0]);
        }
    }


}
