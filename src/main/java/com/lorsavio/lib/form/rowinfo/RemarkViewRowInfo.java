package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a multi-line remark row: a describing text under the input and whether the hint
 * shows while the remark is empty.
 */
public class RemarkViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -2402953532520869436L;

    private String describe;
    private boolean showDefaultHint = true;

    @Override
    public RowType getRowType() {
        return RowType.TextArea;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public boolean isShowDefaultHint() {
        return showDefaultHint;
    }

    public void setShowDefaultHint(boolean showDefaultHint) {
        this.showDefaultHint = showDefaultHint;
    }
}
