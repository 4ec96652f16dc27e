package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.row.DatePickerRow;

import java.util.Date;

/**
 * Settings for a date/time row. The type names a DateTimeSelectionView.Type constant (null means
 * ALL); the picker offers the years from startYear to endYear.
 */
public class DatePickerRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 1684437715925430017L;

    private String type;
    //初始日期
    private Date date;
    private int startYear = 1900;
    private int endYear = 2100;
    //是否默认显示当前时间
    private boolean showCurrDate;
    //是否可以选择过去的时间
    private boolean selectPast = true;
    private DatePickerRow.OnTimeCheckListner timeCheckListner;

    @Override
    public RowType getRowType() {
        return RowType.DatePicker;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    public boolean isShowCurrDate() {
        return showCurrDate;
    }

    public void setShowCurrDate(boolean showCurrDate) {
        this.showCurrDate = showCurrDate;
    }

    public boolean isSelectPast() {
        return selectPast;
    }

    public void setSelectPast(boolean selectPast) {
        this.selectPast = selectPast;
    }

    public DatePickerRow.OnTimeCheckListner getTimeCheckListner() {
        return timeCheckListner;
    }

    /**
     * The listener may refuse a picked date; the row then keeps its value.
     */
    public void setTimeCheckListner(DatePickerRow.OnTimeCheckListner timeCheckListner) {
        this.timeCheckListner = timeCheckListner;
    }
}
