/*
 * A two-field date range picker holds a start and an end Date plus their text forms, shows them in
 * two labels, and opens a wheel time picker when either label or its icon is tapped. The two
 * picker callbacks cap the chosen date at maxDate when that limit is positive. They then keep
 * start no later than end by moving the other bound onto the new value, redraw both labels and
 * forward the capped date to the outside listener. The query button passes the stored text forms,
 * not the Date objects, to its own listener. All text forms come from createFormat(type), so
 * changing type through setYearMonth also rewrites the stored strings.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;
import com.lorsavio.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间区间选择界面
 */
public class DateTimeSelectionView extends LinearLayout {
    /**
     * May be null after setStartdate(null) or setEnddate(null); the picker callbacks and
     * refreshDateTexts check for that, but the formatXxxWith methods do not.
     */
    private Date startDate, endDate;
    /**
     * Text forms kept in step with the Date fields; these strings are what the query button sends.
     */
    private String formatStartDate, formatEndDate;
    private Context context;
    private OnTimeSelectListener listener;
    private TextView startDateView, endDateView;
    /**
     * Upper limit in epoch milliseconds; zero or a negative value turns the cap off.
     */
    private long maxDate = 0; // 最大的时间
    /**
     * Within this class only setYearMonth changes this, and only between YEAR_MONTH_DAY and
     * YEAR_MONTH.
     */
    private Type type = Type.YEAR_MONTH_DAY;
    private DateTimeSelectionView.OnQueryBtnClickListener queryBtnListener;
    /**
     * When true, the picker and query taps are ignored, but the setters still change the values.
     */
    private boolean readOnly;
    /**
     * Year limits for the picker wheels; the class has no setter for them.
     */
    private int minYear = 1949;
    private int maxYear = 2100;

    public enum Type {
        /**
         * 年月日 时分
         */
        ALL,

        /**
         * 年月日
         */
        YEAR_MONTH_DAY,

        /**
         * 时分
         */
        HOURS_MINS,

        /**
         *  月日时分
         */
        MONTH_DAY_HOUR_MIN,

        /**
         * 年月
         */
        YEAR_MONTH,

        /**
         * 时
         */
        HOUR
    }

    public interface OnQueryBtnClickListener {

        /**
         * onQueryBtnClick
         * <p>点击查询按钮回调
         *
         * @param startTime 开始时间
         * @param endTime 截止时间
         */
        void onQueryBtnClick(String startTime, String endTime);
    }

    public DateTimeSelectionView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public DateTimeSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * A new formatter is built on every call, and the unmatched branch falls back to
     * year-month-day. For ALL, a Date on 5 March 2024 at 14:30 becomes "2024-03-05 14:30".
     */
    public static SimpleDateFormat createFormat(Type type){
        if(type == Type.ALL) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        }else if(type == Type.YEAR_MONTH_DAY){
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }else if(type == Type.HOURS_MINS){
            return new SimpleDateFormat("HH:mm", Locale.CHINA);
        }else if(type == Type.MONTH_DAY_HOUR_MIN){
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        }else if(type == Type.YEAR_MONTH){
            return new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        }else if(type == Type.HOUR){
            return new SimpleDateFormat("HH", Locale.CHINA);
        }else{ // 默认是年月日
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
    }

    /**
     * Flag order follows the picker's setType: year, month, day, hour, minute, second. Seconds are
     * never shown, and MONTH_DAY_HOUR_MIN drops only the year wheel.
     */
    public static boolean[] getDateFieldFlags(Type type){
        if(Type.ALL == type){
            return new boolean[]{true, true, true, true, true, false};
        }else if(Type.YEAR_MONTH_DAY == type){
            return new boolean[]{true, true, true, false, false, false};
        }else if(Type.YEAR_MONTH == type){
            return new boolean[]{true, true, false, false, false, false};
        }else if(Type.MONTH_DAY_HOUR_MIN == type){
            return new boolean[]{false, true, true, true, true, false};
        }else if(Type.HOURS_MINS == type){
            return new boolean[]{false, false, false, true, true, false};
        }else if(type == Type.HOUR){
            return new boolean[]{false, false, false, true, false, false};
        }else{ // 默认是年月日
            return new boolean[]{true, true, true, false, false, false};
        }
    }

    /**
     * The initial range runs from the first day of the current month to now. The start is parsed
     * from DateUtil's string, and the end string is taken from DateUtil.today() instead of being
     * formatted with createFormat.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.datetimeselectlayout, this);

        ImageView startImageBtn = (ImageView) findViewById(R.id.start_icon);
        ImageView endImageBtn = (ImageView) findViewById(R.id.end_icon);
        TextView queryBtn = (TextView) findViewById(R.id.btn_query);
        startDateView = (TextView) findViewById(R.id.start_date);
        endDateView = (TextView) findViewById(R.id.end_date);

        startDate = DateUtil.parseDate(formatStartDate = DateUtil.firstDayOfMonth());
        endDate = new Date();
        formatEndDate = DateUtil.today();
        startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月dd日"));
        endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月dd日"));

        startDateView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly){
                    return;
                }
                showStartDatePicker();
            }
        });

        startImageBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly){
                    return;
                }
                showStartDatePicker();
            }
        });

        endDateView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly){
                    return;
                }
                showEndDatePicker();
            }
        });

        endImageBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly){
                    return;
                }
                showEndDatePicker();
            }
        });

        // Reports the last stored strings; either may be null if the matching setter was given
        // null.
        queryBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly){
                    return;
                }
                if(queryBtnListener != null) {
                    queryBtnListener.onQueryBtnClick(formatStartDate, formatEndDate);
                }
            }
        });
    }

    /**
     * Only YEAR_MONTH_DAY shows the day. Every other type shows year and month only, whatever the
     * picker offers. A null date leaves its label untouched, so the "点击选择" placeholder stays.
     */
    private void refreshDateTexts(){
        if(type == Type.YEAR_MONTH_DAY) {
            //开始时间
            if (startDate != null) {
                startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月dd日"));
            }
            //结束时间
            if (endDate != null) {
                endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月dd日"));
            }
        }else{
            //开始时间
            if (startDate != null) {
                startDateView.setText(DateUtil.formatMillis(startDate.getTime(), "yyyy年MM月"));
            }
            //结束时间
            if (endDate != null) {
                endDateView.setText(DateUtil.formatMillis(endDate.getTime(), "yyyy年MM月"));
            }
        }
    }

    /**
     * Opens a picker starting at the current end date, or at now if there is none.
     */
    private void showEndDatePicker() {
        // 时间选择器
        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {
                long selectedTime = date.getTime();
                // Example: with maxDate at noon on the 10th, choosing the 12th stores noon on the
                // 10th, and the listener receives that capped date.
                if (maxDate > 0 && selectedTime > maxDate) {
                    date = new Date(maxDate);
                    selectedTime = maxDate;
                }
                endDate = date;
                formatEndDate = createFormat(type).format(date);

                // Example: if the start is the 10th and the user picks the 5th as end, the start
                // also becomes the 5th, and both text forms are equal.
                if(startDate == null || selectedTime < startDate.getTime()){ // 结束时间早于开始时间， 则直接把开始时间设置为结束时间
                    formatStartDate = formatEndDate;
                    startDate = endDate;
                }

                refreshDateTexts();

                if (listener != null) {
                    listener.onTimeSelect(date, v);
                }
            }
        });

        pvTime.isCyclic(false);
        //控制时间范围
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, minYear);
        // This local Calendar hides the startDate field for the rest of the method; the callback
        // above still reads the field.
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, maxYear);
        pvTime.setRangDate(calendar, startDate);

        boolean[] yearMonthDay = getDateFieldFlags(type);
        pvTime.setType(yearMonthDay);

        if(endDate != null) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            pvTime.setDate(endCalendar);
        }else{
            pvTime.setDate(Calendar.getInstance());
        }

        pvTime.build().show();
    }

    /**
     * Mirror of showEndDatePicker. Here a start later than the end pulls the end forward.
     */
    private void showStartDatePicker() {
        // 时间选择器
        TimePickerBuilder pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {
                long selectedTime = date.getTime();
                // The cap applies to the start too, so with a positive maxDate both bounds stay at
                // or below it.
                if (maxDate > 0 && selectedTime > maxDate) {
                    date = new Date(maxDate);
                    selectedTime = maxDate;
                }
                startDate = date;
                formatStartDate = createFormat(type).format(date);

                if(endDate == null || selectedTime > endDate.getTime()){ // 开始时间迟于结束时间, 则直接把结束时间设置为开始时间
                    formatEndDate = formatStartDate;
                    endDate = startDate;
                }

                refreshDateTexts();

                if (listener != null) {
                    listener.onTimeSelect(date, v);
                }
            }
        });

        pvTime.isCyclic(false);
        //控制时间范围
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, minYear);
        // This local hides the startDate field, which is why the lines below use this.startDate.
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, maxYear);
        pvTime.setRangDate(calendar, startDate);

        boolean[] yearMonthDay = getDateFieldFlags(type);
        pvTime.setType(yearMonthDay);

        if(this.startDate != null) {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(this.startDate);
            pvTime.setDate(startCalendar);
        }else{
            pvTime.setDate(Calendar.getInstance());
        }

        pvTime.build().show();
    }

    public Date getEnddate() {
        return endDate;
    }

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
     * Requires a non-null end date, because it calls getTime() without a check.
     */
    public String formatEndDateWith(String pattern) {
        return DateUtil.formatMillis(endDate.getTime(), pattern);
    }

    /**
     * Does not compare with the start date, so a caller can set an end earlier than the start.
     * Passing null clears the text form and shows the placeholder.
     */
    public void setEnddate(Date enddate) {
        this.endDate = enddate;
        if(enddate == null){
            formatEndDate = null;
            endDateView.setText("点击选择");
        }else {
            formatEndDate = createFormat(type).format(enddate);
            refreshDateTexts();
        }
    }

    public void setListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only checked when the user picks in a picker; dates passed to the setters are not capped.
     */
    public void setMaxData(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setQueryBtnListener(DateTimeSelectionView.OnQueryBtnClickListener queryBtnListener) {
        this.queryBtnListener = queryBtnListener;
    }

    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
    }

    /**
     * Like setEnddate, this skips the ordering check and the maxDate cap.
     */
    public void setStartdate(Date startdate) {
        this.startDate = startdate;
        if(startdate == null){
            formatStartDate = null;
            startDateView.setText("点击选择");
        }else {
            formatStartDate = createFormat(type).format(startdate);
            refreshDateTexts();
        }
    }

    /**
     * Reformats any stored dates under the new type so that the query strings match the labels.
     * For example, going to year-month turns a start string "2024-03-05" into "2024-03".
     */
    public void setYearMonth(boolean isYearMonth) {
        if(isYearMonth){
            type = Type.YEAR_MONTH;
        }else{
            type = Type.YEAR_MONTH_DAY;
        }
        SimpleDateFormat format = createFormat(type);
        if(startDate != null) {
            formatStartDate = format.format(startDate);
        }
        if(endDate != null) {
            formatEndDate = format.format(endDate);
        }

        refreshDateTexts();
    }

    /**
     * Requires a non-null start date; the pattern applies only to this call and does not change
     * the stored text form.
     */
    public String formatStartDateWith(String pattern) {
        return DateUtil.formatMillis(startDate.getTime(), pattern);
    }
}
