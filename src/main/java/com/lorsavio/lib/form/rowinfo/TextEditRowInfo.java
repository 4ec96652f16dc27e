package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a text input row. The input type takes android.text.InputType flags; null or 0
 * means plain text, and 3 adds a check for an integer or decimal number.
 */
public class TextEditRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -3468712460394452231L;

    private Integer inputType;

    @Override
    public RowType getRowType() {
        return RowType.TextEdit;
    }

    public Integer getInputType() {
        return inputType;
    }

    public void setInputType(Integer inputType) {
        this.inputType = inputType;
    }
}
