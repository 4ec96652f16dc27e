package com.lorsavio.lib.component.pickimg;

/**
 * 相册（图片文件夹）: a folder holding images, as the album list shows it.
 */
public class ImageFolderItem {
    /**
     * The folder's full path.
     */
    private String pathName;
    /**
     * How many images the folder holds.
     */
    private int fileCount;
    /**
     * Path of the first image, shown as the album's cover.
     */
    private String firstImagePath;

    public ImageFolderItem() {
    }

    public ImageFolderItem(String pathName, int fileCount, String firstImagePath) {
        this.pathName = pathName;
        this.fileCount = fileCount;
        this.firstImagePath = firstImagePath;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }
}
