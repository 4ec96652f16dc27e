/*
 * Form row for a date period, with start and end pickers backed by one FormDateQuantumView.
 * createView sets labels, the required flag and the picker type from the row info, and for
 * day-based types it limits and presets the date from a day span. Values are stored under the row
 * key with "_start" and "_end" suffixes: readFrom reads those two keys and initSubmitData writes
 * them back. setData must run before readFrom, and createView must run before readFrom or
 * initSubmitData, since they use the derived keys and the view.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormDateQuantumRowInfo;
import com.lorsavio.form.view.FormDateQuantumView;
import com.lorsavio.form.view.FormDateView;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

import java.util.Calendar;

public class FormDateQuantumRow extends Row {

    private FormDateQuantumView view;
    private String startKey;
    private String endKey;
    /**
     * Last start and end strings read; each is kept when a later readFrom lacks its key.
     */
    private String startTimeStr;
    private String endTimeStr;

    /**
     * daySpan holds "min,max" day offsets from now, where -999 means no lower bound and 999 means
     * no upper bound. The lower bound is rounded down to the start of its day, while the upper
     * bound keeps the current time of day. The preset date is today clamped into the range. With
     * "2,10" the minimum is two days ahead at midnight, later than now, so that day is preset;
     * with "-7,30" now lies inside the range and today is preset. A span that does not split into
     * exactly two parts is ignored.
     */
    private void setDateRange(FormDateQuantumRowInfo rowInfo) {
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
    public View createView(Context context) {
        view = new FormDateQuantumView(context);
        if(rowInfo != null) {
            view.setReadOnly(rowInfo.isReadonly());
            FormDateQuantumRowInfo quantumRowInfo = (FormDateQuantumRowInfo) rowInfo;
            view.setLabels(quantumRowInfo.getStartLabel(), quantumRowInfo.getEndLabel());
            view.setRequired(quantumRowInfo.isRequired());
            String itemType = quantumRowInfo.getItemType();
            // Only the default day-based types get the day-span range; "time", "year-month" and
            // "hour-minute" skip it.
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
                setDateRange(quantumRowInfo);
            }
        }
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void readFrom(JSONObject rowJo) {
        if(rowJo.containsKey(startKey)) {
            startTimeStr = rowJo.getString(startKey);
        }
        if(rowJo.containsKey(endKey)) {
            endTimeStr = rowJo.getString(endKey);
        }
        view.setDates(startTimeStr, endTimeStr);
    }

    @Override
    public void initSubmitData(@NonNull JSONObject dataJo) {
        // A read-only row sends nothing unless its info asks for submission anyway, and a row
        // without a key sends nothing.
        if((rowInfo.isReadonly() && !rowInfo.isSubmitOnReadonly())) {
            return;
        }
        if(TextUtils.isEmpty(getKey())) {
            return;
        }
        dataJo.put(key + "_start", view.getFormatStartDate());
        dataJo.put(key + "_end", view.getFormatEndDate());
    }

    @Override
    public void setData(FormModuleView formView, FormBaseRowInfo rowInfo) {
        super.setData(formView, rowInfo);
        this.rowInfo = rowInfo;
        // Built from key once super.setData has run, so they match the names that initSubmitData
        // writes.
        startKey = key + "_start";
        endKey = key + "_end";
    }
}
