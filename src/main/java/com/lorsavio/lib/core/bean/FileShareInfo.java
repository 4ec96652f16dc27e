/*
 * Mutable data holder for one shared file entry: each private field has a plain getter and setter
 * pair, with no validation or derived values, so a caller reads back exactly what was last set.
 */
package com.lorsavio.lib.core.bean;

/**
 * One shared file as file-service/v2/list returns it (fastjson also matches underscored keys such
 * as file_id or file_size). downloaded is kept on the client only.
 */
public class FileShareInfo {

    private String guid;
    private String title;
    private String tag;
    /**
     * 上传者
     */
    private String user;
    private String fileId;
    private String fileName;
    /**
     * Size in bytes.
     */
    private long fileSize;
    /**
     * Upload time in epoch milliseconds.
     */
    private long datatime;
    /**
     * A new instance starts false here, so every freshly parsed entry reads as not downloaded
     * until the client calls setDownloaded(true).
     */
    private boolean downloaded;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns 0 when the size was never set, because a primitive long has no null state.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Also 0 when never set, which cannot be told apart from a real value of 0.
     */
    public long getDatatime() {
        return datatime;
    }

    public void setDatatime(long datatime) {
        this.datatime = datatime;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
