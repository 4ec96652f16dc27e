package com.lorsavio.lib.net.utils;

import android.os.AsyncTask;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MultipartBody;

/**
 * 文件提交日志 (FilePostLog): while enabled, each file event (name, status such as ready, succ,
 * fail) is appended as a CSV line "time,file name,status,user" to a file per day,
 * filepost_yyyyMMdd.csv. submitLog sends the day files to log-gather-service/v2/log-file (part
 * "file", as LocateLogMgr does for location logs) and deletes each one the server accepts.
 */
public enum FilePostCSVLog {

    INSTANCE;

    private static final String TAG = "FilePostCSVLog";
    private static final String DIR_NAME = "_FilePostLog_";

    private volatile boolean enabled = false;

    public void enableDebug() {
        enabled = true;
    }

    public void disableDebug() {
        enabled = false;
    }

    /**
     * Appends one line when enabled; commas and line breaks in the name are replaced so the line
     * keeps its four columns.
     */
    public synchronized void create(String fileName, String status) {
        if (!enabled) {
            return;
        }
        File dir = logDir();
        if (dir == null) {
            return;
        }
        Date now = new Date();
        File logFile = new File(dir, "filepost_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) + ".csv");
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now) + ","
                + clean(fileName) + "," + clean(status) + "," + clean(NetPostMgr.INSTANCE.getUserId()) + "\n";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void submitLog() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                submitLogSync();
            }
        });
    }

    /**
     * Sends every log file; true when all were accepted (or there were none).
     */
    public synchronized boolean submitLogSync() {
        File dir = logDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        boolean allSent = true;
        String url = StringUtils.joinUrl(NetPostMgr.INSTANCE.getCloudBaseUrl(), "log-gather-service/v2/log-file");
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            OkHttpMgr.addFilePart(body, "file", file.getName(), file);
            String result = OkHttpMgr.getFileInstance().postMultipartSync(url, body, null);
            NetPostMgr.ResponseInfo response = NetPostMgr.INSTANCE.parseResult(file.getName(), result);
            if (response != null && response.getState() == NetPostMgr.ResponseInfo.STATE_SUCC) {
                if (!file.delete()) {
                    DebugLog.logError(TAG, "delete failed: " + file.getPath());
                }
            } else {
                allSent = false;
            }
        }
        return allSent;
    }

    private static File logDir() {
        File dir = AbstractBasicApplication.app.getExternalFilesDir(DIR_NAME);
        if (dir == null) {
            dir = new File(AbstractBasicApplication.app.getFilesDir(), DIR_NAME);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private static String clean(String text) {
        return text == null ? "" : text.replace(',', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
