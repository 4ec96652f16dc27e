/*
 * Form row for a single date or time value shown in a FormDateView and configured in createView
 * from the row info. The item type picks the picker mode, and for day-based types setDateRange
 * bounds the selectable dates and presets a default from a day span. createView must run before
 * clear or setData, which use the view.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorsavio.form.bean.FormDateRowInfo;
import com.lorsavio.form.view.FormDateView;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

import java.util.Calendar;

public class FormDateRow extends Row {

    private FormDateView view;

    /**
     * Same rule as the period row: "min,max" day offsets from now, with -999 and 999 meaning no
     * bound. For "0,3" the minimum is today at midnight and the maximum is three days from now;
     * now falls between them, so today is preset. With "-5,-1" now is after the maximum, so the
     * maximum day is preset. Only a two-part span is used.
     */
    private void setDateRange(FormDateRowInfo rowInfo) {
        String daySpan = rowInfo.getDaySpan();
        if(!TextUtils.isEmpty(daySpan)) {
            String[] daySpanArr = daySpan.split(",");
            if(daySpanArr.length == 2) {
                long dayMin = NumberUtil.parseLong(daySpanArr[0]);
                long dayMax = NumberUtil.parseLong(daySpanArr[1]);
                Calendar calendar = Calendar.getInstance();
                long today = calendar.getTimeInMillis();
                long minTime = today, maxTime = today;
                if(dayMin != -999L) {
                    minTime = today + dayMin * 24L * 3600L * 1000L;
                    minTime = DateUtil.parseDateMillis(DateUtil.formatMillis(minTime, "yyyy-MM-dd"));
                    view.setMinTimeMills(minTime);
                }
                if(dayMax != 999L) {
                    maxTime = today + dayMax * 24L * 3600L * 1000L;
                    view.setMaxTimeMills(maxTime);
                }
                long defaultTime;
                if(today < minTime) {
                    defaultTime = minTime;
                }
                else if(today > maxTime) {
                    defaultTime = maxTime;
                }
                else {
                    defaultTime = today;
                }
                view.setDateStr(DateUtil.formatMillis(defaultTime, "yyyy-MM-dd"));
            }
        }
    }

    @Override
    public void clear() {
        // Clearing sets a null date rather than an empty string.
        view.setDate(null);
    }

    @Override
    public View createView(Context context) {
        view = new FormDateView(context);
        if(rowInfo != null) {
            FormDateRowInfo rowInfo = (FormDateRowInfo) this.rowInfo;
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
            view.setHint(rowInfo.getPlaceholder());
            view.setReadOnly(rowInfo.isReadonly());
            String itemType = rowInfo.getItemType();
            if("time".equals(itemType)) {
                view.setType(FormDateView.Type.ALL);
            }
            else if("year-month".equals(itemType)) {
                view.setType(FormDateView.Type.YEAR_MONTH);
            }
            else if("hour-minute".equals(itemType)) {
                view.setType(FormDateView.Type.HOURS_MINS);
            }
            else {
                view.setType(FormDateView.Type.YEAR_MONTH_DAY);
                if("short-date".equals(itemType)) {
                    view.setSubmitType(FormDateView.Type.YEAR_MONTH_DAY_SHORT);
                }
                // Only day-based types get the range; time, month and hour-minute pickers stay
                // unbounded.
                setDateRange(rowInfo);
            }
        }
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * An overload, not the FormRow setData: it shows the given string as the view content.
     */
    public void setData(String date) {
        view.setContent(date);
    }
}
