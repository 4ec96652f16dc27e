/*
 * Holds the settings of a photo-taking row, which fastjson fills by bean name from the row's JSON:
 * how many photos the row allows and whether album selection is offered.
 */
package com.lorsavio.form.bean;

/**
 * Config of a "PhotoTaker" row.
 */
public class FormPhotoTakerRowInfo extends FormBaseRowInfo {
    // 最多照片数
    private int maxCount;
    // 是否可以从相册选择
    private boolean canSelectImg;

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean isCanSelectImg() {
        return canSelectImg;
    }

    public void setCanSelectImg(boolean canSelectImg) {
        this.canSelectImg = canSelectImg;
    }
}
