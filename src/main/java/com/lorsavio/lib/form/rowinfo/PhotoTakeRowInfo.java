package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a photo row: how many pictures (0 lets the row use its own limit), whether the
 * camera opens by itself, whether pictures may come from the gallery and whether taken ones may
 * be changed.
 */
public class PhotoTakeRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 4729338436226049231L;

    private int maxPicCount;
    private boolean autoTakeImg;
    private boolean canSelect;
    private boolean canModify;

    @Override
    public RowType getRowType() {
        return RowType.PhotoTaker;
    }

    public int getMaxPicCount() {
        return maxPicCount;
    }

    public void setMaxPicCount(int maxPicCount) {
        this.maxPicCount = maxPicCount;
    }

    public boolean isAutoTakeImg() {
        return autoTakeImg;
    }

    public void setAutoTakeImg(boolean autoTakeImg) {
        this.autoTakeImg = autoTakeImg;
    }

    public boolean isCanSelect() {
        return canSelect;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }
}
