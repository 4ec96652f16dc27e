/*
 * Shows a row with a date field and a second field chosen from a two-entry option list, each
 * opened by a tap. A tap on the date opens a wheel picker; the chosen date is cut down to the
 * fields of dateType by formatting and parsing it, checked against the past and future flags and
 * the min and max millis, then stored in date and dateStr, shown, and sent to listener together
 * with the second field's text. A tap on the second field opens an options picker, built once and
 * reused, which sets that text and also notifies listener. canModify blocks both pickers, and the
 * constructor starts the date at the current day.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HalfADaySelectView extends LinearLayout{

    private TextView labelView;
    private Context context;
    private View selectView;
    private TextView valueView;
    private TextView requiredView;
    private TextView halfDayView;
    private TextView dividerView;
    /**
     * Selected date with fields finer than dateType dropped; null after setDate(null).
     */
    private Date date;
    /**
     * Text shown in valueView for date, or "" when cleared.
     */
    private String dateStr;
    /**
     * Drives both the text format and which wheels the date picker shows.
     */
    private DateTimeSelectionView.Type dateType = DateTimeSelectionView.Type.YEAR_MONTH_DAY;
    private OnDateSelectListener listener;
    /**
     * Used only to preset the date picker when date is null.
     */
    private Date defaultDate;
    /**
     * Labels for the options picker; the row picked is stored in halfDayIndex.
     */
    private List<String> halfDayOptions = new ArrayList<>();
    /**
     * 0 or 1 for the two option labels and 2 for any other text, kept in step with halfDayView by
     * the two setters below.
     */
    private int halfDayValue;
    /**
     * Row the options picker opens on, updated only when the user picks a row.
     */
    private int halfDayIndex = 0;
    private OptionsPickerView<String> optionsPicker;
    private boolean canSelectPastDate = true;
    private boolean canSelectFutureDate = true;
    /**
     * Bounds in epoch millis, compared with the truncated date; 0 or less means no bound.
     */
    private long minTimeMills;
    private long maxTimeMills;
    private boolean canModify = true;

    public HalfADaySelectView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        halfDayOptions.clear();
        halfDayOptions.add("上午");
        halfDayOptions.add("下午");
        // The two-argument inflate with a root attaches the inflated layout to this view.
        LayoutInflater.from(context).inflate(R.layout.text_row_select_halfaday,this);
        selectView = findViewById(R.id.select);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        valueView = (TextView) findViewById(R.id.text_value);
        halfDayView = (TextView) findViewById(R.id.halfDayView);
        dividerView = (TextView) findViewById(R.id.item_divider);
        requiredView.setVisibility(INVISIBLE);
        // Shows the current day from the start, formatted and truncated like a user pick.
        setDate(Calendar.getInstance().getTime());
        valueView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(!canModify) return;
                CommonTools.hideSoftInput(context);
                TimePickerBuilder builder = new TimePickerBuilder(context, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date1, View v) {
                        // Formatting and parsing drops the fields the format lacks; if the format
                        // holds only the date, a pick at 14:30 becomes midnight of that day. If
                        // parsing fails, date1 keeps the picker's own value.
                        SimpleDateFormat format = DateTimeSelectionView.buildFormat(dateType);
                        String s = format.format(date1);
                        try {
                            date1 = DateTimeSelectionView.buildFormat(dateType).parse(s);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(!canSelectPastDate || !canSelectFutureDate){
                            // compare against today truncated to the same format
                            Date now = Calendar.getInstance().getTime();
                            try {
                                String nowStr = DateTimeSelectionView.buildFormat(dateType).format(now);
                                now = DateTimeSelectionView.buildFormat(dateType).parse(nowStr);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Both sides are truncated the same way and before/after are strict,
                            // so picking today passes either check.
                            if (!canSelectPastDate && date1.before(now)) {
                                CommonTools.showErrorToast(context,"不能选择过去的时间！");
                                return;
                            }
                            if (!canSelectFutureDate && date1.after(now)) {
                                CommonTools.showErrorToast(context,"不能选择未来的时间！");
                                return;
                            }
                        }
                        long selectedTime = date1.getTime();
                        // Compared with strict inequality, so a pick equal to a bound is accepted;
                        // with minTimeMills at midnight of a day, that same day passes and the day
                        // before is rejected.
                        if(minTimeMills > 0 && selectedTime < minTimeMills){
                            CommonTools.showErrorToast(context,"选择时间超出允许范围！");
                            return;
                        }
                        if(maxTimeMills > 0 && selectedTime > maxTimeMills){
                            CommonTools.showErrorToast(context,"选择时间超出允许范围！");
                            return;
                        }
                        // State changes only after every check passes; a rejected pick keeps the
                        // old date and text.
                        date = date1;
                        dateStr = s;
                        valueView.setText(dateStr);
                        if(listener != null){
                            // The second field's current text goes out with the new date, so the
                            // listener gets both parts in one call.
                            listener.onDateSelect(date,dateStr,halfDayView.getText().toString());
                        }
                    }
                });
                builder.isCyclic(false);
                // Only the year is replaced, so both range bounds keep the current month, day and
                // time of day.
                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, 1949);
                Calendar endDate = Calendar.getInstance();
                endDate.set(Calendar.YEAR, 2100);
                builder.setRangDate(startDate, endDate);
                builder.setType(DateTimeSelectionView.getVisibleFields(dateType));
                // The picker opens on the stored date, else on defaultDate, else on now.
                if (date != null) {
                    Calendar now = Calendar.getInstance();
                    now.setTime(date);
                    builder.setDate(now);
                } else if (defaultDate != null) {
                    Calendar now = Calendar.getInstance();
                    now.setTime(defaultDate);
                    builder.setDate(now);
                } else {
                    builder.setDate(Calendar.getInstance());
                }
                builder.build().show();
            }
        });
        halfDayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!canModify) return;
                showHalfDayPicker();
            }
        });
    }

    private void showHalfDayPicker() {
        // A new builder is made on every call, but only the first call builds the picker; its
        // listener reads this view's fields, so later state changes are still seen.
        OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                halfDayIndex = options1;
                String content = halfDayOptions.get(options1);
                setHalfDayContent(content);
                if(listener != null){
                    listener.onDateSelect(date,dateStr,content);
                }
            }
        });
        builder.setCyclic(false,false,false);

        if(optionsPicker == null){
            optionsPicker = builder.build();
        }
        // Options are set again and the last picked row is preselected before each show.
        optionsPicker.setPicker(halfDayOptions);
        optionsPicker.setSelectOptions(halfDayIndex);
        // Skips showing again while the picker is already open.
        if(!optionsPicker.isShowing()){
            CommonTools.hideSoftInput(context);
            optionsPicker.show();
        }
    }

    public String getContent() {
        return valueView.getText().toString();
    }

    public Date getDate() {
        return date;
    }


    public long getDateMills() {
        // 0 stands for no date.
        if(date == null) return 0;
        return date.getTime();
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getHalfDayContent(){
        return halfDayView.getText().toString();
    }

    public int getHalfDayValue(){
        return halfDayValue;
    }

    public void setCanModify(boolean canModify){
       this.canModify = canModify;
       // Only the hint changes here; both pickers check canModify at tap time.
       if(canModify){
           valueView.setHint("点击选择");
       }else{
           valueView.setHint("");
       }
    }

    public void setCanSelectFutureDate(boolean canSelectFutureDate) {
        this.canSelectFutureDate = canSelectFutureDate;
    }

    public void setCanSelectPastDate(boolean canSelectPastDate) {
        this.canSelectPastDate = canSelectPastDate;
    }

    public void setContent(String content){
        // Sets the shown text only; date and dateStr keep their values.
        valueView.setText(content);
    }
    public void setDate(Date date) {
        try {
            SimpleDateFormat format = DateTimeSelectionView.buildFormat(dateType);
            // Null clears both fields and the text; otherwise the date is truncated like a user
            // pick, so if the format holds only the date, setDate(now) stores midnight.
            if (date == null) {
                dateStr = "";
                this.date = null;
            } else {
                dateStr = format.format(date);
                this.date = format.parse(dateStr);
            }
            valueView.setText(dateStr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDateStr(String dateStr) {
        // Null or empty clears without parsing; other text is parsed and passed to setDate, and
        // text that fails to parse leaves all state unchanged.
        if(TextUtils.isEmpty(dateStr)){
            valueView.setText("");
            date = null;
            this.dateStr = "";
            return;
        }
        SimpleDateFormat format = DateTimeSelectionView.buildFormat(dateType);
        try {
            Date date1 = format.parse(dateStr);
            setDate(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDefaultDate(Date defaultDate){
        this.defaultDate = defaultDate;
    }

    public void setDividerMargin(int margin){
        // The cast needs the divider's layout params to be LinearLayout.LayoutParams, or it throws
        // ClassCastException.
        LayoutParams lp = (LayoutParams) dividerView.getLayoutParams();
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        dividerView.setLayoutParams(lp);
    }

    public void setDividerViewVisible(boolean visible){
        if(visible){
            dividerView.setVisibility(VISIBLE);
        }else{
            // GONE also frees the divider's space, unlike INVISIBLE.
            dividerView.setVisibility(GONE);
        }
    }
    public void setHalfDayContent(String contentStr){
        halfDayView.setText(contentStr);
        // Matching is exact, so any other text, including the label setHalfDayValue shows for 2,
        // maps to 2.
        if("上午".equals(contentStr)){
            halfDayValue = 0;
        }else if("下午".equals(contentStr)){
            halfDayValue = 1;
        }else{
            halfDayValue = 2;
        }
    }
    public void setHalfDayValue(int val){
        this.halfDayValue = val;
        // Any value other than 0 or 1 shows the third label and is stored as given, so 5 stays 5
        // while that label would map back to 2.
        if(val == 0){
            halfDayView.setText("上午");
        }else if(val == 1){
            halfDayView.setText("下午");
        }else{
            halfDayView.setText("全天");
        }
    }

    public void setLabel(String label){
        labelView.setText(label);
    }

    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public void setMaxTimeMills(long maxTimeMills){
        this.maxTimeMills = maxTimeMills;
    }

    public void setMinTimeMills(long minTimeMills){
        this.minTimeMills = minTimeMills;
    }

    public void setReadOnly(boolean readOnly) {
        // Same as setCanModify with the flag inverted.
        setCanModify(!readOnly);
    }

    public void setRequired(boolean required){
        // INVISIBLE hides the marker but keeps its space in the layout.
        if(required){
            requiredView.setVisibility(VISIBLE);
        }else{
            requiredView.setVisibility(INVISIBLE);
        }
    }

    /**
     * halfDayStr is the second field's text; if an option is picked while no date is set, date is
     * null and dateStr is empty.
     */
    public interface OnDateSelectListener{
        void onDateSelect(Date date,String dateStr,String halfDayStr);
    }
}
