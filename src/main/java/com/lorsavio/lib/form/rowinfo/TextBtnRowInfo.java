package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a text row with a button; the button's clicks go to the item click listener.
 */
public class TextBtnRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 7755304126470158238L;

    private String btnContent;

    @Override
    public RowType getRowType() {
        return RowType.TextBtn;
    }

    public String getBtnContent() {
        return btnContent;
    }

    public void setBtnContent(String btnContent) {
        this.btnContent = btnContent;
    }
}
