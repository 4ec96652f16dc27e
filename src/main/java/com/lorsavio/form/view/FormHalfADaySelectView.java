/*
 * Shows a form row whose value is a calendar day plus a half-day label, by default 上午 or 下午, and
 * opens a picker when the row is tapped. The state is the day truncated to midnight (date), its
 * "yyyy-MM-dd" text (dateStr) and the half-day label (halfValue). That state is written either by
 * the picker callback, after past/future and min/max checks, or by the setters setDate,
 * setDateStr, setValue, setDateAndHalf and setDefaultValue. The picker is built on the first tap,
 * and the title and disable flags are copied into it at that point. getValue joins the day and the
 * half-day with a single space.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnDateHalfADaySelectListener;
import com.bigkoo.pickerview.view.HalfADayPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日期及上午/下午选择控件
 */
public class FormHalfADaySelectView extends LinearLayout implements ValueView {
    // 日期选择回调
    public interface OnDateSelectListener {
        /**
         * Receives the midnight-truncated day, its "yyyy-MM-dd" text and the chosen half-day
         * label, and only after the choice has passed every range check.
         */
        void onDateSelect(Date date, String dateStr, String selectTime);
    }

    private TextView requiredView;
    private TextView labelView;
    private TextView valueView;
    private HalfADayPickerView picker;

    private String title;
    /**
     * Always midnight of the chosen day, because it is produced by formatting to "yyyy-MM-dd" and
     * parsing back; null when nothing is chosen.
     */
    private Date date;
    private boolean readOnly;
    private String dateStr;
    private String halfValue;
    private OnDateSelectListener listener;
    /**
     * A bound of zero or below turns the check off. The bound is compared with the picked day's
     * midnight, so a maximum of noon on day D still accepts D, since D 00:00 is before noon.
     */
    private long minTimeMills;
    private long maxTimeMills;
    private boolean disableSelectDate;
    private boolean disableSelectHalfADay;
    /**
     * When true, the displayed text and getValue leave out the half-day and isValueEmpty checks
     * only the date. halfValue is still stored.
     */
    private boolean ignoreHalfValue;

    /**
     * Pushed into the picker on every tap, so a replacement list takes effect the next time the
     * picker opens.
     */
    private List<String> halfADayItems;

    private boolean canSelectPastDate = true;
    private boolean canSelectFutureDate = true;

    public void setCanSelectPastDate(boolean canSelectPastDate) {
        this.canSelectPastDate = canSelectPastDate;
    }

    public void setCanSelectFutureDate(boolean canSelectFutureDate) {
        this.canSelectFutureDate = canSelectFutureDate;
    }
    public FormHalfADaySelectView(Context context) {
        this(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.form_select_layout, this, true);
        requiredView = (TextView) this.findViewById(R.id.isRequired);
        labelView = (TextView) this.findViewById(R.id.text_label);
        valueView = (TextView) this.findViewById(R.id.text_value);
        // Formatting to this pattern and parsing back drops the time of day. The same step is used
        // both for the picked date and for today.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        halfADayItems = new ArrayList<String>();
        halfADayItems.add("上午");
        halfADayItems.add("下午");
        this.setOnClickListener(new DebouncedClickListener() {
            /**
             * 日期选择器
             */
            @Override
            public void onNoDoubleClick(View view) {
                // Read-only blocks only opening the picker; the setters still change the value.
                if (readOnly)
                    return;

                // Built once and then reused. The title and the disable flags are read only here,
                // so setTitle after the first tap has no effect on the picker.
                if (picker == null) {
                    TimePickerBuilder builder = new TimePickerBuilder(context, new OnDateHalfADaySelectListener() {
                        @Override
                        public void onTimeSelect(Date d, String halfADay, View v) {
                            try {
                                final String selectedDateStr = dateFormat.format(d);
                                final Date theDate = dateFormat.parse(selectedDateStr);
                                // 检查是否可以选择过去或未来的日期
                                if (!canSelectFutureDate || !canSelectPastDate) {
                                    Date now;
                                    Calendar cal = Calendar.getInstance();
                                    now = cal.getTime();
                                    try {
                                        //去掉时分秒
                                        String nowDateStr = dateFormat.format(now);
                                        now = dateFormat.parse(nowDateStr);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (!canSelectPastDate && theDate.before(now)) {
                                        CommonTools.showErrorToast(context, "不能选择过去的时间！");
                                        return;
                                    } else if (!canSelectFutureDate && theDate.after(now)) {
                                        CommonTools.showErrorToast(context, "不能选择未来的时间！");
                                        return;
                                    }
                                }

                                // Any rejection above or here shows a toast and returns before any
                                // field is written, so the previous value and text stay in place.
                                final long mills = theDate.getTime();
                                if (minTimeMills > 0 && mills < minTimeMills) {
                                    CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                                    return;
                                }
                                if (maxTimeMills > 0 && mills > maxTimeMills) {
                                    CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                                    return;
                                }
                                // The state is updated only after every check has passed.
                                date = theDate;
                                dateStr = selectedDateStr;
                                halfValue = halfADay;
                                if (ignoreHalfValue) {
                                    valueView.setText(dateStr);
                                } else {
                                    valueView.setText(dateStr +" "+ halfADay);
                                }
                                if (listener != null) {
                                    listener.onDateSelect(theDate, dateStr, halfADay);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setTitleText(title);
                    picker = builder.buildHalfADayPicker();
                    picker.setDisableSelectDate(disableSelectDate);
                    picker.setDisableSelectHalfADay(disableSelectHalfADay);
                    picker.setIgnoreHalfValue(ignoreHalfValue);
                }
                picker.setHalfADayItems(halfADayItems);
                // A null halfValue is not pushed, so the picker keeps whatever half-day it showed
                // last.
                if(halfValue != null) {
                    picker.setHalfValue(halfValue);
                }

                // The isShowing check avoids a second show() while the picker is open. The soft
                // keyboard is hidden first so it does not cover the picker.
                if (!picker.isShowing()) {
                    CommonTools.hideSoftInput(context);
                    picker.show();
                }
            }
        });
    }

    public FormHalfADaySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Returns the displayed text, which can differ from getValue, for example after setContent,
     * which changes only the text.
     */
    public String getContent() {
        return valueView.getText().toString();
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * Returns 0 when no date is set, which matches the "no bound" meaning used by the min/max
     * fields.
     */
    public long getDateMills() {
        if (this.date == null)
            return 0L;
        return this.date.getTime();
    }

    public String getDateStr() {
        return this.dateStr;
    }

    public String getHalfValue() {
        return halfValue;
    }

    @Override
    public Object getValue() {
        // For example, date text "yyyy-MM-dd" with 下午 gives "yyyy-MM-dd 下午". With a null half-day,
        // or when the half-day is ignored, only the date text is returned.
        if (ignoreHalfValue || halfValue == null) {
            return dateStr;
        }else{
            return dateStr +" "+ halfValue;
        }
    }

    @Override
    public void setContent(String content) {
        valueView.setText(content);
    }

    /**
     * 如果值不合法则忽略
     */
    public void setDate(Date date) {
        try {
            // A null date sets dateStr to "" rather than null, and halfValue is left as it was.
            // Only the date text is shown.
            if (date == null) {
                this.dateStr = "";
                this.date = null;
            } else {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                this.dateStr = dateFormat.format(date);
                // 为了去掉时分
                this.date = dateFormat.parse(dateStr);
            }
            valueView.setText(this.dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDateStr(String dateStr) {
        // Empty input clears all three fields, including the half-day.
        if (TextUtils.isEmpty(dateStr)) {
            this.valueView.setText("");
            this.date = null;
            this.dateStr = null;
            this.halfValue = null;
        } else {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                // SimpleDateFormat.parse reads from the start of the text, so trailing text such
                // as " 上午" is dropped. Text that does not parse leaves the state unchanged.
                final Date date = dateFormat.parse(dateStr);
                setDate(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDisableSelectDate(boolean disableSelectDate) {
        this.disableSelectDate = disableSelectDate;
        if (picker != null) {
            picker.setDisableSelectDate(disableSelectDate);
        }
    }

    public void setDisableSelectHalfADay(boolean disableSelectHalfADay) {
        this.disableSelectHalfADay = disableSelectHalfADay;
        if (picker != null) {
            picker.setDisableSelectHalfADay(disableSelectHalfADay);
        }
    }

    public void setHalfADayItems(List<String> halfADayItems) {
         this.halfADayItems = halfADayItems;
    }

    public void setHalfADayItemsStr(String halfADayItemsStr) {
        if(halfADayItemsStr != null){
            // A null string is ignored. The result of Arrays.asList is fixed-size and backed by
            // the split array.
            halfADayItems = Arrays.asList(halfADayItemsStr.split(","));
        }
    }

    public void setHint(String hint) {
        // An empty hint is ignored, so the previous hint stays.
        if(!TextUtils.isEmpty(hint)){
            valueView.setHint(hint);
        }
    }

    public void setIgnoreHalfValue(boolean ignoreHalfValue) {
        this.ignoreHalfValue = ignoreHalfValue;
        if (picker != null) {
            picker.setIgnoreHalfValue(ignoreHalfValue);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only and checked on the next pick; the current value is not checked against it.
     */
    public void setMaxTimeMills(long maxTimeMills) {
        this.maxTimeMills = maxTimeMills;
    }

    public void setMinTimeMills(long minTimeMills) {
        this.minTimeMills = minTimeMills;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so labels stay aligned whether the field is
            // required or not.
            requiredView.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setValue(Object value) {
        // Values that are not strings are ignored completely. A string made only of spaces splits
        // into an empty array, and that clears the date fields.
        if (value instanceof String) {
            String [] values = ((String) value).split(" ");
            if(values.length>= 1) {
                this.dateStr = values[0];
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                try {
                    // If parsing fails, dateStr keeps the raw text while date becomes null, so the
                    // text is shown but isValueEmpty reports empty.
                    this.date = dateFormat.parse(dateStr);
                } catch (ParseException e) {
                    this.date = null;
                    e.printStackTrace();
                }
            }else{
                this.dateStr = null;
                this.date = null;
            }
            if(values.length>= 2) {
                // Any parts after the second are ignored.
                this.halfValue = values[1];
            }else{
                this.halfValue = null;
            }

            if (ignoreHalfValue || TextUtils.isEmpty(halfValue)) {
                valueView.setText(dateStr);
            } else {
                valueView.setText(dateStr +" "+ halfValue);
            }

        }
    }

    /**
     * 设置默认值
     */
    public void setDefaultValue() {
        // Uses the first half-day item, or null when the list is empty. The text from
        // DateUtil.today() must parse as "yyyy-MM-dd", or setDateAndHalf leaves the state
        // unchanged.
        String dateStr = DateUtil.today();
        final String halfADay;
        if (halfADayItems == null || halfADayItems.isEmpty()) {
            halfADay = null;
        } else {
            halfADay = halfADayItems.get(0);
        }
        setDateAndHalf(dateStr, halfADay);
    }

    public boolean isValueEmpty() {
        // With the half-day required, both parts must be set. A date with no half-day counts as
        // empty.
        if (this.ignoreHalfValue) {
            return this.date == null;
        }else{
           return this.date == null || this.halfValue == null;
        }
    }

    public void setDateAndHalf(String dateStr, String halfADay) {
        try {
            // Parsing runs before any field is assigned, so text that does not parse changes
            // nothing. A null date clears all fields and the text.
            if (dateStr != null) {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // 为了去掉时分
                this.date = dateFormat.parse(dateStr);
                this.dateStr = dateStr;
                this.halfValue = halfADay;
                if (ignoreHalfValue ||TextUtils.isEmpty(halfADay)) {
                    valueView.setText(this.dateStr);
                } else {
                    valueView.setText(this.dateStr +" "+ halfADay);
                }
            } else {
                this.date = null;
                this.dateStr = null;
                this.halfValue = null;
                valueView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
