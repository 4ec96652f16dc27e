/*
 * Lets a form pick a start and an end date through a DateTimeSelectionView. bind reads the JSON
 * keys, display type and limits from a StartEndDateRowInfo. createView then hands maxDate to the
 * view, so bind has to come first for that limit to apply. fillFromJson writes both formatted
 * dates under the configurable keys, while saveState and restoreState use fixed keys that do not
 * depend on them.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.StartEndDateRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.utils.DateUtil;

public class StartEndDateRow extends Row
{
    private DateTimeSelectionView dateTimeView;

    //开始时间在JSON中的key
    private String startDateKey = "startdate";

    //结束时间在JSON中的key
    private String endDateKey = "endDate";

    //显示类型
    private DateTimeSelectionView.Type dateType = DateTimeSelectionView.Type.YEAR_MONTH_DAY;

    /**
     * Stays 0 unless bind or setMaxDate sets it; createView passes it to the view.
     */
    private long maxDate = 0;

    private int maxSpan = 0;
    @Override
    public View getView()
    {
        return dateTimeView;
    }

    @Override
    public View createView(Context context)
    {
        dateTimeView = new DateTimeSelectionView(context);
        dateTimeView.setMaxData(getMaxDate());
        return dateTimeView;
    }

    @Override
    public boolean isEmpty()
    {
        // Empty only when both dates are missing; a start without an end counts as filled.
        return (TextUtils.isEmpty(dateTimeView.getFormatStartDate()) && TextUtils.isEmpty(dateTimeView.getFormatEndDate()));
    }

    @Override
    public void saveState(CommonSavedState savedState)
    {
        savedState.putValue("startDate",dateTimeView.getFormatStartDate());
        savedState.putValue("endDate",dateTimeView.getFormatEndDate());
        // The type is saved alongside the dates and is read back first in restoreState.
        savedState.putValue("type",dateType);
    }

    @Override
    public void restoreState(CommonSavedState savedState)
    {
        DateTimeSelectionView.Type type = (DateTimeSelectionView.Type) savedState.getValue("type");
        setDateType(type);
        String startData = savedState.getString("startDate");
        String endData = savedState.getString("endDate");
        // Dates come back as the formatted strings saved above and are parsed with DateUtil before
        // they reach the view.
        dateTimeView.setStartdate(DateUtil.parseDate(startData));
        dateTimeView.setEnddate(DateUtil.parseDate(endData));
    }

    @Override
    public void fillFromJson(JSONObject json)
    {
        json.put(startDateKey,dateTimeView.getFormatStartDate());
        json.put(endDateKey,dateTimeView.getFormatEndDate());
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo)
    {
        super.bind(formView, rowInfo);

        StartEndDateRowInfo info = (StartEndDateRowInfo) rowInfo;

        String t = info.getType();
        if(t!=null)
        {
            // valueOf needs the exact enum constant name, e.g. YEAR_MONTH_DAY; any other string
            // throws IllegalArgumentException, while null keeps the default.
            dateType = DateTimeSelectionView.Type.valueOf(t);
        }

        // Empty field names keep the defaults startdate and endDate.
        if(!TextUtils.isEmpty(info.getFieldStartDate()))
        {
            startDateKey = info.getFieldStartDate();
        }


        if(!TextUtils.isEmpty(info.getFieldEndDate()))
        {
            endDateKey = info.getFieldEndDate();
        }

        // This local shadows the field; setMaxDate is what stores it, and 0 is treated as not set.
        long maxDate = info.getMaxDate();
        if(maxDate != 0)
        {
            setMaxDate(maxDate);
        }

        int span = info.getMaxSpan();
        if(span != 0)
        {
            setMaxSpan(span);
        }

    }

    public long getMaxDate()
    {
        return maxDate;
    }

    public void setEndDateKey(String endDateKey)
    {
        this.endDateKey = endDateKey;
    }

    public void setMaxDate(long maxDate)
    {
        this.maxDate = maxDate;
    }

    public void setMaxSpan(int maxSpan)
    {
        this.maxSpan = maxSpan;
    }

    public void setStartDateKey(String startDateKey)
    {
        this.startDateKey = startDateKey;
    }

    public void setDateType(DateTimeSelectionView.Type dateType)
    {
        this.dateType = dateType;
    }
}
