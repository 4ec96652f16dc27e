package com.lorsavio.lib.im.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Content of a FILE or VIDEO message, kept as JSON in im_message.content (JsonUtils.toJsonString /
 * fromJson). url is the local path while the file is on this device (sent, or saved after a
 * download) and the server address otherwise; thumbnail is the local cover image of a video and
 * thumbnailUrl its server address.
 */
public class IMMessageFile implements Serializable {

    private static final long serialVersionUID = -2190418822306371458L;

    /**
     * Longest name shown whole in a message row; longer names keep their start and their end
     * (with the extension) around "...".
     */
    private static final int MAX_SHOW_LENGTH = 20;

    private String name;
    private String url;
    /**
     * Formatted size, e.g. "1.2M" (FileUtil.formatFileSize).
     */
    private String size;
    private String thumbnail;
    private String thumbnailUrl;
    /**
     * True when url points at a file on this device.
     */
    private boolean fromLocal;
    /**
     * True when the file at url was saved by the app, so deleting the message deletes the file.
     */
    private boolean linkDelete;

    /**
     * 获取文件显示名: the last path segment of name, shortened for a message row. For example
     * "/sdcard/a.txt" gives "a.txt", and the 32-character name "quarterly_sales_report_2023.xlsx"
     * gives "quarterly_...023.xlsx" (first 10 characters, "...", last 8). Null gives "".
     */
    public static String getShowName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String showName = name;
        int slash = Math.max(showName.lastIndexOf('/'), showName.lastIndexOf('\\'));
        if (slash >= 0 && slash < showName.length() - 1) {
            showName = showName.substring(slash + 1);
        }
        if (showName.length() > MAX_SHOW_LENGTH) {
            showName = showName.substring(0, 10) + "..." + showName.substring(showName.length() - 8);
        }
        return showName;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFromLocal() {
        return fromLocal;
    }

    public boolean isLinkDelete() {
        return linkDelete;
    }

    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    public void setLinkDelete(boolean linkDelete) {
        this.linkDelete = linkDelete;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
