package com.lorsavio.form.bean;

/**
 * Config of a "StartEndDateView" row: a start and an end date submitted as code_start and
 * code_end. itemType and daySpan as for FormDateRowInfo.
 */
public class FormDateQuantumRowInfo extends FormBaseRowInfo {
    private String itemType;
    private String daySpan;
    private String startLabel;
    private String endLabel;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getDaySpan() {
        return daySpan;
    }

    public void setDaySpan(String daySpan) {
        this.daySpan = daySpan;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public String getEndLabel() {
        return endLabel;
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }
}
