/*
 * Provides a form row with a label, a required marker, a date text and a clear button, and opens a
 * wheel date picker when the text is tapped and editing is allowed. A picked date is truncated to
 * the fields of the display Type by formatting and re-parsing it. It is then checked against the
 * past/future flags, the millisecond bounds and an optional veto listener before it is stored,
 * shown and passed on. An optional submit type sets the string format used by getValue and
 * setValue.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements ValueView, so generic form code can read and write the field through getValue and
 * setValue.
 */
public class FormDateView extends LinearLayout implements ValueView {
    public interface OnDateSelectListener {
        void onDateSelect(Date date, String dateStr);
    }

    /**
     * Returning false rejects the pick silently: no toast is shown, and neither the stored date
     * nor the select listener is touched.
     */
    public interface BeforeDateSelectListener {
        boolean beforeDateSelect(Date date, String dateStr);
    }

    private Context context;
    private View selectView;
    private TextView labelView;
    private TextView requiredView;
    private TextView valueView;
    private ImageView clearButton;
    /**
     * Chooses both the text format from getDateFormat and the visible picker columns from
     * getTimeFieldFlags.
     */
    private Type type = Type.YEAR_MONTH_DAY;
    private boolean canSelectPastDate = true;
    private boolean canSelectFutureDate = true;
    private OnDateSelectListener listener;
    private BeforeDateSelectListener beforeSelectListener;
    /**
     * When false, taps on the value text are ignored, the hint is blanked and the clear button
     * stays hidden.
     */
    private boolean canModify = true;
    /**
     * date and dateStr are kept in step by setDate and the picker callback, while setContent alone
     * changes only dateStr and the shown text.
     */
    private Date date;
    private String dateStr;
    // 自己输入时间范围限制，单位ms
    private long minTimeMills;
    /**
     * A value of zero or less disables that side's bound, both for the check after a pick and for
     * the picker's scroll range.
     */
    private long maxTimeMills;

    /**
     * When null, getValue returns dateStr as it is and setValue parses the string with the display
     * type's format.
     */
    private Type submitType; // 提交类型


    public enum Type {
        ALL,
        YEAR_MONTH_DAY,
        HOURS_MINS,
        MONTH_DAY_HOUR_MIN,
        YEAR_MONTH,
        HOUR, YEAR_MONTH_DAY_SHORT
    }

    /**
     * Holds the same picker settings a view keeps in its own fields; zero bounds mean no limit.
     */
    public static class DateSelectDialogParam {
        private Type type = Type.YEAR_MONTH_DAY;
        private boolean canSelectPastDate = true;
        private boolean canSelectFutureDate = true;
        private FormDateView.OnDateSelectListener listener;
        private FormDateView.BeforeDateSelectListener listener2;
        // 自己输入时间范围限制，单位ms
        private long minTimeMills = 0;
        private long maxTimeMills = 0;

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public boolean isCanSelectPastDate() {
            return canSelectPastDate;
        }

        public void setCanSelectPastDate(boolean canSelectPastDate) {
            this.canSelectPastDate = canSelectPastDate;
        }

        public boolean isCanSelectFutureDate() {
            return canSelectFutureDate;
        }

        public void setCanSelectFutureDate(boolean canSelectFutureDate) {
            this.canSelectFutureDate = canSelectFutureDate;
        }

        public OnDateSelectListener getListener() {
            return listener;
        }

        public void setListener(OnDateSelectListener listener) {
            this.listener = listener;
        }

        public BeforeDateSelectListener getListener2() {
            return listener2;
        }

        public void setListener2(BeforeDateSelectListener listener2) {
            this.listener2 = listener2;
        }

        public long getMinTimeMills() {
            return minTimeMills;
        }

        public void setMinTimeMills(long minTimeMills) {
            this.minTimeMills = minTimeMills;
        }

        public long getMaxTimeMills() {
            return maxTimeMills;
        }

        public void setMaxTimeMills(long maxTimeMills) {
            this.maxTimeMills = maxTimeMills;
        }
    }

    /**
     * 按传入参数校验选择的时间，通过后回调监听
     */
    static final class DialogTimeSelectListener implements OnTimeSelectListener {
        /**
         * All settings are captured once at construction, so later changes to a view or parameter
         * object do not affect an already built listener.
         */
        final Type type;
        final boolean canSelectPastDate;
        final boolean canSelectFutureDate;
        final Context context;
        final long minTimeMills;
        final long maxTimeMills;
        final BeforeDateSelectListener listener2;
        final OnDateSelectListener listener;

        DialogTimeSelectListener(Type type, boolean canSelectPastDate, boolean canSelectFutureDate, Context context,
                long minTimeMills, long maxTimeMills, BeforeDateSelectListener listener2,
                OnDateSelectListener listener) {
            this.type = type;
            this.canSelectPastDate = canSelectPastDate;
            this.canSelectFutureDate = canSelectFutureDate;
            this.context = context;
            this.minTimeMills = minTimeMills;
            this.maxTimeMills = maxTimeMills;
            this.listener2 = listener2;
            this.listener = listener;
        }

        @Override
        public void onTimeSelect(Date date, View v) {
            // Format-then-parse drops the fields the type does not show; with HOURS_MINS a pick at
            // 14:37:52 becomes "14:37" and parses back to 14:37 on the epoch day. If parsing
            // fails, the raw picked date is kept.
            String dateStr1 = getDateFormat(type).format(date);
            try {
                date = getDateFormat(type).parse(dateStr1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 未来时间和过去时间是否可选
            if (!canSelectPastDate || !canSelectFutureDate) {
                // Now is truncated the same way, so the comparison only looks at the type's
                // fields; with YEAR_MONTH, picking the current month equals now and passes even
                // when both flags are false.
                Date now = Calendar.getInstance().getTime();
                try {
                    String nowStr = getDateFormat(type).format(now);
                    now = getDateFormat(type).parse(nowStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (!canSelectPastDate && date.before(now)) {
                    CommonTools.showErrorToast(context, "不能选择过去的时间！");
                    return;
                }
                if (!canSelectFutureDate && date.after(now)) {
                    CommonTools.showErrorToast(context, "不能选择未来的时间！");
                    return;
                }
            }

            // 自己设置的时间限制
            long timeInMills = date.getTime();
            // Bounds are compared with the truncated millisecond value, not the raw picked time.
            if (minTimeMills > 0 && timeInMills < minTimeMills) {
                CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                return;
            }
            if (maxTimeMills > 0 && timeInMills > maxTimeMills) {
                CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                return;
            }

            // The veto listener gets the string in the display format, the same one later sent to
            // the select listener.
            if (listener2 != null && !listener2.beforeDateSelect(date, dateStr1)) {
                return;
            }

            // Nothing is stored here; the caller only learns the result through the select
            // listener.
            String dateStr2 = getDateFormat(type).format(date);
            if (listener != null) {
                listener.onDateSelect(date, dateStr2);
            }
        }
    }

    public FormDateView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FormDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public String getContent() {
        return valueView.getText().toString();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Callers can treat 0 as "no date", because a missing date is reported as zero instead of
     * null.
     */
    public long getDateMills() { // 返回 0代表没有时间
        return date == null ? 0 : date.getTime();
    }

    public String getDateStr() {
        return dateStr;
    }

    @Override
    public Object getValue() {
        // Reformatting overwrites dateStr, so after this call getDateStr also returns the
        // submit-format string until the next set or pick.
        if (submitType != null && date != null) {
            dateStr = getDateFormat(submitType).format(date);
            return dateStr;
        }
        return dateStr;
    }

    /**
     * The hint is blanked when read-only, so an empty read-only field shows nothing instead of a
     * prompt to tap.
     */
    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
        if (!canModify) {
            valueView.setHint("");
        } else {
            valueView.setHint("点击选择");
        }
        updateClearButton();
    }

    public void setCanSelectFutureDate(boolean canSelectFutureDate) {
        this.canSelectFutureDate = canSelectFutureDate;
    }

    public void setCanSelectPastDate(boolean canSelectPastDate) {
        this.canSelectPastDate = canSelectPastDate;
    }

    /**
     * Leaves date untouched; refreshes the clear button because its visibility depends on dateStr.
     */
    @Override
    public void setContent(String value) {
        valueView.setText(value);
        dateStr = value;
        updateClearButton();
    }

    /**
     * The format-then-parse round trip truncates the stored date to the display type, so date
     * always matches the shown text. On a parse error, the previous values and text stay as they
     * were.
     */
    public void setDate(Date date) {
        SimpleDateFormat s1 = getDateFormat(type);
        try {
            if (date == null) {
                this.dateStr = "";
                this.date = null;
            } else {
                this.dateStr = s1.format(date);
                this.date = s1.parse(this.dateStr);
            }
            setContent(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty or null string clears both the text and the date; otherwise the string must match
     * the current display type's format, or nothing changes.
     */
    public void setDateStr(String dateStr) {
        if (TextUtils.isEmpty(dateStr)) {
            setContent("");
            this.date = null;
            return;
        }
        SimpleDateFormat s1 = getDateFormat(type);
        try {
            setDate(s1.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null text is ignored, so the current hint (for example the read-only blank) is
     * kept.
     */
    public void setHint(String text) {
        if (!TextUtils.isEmpty(text)) {
            valueView.setHint(text);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public void setListener2(BeforeDateSelectListener listener) {
        this.beforeSelectListener = listener;
    }

    /**
     *
     * @param maxTimeMills 设置最大取值范围
     */
    public void setMaxTimeMills(long maxTimeMills) {
        this.maxTimeMills = maxTimeMills;
    }

    /**
     *
     * @param minTimeMills 设置最小取值范围
     */
    public void setMinTimeMills(long minTimeMills) {
        this.minTimeMills = minTimeMills;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        setCanModify(!isReadOnly);
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE instead of GONE keeps the marker's space, so labels stay aligned whether
            // or not the field is required.
            requiredView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 服务器提交类型
     */
    public void setSubmitType(Type submitType) {
        this.submitType = submitType;
    }

    /**
     * 显示和选择的时间类型
     */
    public void setType(Type type) {
        // Re-runs setDate so the stored date and text follow the new format. Truncation is lossy:
        // going from YEAR_MONTH to ALL keeps the first of the month at 00:00.
        this.type = type;
        setDate(date);
    }

    @Override
    public void setValue(Object value) {
        // Values that are not strings, including null, are ignored and leave the field unchanged.
        if (value instanceof String) {
            String dateStr = String.valueOf(value);

            if (submitType != null) {
                try {
                    SimpleDateFormat format = getDateFormat(submitType);
                    // Parses with the submit format, then setDate reformats into the display
                    // format, so the two formats can differ.
                    setDate(format.parse(dateStr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                setDateStr(dateStr);
            }
        }
    }

    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.form_date_layout, this);
        selectView = findViewById(R.id.select);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        valueView = (TextView) findViewById(R.id.text_value);
        clearButton = (ImageView) findViewById(R.id.clearBtn);

        // Hidden until setRequired(true) is called.
        requiredView.setVisibility(INVISIBLE);

        // 监听清空按钮
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setDate(null) empties dateStr, which hides the clear button.
                setDate(null);
                updateClearButton();
            }
        });

        valueView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Checked at click time, so setCanModify takes effect on the next tap without
                // rebuilding the listener.
                if (!canModify) return;
                CommonTools.hideSoftInput(context);
                // The callback reads the view's fields when a date is picked, so settings changed
                // while the picker is open still apply.
                TimePickerBuilder pickerView = new TimePickerBuilder(context, new OnTimeSelectListener() {
                    // 日期选择监听
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Same truncation as in DialogTimeSelectListener, so comparisons and the
                        // stored value use only the type's fields.
                        String dateStr1 = getDateFormat(type).format(date);
                        try {
                            date = getDateFormat(type).parse(dateStr1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // 未来时间和过去时间是否可选
                        if (!canSelectPastDate || !canSelectFutureDate) {
                            Date now = Calendar.getInstance().getTime();
                            String nowStr = getDateFormat(type).format(now);
                            try {
                                now = getDateFormat(type).parse(nowStr);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // 是否能选择过去的日期
                            if (!canSelectPastDate && date.before(now)) {
                                CommonTools.showErrorToast(context, "不能选择过去的时间！");
                                return;
                            }
                            // 是否能选择将来的日期
                            if (!canSelectFutureDate && date.after(now)) {
                                CommonTools.showErrorToast(context, "不能选择未来的时间！");
                                return;
                            }
                        }

                        // 自己设置的时间限制
                        long timeInMills = date.getTime();
                        // Zero or negative bounds skip these checks, matching how the picker range
                        // below is built.
                        if (minTimeMills > 0 && timeInMills < minTimeMills) {
                            CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                            return;
                        }
                        if (maxTimeMills > 0 && timeInMills > maxTimeMills) {
                            CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                            return;
                        }

                        // 前置选择器
                        if (beforeSelectListener != null) {
                            // The veto runs after all built-in checks, so it only sees dates that
                            // already passed them.
                            boolean result = beforeSelectListener.beforeDateSelect(date, dateStr1);
                            if (!result) return;
                        }

                        // Written directly rather than through setDate, because the date is
                        // already truncated to the display type.
                        FormDateView.this.date = date;
                        dateStr = getDateFormat(type).format(date);
                        setContent(dateStr);
                        if (listener != null) {
                            listener.onDateSelect(date, dateStr);
                        }
                    }
                });

                // 自己设置的范围限制
                Calendar minCal = null;
                Calendar maxCal = null;
                // If only one bound is set, the other side is passed to the picker as null.
                if (minTimeMills > 0) {
                    minCal = Calendar.getInstance();
                    minCal.setTime(new Date(minTimeMills));
                }
                if (maxTimeMills > 0) {
                    maxCal = Calendar.getInstance();
                    maxCal.setTime(new Date(maxTimeMills));
                }
                if (minCal != null || maxCal != null) {
                    pickerView.setRangDate(minCal, maxCal);
                } else {
                    // 时间获取范围：1949年至2100年
                    Calendar startCal = Calendar.getInstance();
                    // Both ends keep the current month, day and time of day and replace only the
                    // year.
                    startCal.set(Calendar.YEAR, 1949);
                    Calendar endCal = Calendar.getInstance();
                    endCal.set(Calendar.YEAR, 2100);

                    pickerView.setRangDate(startCal, endCal);
                }

                pickerView.isCyclic(false);

                // Each flag turns one picker column on or off, so the wheels always match the
                // fields kept by getDateFormat for the same type.
                boolean flag[] = getTimeFieldFlags(type);
                pickerView.setType(flag);

                // 默认显示的时间
                if (date != null) {
                    // Opens on the stored date if there is one, otherwise on the current time.
                    Calendar defCal = Calendar.getInstance();
                    defCal.setTime(date);
                    pickerView.setDate(defCal);
                } else
                    pickerView.setDate(Calendar.getInstance());
                pickerView.build().show();
            }
        });

    }

    /**
     * The button shows only when the field is editable and has text, so clearing a read-only or
     * empty field is not offered.
     */
    private void updateClearButton() {
        if (!canModify || TextUtils.isEmpty(dateStr)) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取时间格式
     */
    public static SimpleDateFormat getDateFormat(Type type) {
        // A new formatter is created on each call, so callers never share a SimpleDateFormat
        // instance; the fixed locale keeps digits and separators the same on every device.
        if (type == Type.ALL) return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        if (type == Type.YEAR_MONTH_DAY) return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (type == Type.HOURS_MINS) return new SimpleDateFormat("HH:mm", Locale.CHINA);
        if (type == Type.MONTH_DAY_HOUR_MIN) return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        if (type == Type.YEAR_MONTH) return new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        if (type == Type.HOUR) return new SimpleDateFormat("HH", Locale.CHINA);
        if (type == Type.YEAR_MONTH_DAY_SHORT)
            return new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

        // A null type or YEAR_MONTH_DAY_SHORT is not matched above except through its own branch;
        // any other value falls back to year-month-day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * 获取时间部分可见性
     */
    public static boolean[] getTimeFieldFlags(Type type) {
        // The six positions line up with the format patterns: ALL turns on the first five, the
        // same fields as "yyyy-MM-dd HH:mm", and the last position is off for every type.
        if (Type.ALL == type) {
            return new boolean[]{true, true, true, true, true, false};
        } else if (Type.YEAR_MONTH_DAY == type) {
            return new boolean[]{true, true, true, false, false, false};
        } else if (Type.YEAR_MONTH == type) {
            return new boolean[]{true, true, false, false, false, false};
        } else if (Type.MONTH_DAY_HOUR_MIN == type) {
            return new boolean[]{false, true, true, true, true, false};
        } else if (Type.HOURS_MINS == type) {
            return new boolean[]{false, false, false, true, true, false};
        } else if (type == Type.HOUR) {
            return new boolean[]{false, false, false, true, false, false};
        }

        // YEAR_MONTH_DAY_SHORT and a null type get the year-month-day columns, which match the
        // fields of "yyyyMMdd".
        return new boolean[]{true, true, true, false, false, false};
    }
}
