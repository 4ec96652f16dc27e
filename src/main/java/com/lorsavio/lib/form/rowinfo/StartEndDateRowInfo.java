package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a start/end date row: the DateTimeSelectionView.Type name, the fields the two
 * dates are submitted under (empty keeps the row's defaults), the latest date allowed in epoch
 * milliseconds and the longest span (0 means none for both).
 */
public class StartEndDateRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 2318045571931069628L;

    private String type;
    private String fieldStartDate;
    private String fieldEndDate;
    private long maxDate;
    private int maxSpan;

    @Override
    public RowType getRowType() {
        return RowType.StartEndDateView;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldStartDate() {
        return fieldStartDate;
    }

    public void setFieldStartDate(String fieldStartDate) {
        this.fieldStartDate = fieldStartDate;
    }

    public String getFieldEndDate() {
        return fieldEndDate;
    }

    public void setFieldEndDate(String fieldEndDate) {
        this.fieldEndDate = fieldEndDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public int getMaxSpan() {
        return maxSpan;
    }

    public void setMaxSpan(int maxSpan) {
        this.maxSpan = maxSpan;
    }
}
