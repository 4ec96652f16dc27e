package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for an employee choice row; the choosing is done by the row's item click listener.
 */
public class EmpSelectViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -4179407516398404127L;

    @Override
    public RowType getRowType() {
        return RowType.EmpSelectView;
    }
}
