package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.row.CheckViewRow;

/**
 * Settings for a single check row: the values submitted when checked and unchecked (empty means
 * "是" and "否") and a listener told of every change.
 */
public class CheckViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -1905627436711582317L;

    private String yesValue;
    private String noValue;
    private CheckViewRow.OnFormCheckedChangeListner checkedChangeListener;

    @Override
    public RowType getRowType() {
        return RowType.CheckView;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    public CheckViewRow.OnFormCheckedChangeListner getCheckedChangeListener() {
        return checkedChangeListener;
    }

    public void setCheckedChangeListener(CheckViewRow.OnFormCheckedChangeListner checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
