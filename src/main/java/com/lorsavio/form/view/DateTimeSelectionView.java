/*
 * Shows a start and end date that can each be picked on a wheel time picker, with a query button
 * that passes the current formatted start and end strings to a listener. Four fields hold the
 * state together: the Date objects startDate and endDate and their strings formatStartDate and
 * formatEndDate. The picker callbacks and the setters keep them in step, formatting the strings
 * with buildFormat(type). A picked date is clamped to maxData when that is positive, and it pulls
 * the other end along so a picked start is not after the end, nor a picked end before the start.
 * The visible text uses a Chinese day or month pattern chosen by refreshDateText, and readOnly
 * blocks every tap.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeSelectionView extends LinearLayout {
    private TextView startDateView;
    private TextView endDateView;
    private String formatStartDate;
    private String formatEndDate;
    private Date startDate;
    private Date endDate;
    /**
     * Upper bound in epoch milliseconds for any picked date. Zero or a negative value means no
     * limit, because both pickers clamp only when it is greater than zero.
     */
    private long maxData; //时间限制
    private Context context;
    private OnTimeSelectListener timeSelectListener;
    private OnQueryBtnClickListener queryBtnListener;
    /**
     * Chooses both the string pattern from buildFormat and the picker wheels from
     * getVisibleFields. Only setYearMonth changes it, and only between YEAR_MONTH and
     * YEAR_MONTH_DAY.
     */
    private Type type = Type.YEAR_MONTH_DAY;
    /**
     * Year bounds given to setRangDate. Only the year field is replaced, so the bounds keep the
     * month, day and time of the moment the picker opens.
     */
    private int minYear=1949;
    private int maxYear=2100;
    /**
     * Checked at the start of every click handler, including the query button. The setters ignore
     * it.
     */
    private boolean readOnly;

    public enum Type {
        ALL,       //"yyyy-MM-dd HH:mm"
        YEAR_MONTH_DAY, // "yyyy-MM-dd"
        HOURS_MINS,  // "HH:mm"
        MONTH_DAY_HOUR_MIN, // "MM-dd HH:mm"
        YEAR_MONTH, //yyyy-MM
        HOUR
    }

    /**
     * Returns a new SimpleDateFormat on each call, so no formatter instance is shared between
     * calls. A null type or an unmatched value falls back to "yyyy-MM-dd".
     */
    public static SimpleDateFormat buildFormat(Type type){
        SimpleDateFormat format = null;
        if(type == Type.ALL){
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        }else if(type == Type.YEAR_MONTH_DAY){
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }else if(type == Type.HOURS_MINS){
            format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        }else if(type == Type.MONTH_DAY_HOUR_MIN){
            format = new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
        }else if(type == Type.YEAR_MONTH){
            format = new SimpleDateFormat("yyyy-MM",Locale.CHINA);
        }else if( type == Type.HOUR){
            format = new SimpleDateFormat("HH",Locale.CHINA);
        }else{
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        return format;
    }

    /**
     * Flags follow the pickerview order year, month, day, hour, minute, second, and seconds are
     * always off. For example, HOURS_MINS yields {false,false,false,true,true,false}, so only the
     * hour and minute wheels show. The fallback matches YEAR_MONTH_DAY, as in buildFormat.
     */
    public static boolean[] getVisibleFields(DateTimeSelectionView.Type type){
        if(Type.ALL == type){
            return new boolean[]{true,true,true,true,true,false};
        }else if(Type.YEAR_MONTH_DAY == type){
            return new boolean[]{true,true,true,false,false,false};
        }else if(Type.YEAR_MONTH == type){
            return new boolean[]{true,true,false,false,false,false};
        }else if(Type.MONTH_DAY_HOUR_MIN == type){
            return new boolean[]{false,true,true,true,true,false};
        }else if(Type.HOURS_MINS == type){
            return new boolean[]{false,false,false,true,true,false};
        }else if(type == Type.HOUR) {
            return new boolean[]{false,false,false,true,false,false};
        }else{
            return new boolean[]{true,true,true,false,false,false};
        }
    }

    /**
     * Called after the internal fields and text are updated, and it receives the clamped date
     * rather than the raw pick.
     */
    public void setListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener=timeSelectListener;
    }

    public void setQueryBtnListener(OnQueryBtnClickListener queryBtnListener){
        this.queryBtnListener = queryBtnListener;
    }

    /**
     * Receives the current strings as they are, which are null after setStartdate(null) or
     * setEnddate(null).
     */
    public interface OnQueryBtnClickListener{
        void onQueryBtnClick(String formatStartDate,String formatEndDate);
    }

    public void setMaxData(long maxData) {
        this.maxData = maxData;
    }

    public DateTimeSelectionView(Context context) {
        super(context);
        this.context=context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.datetimeselectlayout, this);
        ImageView startIcon = findViewById(R.id.start_icon);
        ImageView endIcon = findViewById(R.id.end_icon);
        TextView queryBtn = findViewById(R.id.btn_query);
        startDateView = findViewById(R.id.start_date);
        endDateView = findViewById(R.id.end_date);

        // The initial range runs from the first day of the current month to now. These first
        // strings come from DateUtil rather than from buildFormat, and only later picks or setters
        // reformat them.
        String firstDay = DateUtil.firstDayOfMonth();
        formatStartDate = firstDay;
        startDate = DateUtil.parseDate(formatStartDate);
        endDate = new Date();
        this.formatEndDate = DateUtil.today();
        // The initial text uses the day pattern directly, which matches the default YEAR_MONTH_DAY
        // type.
        startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月dd日"));
        endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月dd日"));

        // The date text and its icon get identical handlers, so a tap on either opens the same
        // picker.
        startDateView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                showStartDatePicker();
            }
        });
        startIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                showStartDatePicker();
            }
        });

        endDateView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                showEndDatePicker();
            }
        });
        endIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                showEndDatePicker();
            }
        });

        queryBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                // With no listener set, the tap does nothing.
                if(queryBtnListener!=null) {
                    queryBtnListener.onQueryBtnClick(formatStartDate,formatEndDate);
                }
            }
        });
    }

    /**
     * Only YEAR_MONTH_DAY shows the day. Every other type, including ALL and HOURS_MINS, shows
     * year and month only. A null date leaves its old text in place, such as the "点击选择"
     * placeholder set by the setters.
     */
    private void refreshDateText() {
        if(type==Type.YEAR_MONTH_DAY) {
            if(startDate!=null) {
                startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月dd日"));
            }
            if(endDate!=null) {
                endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月dd日"));
            }
        }
        else{
            if(startDate!=null) {
                startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月"));
            }
            if(endDate!=null) {
                endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月"));
            }
        }
    }

    /**
     * Builds a new picker on every tap and opens it at the current start date, or at now when
     * there is none.
     */
    private void showStartDatePicker(){
        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long time = date.getTime();
                // Clamp example: with maxData 1000 and a pick at 1500 ms, the date becomes new
                // Date(1000) and the later end-date comparison uses 1000.
                if (maxData > 0) {
                    if (time > maxData) {
                        date = new Date(maxData);
                        time = maxData;
                    }
                }
                startDate = date;
                SimpleDateFormat format = buildFormat(type);
                formatStartDate = format.format(date);
                // keep the end date from falling before the start date
                if (endDate == null || time > endDate.getTime()) {
                    // Example: if the end is the 10th and the start is picked as the 15th, both
                    // become the 15th. endDate then refers to the same Date instance as startDate.
                    formatEndDate = formatStartDate;
                    endDate = startDate;
                }

                // Text is refreshed before the listener runs, so a listener reading the views sees
                // the new dates.
                refreshDateText();
                if (timeSelectListener!=null) {
                    timeSelectListener.onTimeSelect(date,v);
                }
            }
        });

        // With cyclic scrolling off, a wheel stops at its range ends instead of wrapping.
        pvTime.isCyclic(false);
        Calendar startYear = Calendar.getInstance();
        startYear.set(Calendar.YEAR, minYear);
        Calendar endYear = Calendar.getInstance();
        endYear.set(Calendar.YEAR, maxYear);
        pvTime.setRangDate(startYear, endYear);
        pvTime.setType(getVisibleFields(type));

        if (startDate!=null) {
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(startDate);
            pvTime.setDate(currentTime);
        }
        else{
            pvTime.setDate(Calendar.getInstance());

        }
        pvTime.build().show();
    }

    /**
     * Mirrors showStartDatePicker for the end date, with the comparison reversed so a picked end
     * earlier than the start drags the start down to it.
     */
    private void showEndDatePicker(){
        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long time = date.getTime();
                if (maxData > 0) {
                    if (time > maxData) {
                        date = new Date(maxData);
                        time = maxData;
                    }
                }
                endDate = date;
                SimpleDateFormat format = buildFormat(type);
                formatEndDate = format.format(date);
                // keep the start date from falling after the end date
                if (startDate == null || time < startDate.getTime()) {
                    // Example: if the start is the 15th and the end is picked as the 10th, both
                    // become the 10th, sharing one Date instance.
                    formatStartDate = formatEndDate;
                    startDate = endDate;
                }

                refreshDateText();
                if (timeSelectListener!=null) {
                    timeSelectListener.onTimeSelect(date,v);
                }
            }
        });

        pvTime.isCyclic(false);
        Calendar startYear = Calendar.getInstance();
        startYear.set(Calendar.YEAR, minYear);
        Calendar endYear = Calendar.getInstance();
        endYear.set(Calendar.YEAR, maxYear);
        pvTime.setRangDate(startYear, endYear);
        pvTime.setType(getVisibleFields(type));

        if (endDate!=null) {
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(endDate);
            pvTime.setDate(currentTime);
        }
        else{
            pvTime.setDate(Calendar.getInstance());
        }

        pvTime.build().show();
    }

    public Date getEnddate() {
        return endDate;
    }

    /**
     * Holds the buildFormat(type) pattern after any pick, setter or setYearMonth call. Before
     * those it holds the DateUtil string set at construction.
     */
    public String getFormatEndDate() {
        return formatEndDate;
    }

    public String getFormatStartDate() {
        return formatStartDate;
    }

    public Date getStartdate() {
        return startDate;
    }

    /**
     * Unlike the picker, this does not move the start date when the new end is earlier. A null
     * date clears the string and shows the placeholder, skipping refreshDateText, which would skip
     * a null date anyway.
     */
    public void setEnddate(Date selectedDate) {
        this.endDate = selectedDate;
        if(selectedDate==null) {
            this.formatEndDate = null;
            this.endDateView.setText("点击选择");
        }
        else {
            SimpleDateFormat format = buildFormat(type);
            this.formatEndDate = format.format(selectedDate);
            refreshDateText();
        }
    }

    /**
     * Only gates taps. The appearance and the setters are unaffected.
     */
    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
    }

    /**
     * Does not move the end date when the new start is later. A null date clears the string and
     * shows the placeholder.
     */
    public void setStartdate(Date selectedDate) {
        this.startDate = selectedDate;
        if(selectedDate==null){
            this.formatStartDate = null;
            this.startDateView.setText("点击选择");
        }
        else {
            SimpleDateFormat format = buildFormat(type);
            this.formatStartDate = format.format(selectedDate);
            refreshDateText();
        }
    }

    /**
     * Switching types also reformats the stored strings, so the query listener receives the new
     * pattern. For example, after true, a start with a day part is reduced to "yyyy-MM".
     */
    public void setYearMonth(boolean isYearMonthFormat) {
        if(isYearMonthFormat){
            type = Type.YEAR_MONTH;
        }else{
            type = Type.YEAR_MONTH_DAY;
        }
        SimpleDateFormat format = buildFormat(type);
        if(startDate!=null){
            formatStartDate = format.format(startDate);
        }
        if(endDate!=null){
            formatEndDate = format.format(endDate);
        }
        refreshDateText();
    }
}
