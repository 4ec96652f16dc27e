package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a read-only text row; its text is the default value, else the default content.
 */
public class TextViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 6203551418836016307L;

    @Override
    public RowType getRowType() {
        return RowType.TextView;
    }

    public void setContentBold(boolean contentBold) {
        this.contentBold = contentBold;
    }
}
