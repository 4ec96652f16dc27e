package com.lorsavio.lib.net.okhttp;

/**
 * Progress and outcome of a file transfer (DownloadFileTask, LargeFileUploadTask), keyed by the
 * transfer's id.
 */
public interface TransListener {
    /**
     * progress in percent, 0-100.
     */
    void transing(String id, int progress);

    /**
     * result: the saved path of a download or the server's answer to an upload; type: the
     * transfer direction (1 send, 2 receive); info: extra data of the listener chain.
     */
    void succ(String id, String result, int type, Object info);

    /**
     * The transfer was cancelled or failed.
     */
    void cancel(String id);
}
