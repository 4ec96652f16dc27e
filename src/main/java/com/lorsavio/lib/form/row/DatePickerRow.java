/*
 * A form row whose value is a date or time, chosen in a wheel picker and shown as text formatted
 * for the picker type. bind reads the type, the initial date, the year range and the selection
 * rules. createView builds the row and can prefill the current date, and each click opens a newly
 * built picker. A pick is truncated to the type's precision, checked against the current time
 * unless past dates are allowed, and passed to an optional check listener; only then is it stored
 * as the date and the shown text. Only the shown text is saved, restored and written to JSON.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DatePickerRow extends ExpandRow{

    /**
     * The last accepted date as the picker returned it, not truncated; it also sets the picker's
     * starting position.
     */
    private Date date;
    private boolean showCurrDate;
    private boolean selectPast;

    /**
     * Bounds of the picker's year range; bind replaces these defaults.
     */
    private int startYear = 1900;
    private int endYear = 2100;
    private OnTimeCheckListner timeCheckListner;

    public Date getDate() {
        return date;
    }

    private DateTimeSelectionView.Type pickerType;

    public DateTimeSelectionView.Type getPickerType() {
        return pickerType;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns inputDate, or the current time when inputDate is null, cut to the precision of
     * pickerType. This lets a picked date and the current time compare at the same granularity.
     */
    public static Date truncateDate(Date inputDate,DateTimeSelectionView.Type pickerType){
        Calendar calendar = Calendar.getInstance();
        if(inputDate!=null){
            calendar.setTime(inputDate);
        }
        // Day picker: midnight of the same day.
        if(pickerType== DateTimeSelectionView.Type.YEAR_MONTH_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }else if(pickerType== DateTimeSelectionView.Type.YEAR_MONTH){
            // Day 1 gives the first day of the same month at midnight: any day of March gives
            // 1 March. Both sides of a comparison are truncated alike, so all days of one month
            // still compare equal.
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }else{
            // Any other type, ALL included, keeps the minutes and drops seconds and milliseconds.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTime();
    }


    @Override
    public View createView(Context context) {
        this.context = context;
        // Builds the same selection layout as ExpandRow.createView, but instead of applying first
        // data it can show the current date.
        View root = LayoutInflater.from(context).inflate(R.layout.text_row_select, null);
        View arrow = root.findViewById(R.id.item_icon);
        panelSelect = root.findViewById(R.id.panel_select);
        dividerTop = root.findViewById(R.id.item_divider_top);
        View requiredView =  root.findViewById(R.id.isRequired);
        if(rowInfo.isRequired()){
            requiredView.setVisibility(View.VISIBLE);
        }else{
            requiredView.setVisibility(View.INVISIBLE);
        }

        TextView labelView = root.findViewById(R.id.text_label);
        labelView.setText(rowInfo.getLabel());

        valueView = root.findViewById(R.id.text_value);

        String hint = rowInfo.getHint();
        if(hint==null) {
            hint = "";
        }
        if(!TextUtils.isEmpty(hint)){
            valueView.setHint(hint);
        }

        applyStyle(labelView,valueView);

        // The current time is formatted for the picker type and stored, untruncated, as date.
        if(showCurrDate){
            Date currDate= Calendar.getInstance().getTime();
            String format = DateTimeSelectionView.createFormat(pickerType).format(currDate);
            setDate(currDate);
            setValue(format);
        }

        if(rowInfo.isShowTopDivider()){
            dividerTop.setVisibility(View.VISIBLE);
        }else{
            dividerTop.setVisibility(View.GONE);
        }

        if(rowInfo.isReadOnly()){
            arrow.setVisibility(View.GONE);
        }else {
            OnFormItemClickListner listner = rowInfo.getItemClickListner();
            if(listner == null) {
                // Without a custom listener, the click reaches ExpandRow.onClick, which calls
                // onValueClick for the value view.
                valueView.setOnClickListener(this);
            }else {
                valueView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        listner.onClick(context,DatePickerRow.this,formView);
                    }
                });
            }
        }
        return root;
    }

    @Override
    public void fillFromJson(JSONObject object) {
        // Writes the formatted text, not the Date.
        object.put(getKey(), getValue());
    }

    @Override
    public void restoreState(CommonSavedState state) {
        // Restores only the text; date keeps the value from bind or from the last pick.
        setValue(state.getString(key));
    }

    @Override
    public View getView() {
        return valueView;
    }

    @Override
    public void saveState(CommonSavedState state) {
        state.putValue(key,getValue());
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo data) {
        super.bind(formView,data);
        DatePickerRowInfo rowInfo = (DatePickerRowInfo)data;
        String strType = rowInfo.getType();
        if(strType!=null){
            // valueOf throws IllegalArgumentException if the string is not a constant name; a null
            // type means ALL.
            pickerType = DateTimeSelectionView.Type.valueOf(strType);
        }else{
            pickerType = DateTimeSelectionView.Type.ALL;
        }

        date = rowInfo.getDate();
        startYear = rowInfo.getStartYear();
        endYear = rowInfo.getEndYear();
        showCurrDate = rowInfo.isShowCurrDate();
        selectPast = rowInfo.isSelectPast();
        timeCheckListner = rowInfo.getTimeCheckListner();
    }

    @Override
    public void onValueClick() {
        CommonTools.hideSoftInput(context);

        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date inDate, View v) {
                try {
                    // Both sides are truncated alike. With a day picker, a pick of today is
                    // therefore not before now even when its time of day is earlier, and it is
                    // accepted when selectPast is false.
                    Date now = truncateDate(null,pickerType);
                    Date date1 = truncateDate(inDate,pickerType);
                    if (selectPast || !(date1.before(now))) {
                        boolean checkOk = true;
                        if(timeCheckListner!=null){
                            // The listener sees the truncated date, but the stored date is the
                            // untruncated pick; returning false leaves the value unchanged.
                            checkOk = timeCheckListner.onCheck(context,date1,DatePickerRow.this,formView);
                        }
                        if(checkOk){
                            String format = DateTimeSelectionView.createFormat(pickerType).format(inDate);
                            setDate(inDate);
                            setValue(format);
                        }
                    }else{
                        CommonTools.showErrorToast(context,"不能选择过去的时间！");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        pvTime.isCyclic(false);
        // Each bound keeps today's month, day and time and changes only the year; startYear 1900
        // gives today's day and month in 1900.
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR,startYear);
        Calendar endDate = Calendar.getInstance();
        endDate.set(Calendar.YEAR,endYear);
        pvTime.setRangDate(startDate,endDate);
        // Chooses which wheels the picker shows for the picker type.
        pvTime.setType(DateTimeSelectionView.getDateFieldFlags(pickerType));
        // The picker opens on the last accepted date, or on the current time when there is none.
        if(date!=null) {
            Calendar defaultDate = Calendar.getInstance();
            defaultDate.setTime(date);
            pvTime.setDate(defaultDate);
        }else{
            pvTime.setDate(Calendar.getInstance());
        }
        pvTime.build().show();
    }


    /**
     * Lets the form reject a pick after the past-date rule has passed.
     */
    public static interface OnTimeCheckListner extends Serializable {
         boolean onCheck(Context context,Date date,FormRow row, FormView formView);
    }
}
