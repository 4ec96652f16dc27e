package com.lorsavio.lib.net.bean;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.lib.net.okhttp.DownloadFileTask;
import com.lorsavio.lib.net.okhttp.LargeFileUploadTask;

/**
 * One file transfer of a chat message: its message id, whether it is sent (upload task post) or
 * received (download task download), its percentage, and the views currently showing that
 * percentage (replaced when the message row is redrawn, dropped when the chat closes).
 */
public class TransDataInfo {

    /**
     * Upload; the type the upload task reports on success.
     */
    public static final int TYPE_SEND = 1;
    /**
     * Download; the type the download task reports on success.
     */
    public static final int TYPE_RECV = 2;

    private String id;
    private int type;
    private int progress;
    private ProgressBar progressBar;
    private TextView progressNumView;
    private LargeFileUploadTask post;
    private DownloadFileTask download;

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public TextView getProgressNumView() {
        return progressNumView;
    }

    public void setProgressNumView(TextView progressNumView) {
        this.progressNumView = progressNumView;
    }

    public LargeFileUploadTask getPost() {
        return post;
    }

    public void setPost(LargeFileUploadTask post) {
        this.post = post;
    }

    public DownloadFileTask getDownload() {
        return download;
    }

    public void setDownload(DownloadFileTask download) {
        this.download = download;
    }
}
