/*
 * A form row for choosing a date plus a half-day value. Tapping the date text opens a date picker
 * whose result is cut to the precision of the format for type, checked against the past/future
 * flags and the min/max bounds, then stored in selectedDate and dateStr. Tapping the half-day text
 * opens an options picker over two entries, which updates halfDayIndex and, through
 * setHalfDayContent, halfDayValue. Both paths call the OnDateSelectListener with the stored date,
 * its string and the current half-day text, and both do nothing when canModify is false. The same
 * type format is used for display, parsing and comparisons.
 */
package com.lorsavio.lib.component.view;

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
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.render.ContentSetter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 选择日期+上下午
 */
public class HalfADaySelectView extends LinearLayout implements ContentSetter {
    /**
     * Used to inflate the layout, build both pickers, hide the keyboard and show error toasts.
     */
    private Context context;

    /**
     * 选择控件
     */
    private View selectView;

    /**
     * 必填星号标识
     */
    private TextView requiredView;

    /**
     * Label控件
     */
    private TextView labelView;

    /**
     * 日期显示控件
     */
    private TextView contentView;

    /**
     * 上下午控件
     */
    private TextView halfDayView;

    /**
     * 下划线
     */
    private TextView dividerView;

    /**
     * 是否可以修改
     */
    private boolean canModify = true;

    /**
     * 是否允许过去的日期
     */
    private boolean allowPastDate = true;

    /**
     * 是否允许未来的日期
     */
    private boolean allowFutureDate = true;

    /**
     * 指定的默认日期
     */
    private Date defaultDate;

    /**
     * 选择的日期
     */
    private Date selectedDate;

    /**
     * 选择的日期串
     */
    private String dateStr;

    /**
     * 选择器类型
     */
    private DateTimeSelectionView.Type type = DateTimeSelectionView.Type.YEAR_MONTH_DAY;

    /**
     * 最小日期
     */
    private long minTimeMills;

    /**
     * 最大日期
     */
    private long maxTimeMills;

    /**
     * 上下午数据
     */
    private List<String> halfDayOptions = new ArrayList<>();
    /**
     * 上下午选择器
     */
    private OptionsPickerView<String> pickerView;

    /**
     * 上下午选择的索引
     */
    private int halfDayIndex = 0;

    /**
     * 上下午选择的值
     */
    private int halfDayValue = 0;

    /**
     * The third argument is the half-day text shown in the row, not the numeric halfDayValue.
     */
    public interface OnDateSelectListener {
        void onDateSelect(Date date, String dateStr,String halfDayView);
    }
    private OnDateSelectListener dateListener;

    public HalfADaySelectView(Context context) {
        // Only a Context is accepted, so attributes given in XML are not read.
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Index 0 is 上午 and index 1 is 下午, matching the 0 and 1 that setHalfDayContent stores in
        // halfDayValue.
        halfDayOptions.clear();
        halfDayOptions.add("上午");
        halfDayOptions.add("下午");
        // With a non-null root and no flag, inflate attaches the children to this view.
        LayoutInflater.from(context).inflate(R.layout.text_row_select_halfaday, this);
        selectView = findViewById(R.id.select);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        contentView = (TextView) findViewById(R.id.text_value);
        halfDayView = (TextView) findViewById(R.id.halfDayView);
        dividerView = (TextView)findViewById(R.id.item_divider);

        requiredView.setVisibility(INVISIBLE);
        // The row starts with today's date, so selectedDate is normally non-null from construction
        // on.
        setDate(Calendar.getInstance().getTime());
        // Debounced, and the date picker is built new on each tap.
        contentView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // 如果不能修改
                if (!canModify) {
                    return;
                }
                CommonTools.hideSoftInput(context);
                TimePickerBuilder builder = new TimePickerBuilder(context, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Formatting and parsing back drops any fields the format for type does
                        // not print, so later comparisons work at that same precision.
                        String fmtStr=DateTimeSelectionView.createFormat(type).format(date);
                        try {
                            date= DateTimeSelectionView.createFormat(type).parse(fmtStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // 日期范围限制
                        if (!allowPastDate || !allowFutureDate) {
                            // The current time is cut the same way, so with a day-level format,
                            // today counts as neither before nor after the chosen date.
                            Date currentDate = Calendar.getInstance().getTime();
                            try {
                                fmtStr = DateTimeSelectionView.createFormat(type).format(currentDate);
                                currentDate = DateTimeSelectionView.createFormat(type).parse(fmtStr);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // 如果过去的日期无效
                            if (!allowPastDate && date.before(currentDate)) {
                                // Toasting and returning leaves the previous selectedDate, dateStr
                                // and text unchanged.
                                CommonTools.showErrorToast(context, "不能选择过去的时间！");
                                return;
                            }
                            if (!allowFutureDate && date.after(currentDate)) {
                                CommonTools.showErrorToast(context, "不能选择未来的时间！");
                                return;
                            }
                        }

                        // 自定义的日期范围限制
                        long dateMills = date.getTime();
                        // A bound of 0 or less disables that side of the check; both bounds are
                        // compared with the cut-down date in milliseconds.
                        if (minTimeMills > 0 && dateMills < minTimeMills) {
                            CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                            return;
                        }
                        if (maxTimeMills > 0 && dateMills > maxTimeMills) {
                            CommonTools.showErrorToast(context, "选择时间超出允许范围！");
                            return;
                        }

                        selectedDate = date;
                        // The text shown and dateStr come from the same format, so getDateStr and
                        // getContent agree after a pick.
                        dateStr = DateTimeSelectionView.createFormat(type).format(date);

                        contentView.setText(dateStr);
                        if (dateListener != null) {
                            // The listener gets the half-day text currently displayed, whatever
                            // was last picked or set.
                            dateListener.onDateSelect(date, dateStr, halfDayView.getText().toString());
                        }
                    }
                });
                builder.isCyclic(false);

                // Only the year is changed, so the range runs from 1949 to 2100 with the month,
                // day and time of now.
                Calendar minDate = Calendar.getInstance();
                minDate.set(Calendar.YEAR, 1949);
                Calendar maxDate = Calendar.getInstance();
                maxDate.set(Calendar.YEAR, 2100);
                builder.setRangDate(minDate, maxDate);

                // 可选择的内容
                builder.setType(DateTimeSelectionView.getDateFieldFlags(type));

                // Initial position: the current selection, else defaultDate, else now; since
                // construction sets a date, defaultDate only matters once the date has been
                // cleared.
                if (selectedDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(selectedDate);
                    builder.setDate(calendar);
                } else if (defaultDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(defaultDate);
                    builder.setDate(calendar);
                } else {
                    builder.setDate(Calendar.getInstance());
                }

                builder.build().show();
            }
        });

        // Not debounced; showHalfDayPicker's isShowing check is what stops a second show while the
        // picker is open.
        halfDayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果不能修改
                if (!canModify) {
                    return;
                }

                //弹出上下午框
                showHalfDayPicker();
            }
        });
    }
    /**
     * 半天选择器
     */
    private void showHalfDayPicker() {
        OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 indexes halfDayOptions, so it is 0 or 1, and it also becomes the
                // picker's start row next time.
                halfDayIndex = options1;
                String halfDay=halfDayOptions.get(options1);
                setHalfDayContent(halfDay);
                if (dateListener != null) {
                    // selectedDate can be null and dateStr empty here if the date was cleared.
                    dateListener.onDateSelect(selectedDate, dateStr,halfDay);
                }
            }
        });

        builder.setCyclic(false, false,false);
        // The picker and its select callback are built only once; builders made on later calls are
        // dropped.
        if(pickerView==null){
            pickerView = builder.build();
        }

        // Options are set and the last picked row is preselected on every show.
        pickerView.setPicker(halfDayOptions);
        pickerView.setSelectOptions(halfDayIndex);
        if (!pickerView.isShowing()) {
            CommonTools.hideSoftInput(context);
            pickerView.show();
        }
    }

    public String getContent() {
        // Not trimmed, and it is the raw text, which setContent may have set to something other
        // than dateStr.
        return contentView.getText().toString();
    }

    /**
     * 获得选择的日期
     */
    public Date getDate() {
        return selectedDate;
    }

    /**
     * 获得选择的日期毫秒数， 如果未选择则返回0
     */
    public long getDateMills() {
        // 0 also results when the date was cleared through setDate(null) or an empty setDateStr.
        if (selectedDate == null) {
            return 0;
        }
        return selectedDate.getTime();
    }

    /**
     * 获得选择的日期串
     */
    public String getDateStr() {
        return dateStr;
    }

    /**
     * 返回上下午选择内容
     */
    public String getHalfDayContent() {
        return halfDayView.getText().toString();
    }
    /**
     * 返回上下午选择的数值
     */
    public int getHalfDayValue() {
        return halfDayValue;
    }

    /**
     * 设置是否可以修改
     */
    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
        // Only the hint changes here; the click handlers read canModify to block both pickers.
        if (canModify) {
            contentView.setHint("点击选择");
        } else {
            contentView.setHint("");
        }
    }

    /**
     * 设置是否允许选择未来的日期， 默认为允许
     */
    public void setCanSelectFutureDate(boolean value) {
        allowFutureDate = value;
    }

    /**
     * 设置是否可以选择过去的日期， 默认为允许
     */
    public void setCanSelectPastDate(boolean value) {
        allowPastDate = value;
    }

    @Override
    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * 设置日期
     */
    public void setDate(Date date) {
        // Null clears both dateStr and selectedDate; otherwise the date is cut to the type's
        // format precision the same way as a picked date.
        try {
            SimpleDateFormat format = DateTimeSelectionView.createFormat(type);
            if (date == null) {
                dateStr = "";
                selectedDate = null;
            } else {
                dateStr = format.format(date);
                selectedDate = format.parse(dateStr);
            }
            contentView.setText(dateStr);
        } catch (Exception e) {
            // Errors are only printed.
            e.printStackTrace();
        }
    }

    /**
     * 根据指定的字符串设置日期
     */
    public void setDateStr(String dateString) {
        // Empty or null input clears the row directly without calling setDate.
        if (TextUtils.isEmpty(dateString)) {
            contentView.setText("");
            dateStr = "";
            selectedDate = null;
            return;
        }

        SimpleDateFormat format = DateTimeSelectionView.createFormat(type);
        try {
            // A string that does not match the type's format throws ParseException here, leaving
            // the current date as it was.
            Date tmpDate = format.parse(dateString);
            setDate(tmpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置默认的日期
     */
    public void setDefaultDate(Date date) {
        // Used only as the picker's start position when no date is selected; the displayed date is
        // not changed.
        defaultDate = date;
    }

    public void setDividerMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)dividerView.getLayoutParams();
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        dividerView.setLayoutParams(lp);
    }

    /**
     * 是否显示分隔线
     */
    public void setDividerViewVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }
    /**
     * 设置上下午内容，1,0,2
     */
    public void setHalfDayContent(String content) {
        // 上午 maps to 0, 下午 to 1 and any other text, including null, to 2; halfDayIndex is not
        // updated, so the picker still opens on the last row picked in it.
        halfDayView.setText(content);
        if ("上午".equals(content)) {
            halfDayValue = 0;
        } else if ("下午".equals(content)) {
            halfDayValue = 1;
        } else {
            halfDayValue = 2;
        }
    }

    /**
     * 上下午设置半天数值,1,0,2
     */
    public void setHalfDayValue(int halfDay) {
        // The reverse of setHalfDayContent: 0 shows 上午, 1 shows 下午 and any other number shows 全天,
        // storing the number unchanged.
        halfDayValue = halfDay;
        if (halfDay == 0) {
            halfDayView.setText("上午");
        } else if (halfDay == 1) {
            halfDayView.setText("下午");
        } else {
            halfDayView.setText("全天");
        }
    }

    /**
     * 设置日期选择监听
     */
    public void setListener(OnDateSelectListener listener) {
        dateListener = listener;
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    /**
     * 设置最大日期
     */
    public void setMaxTimeMills(long dateMills) {
        // 0 or less means no upper bound; the date picker checks it only on a new pick.
        maxTimeMills = dateMills;
    }

    /**
     * 设置最小日期
     */
    public void setMinTimeMills(long dateMills) {
        // 0 or less means no lower bound, which is also the default.
        minTimeMills = dateMills;
    }

    public void setReadOnly(boolean isReadOnly) {
        // Read-only only toggles canModify and the hint; setters still change the shown values.
        setCanModify(!isReadOnly);
    }

    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the star's space so the label does not move.
            requiredView.setVisibility(INVISIBLE);
        }

    }
}
