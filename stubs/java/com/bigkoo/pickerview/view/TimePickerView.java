// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): a date/time picker.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Wheels for year, month, day, hour, minute and second, shown as the type flags say. Every
 * wheel only offers values that keep the time inside the range [start, end]; hidden fields keep
 * the value of the starting date. Without a range the years run 1900 to 2100.
 */
public class TimePickerView extends BasePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};

    private final OnTimeSelectListener listener;
    private final boolean cyclic;
    private final Calendar start;
    private final Calendar end;
    private final int[] values = new int[6];
    private final NumberPicker[] wheels = new NumberPicker[6];
    private boolean refreshing;

    /**
     * @param type which of year, month, day, hour, minute, second to show
     */
    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, Calendar date,
                          Calendar start, Calendar end, boolean cyclic) {
        this(context, "", listener, type, date, start, end, cyclic);
    }

    /**
     * @param title the text in the middle of the picker's top bar
     * @param type  which of year, month, day, hour, minute, second to show
     */
    public TimePickerView(Context context, String title, OnTimeSelectListener listener, boolean[] type, Calendar date,
                          Calendar start, Calendar end, boolean cyclic) {
        super(context, title);
        this.listener = listener;
        this.cyclic = cyclic;
        this.start = start != null ? (Calendar) start.clone() : boundary(1900, 0, 1, 0, 0, 0);
        this.end = end != null ? (Calendar) end.clone() : boundary(2100, 11, 31, 23, 59, 59);
        Calendar initial = date != null ? date : Calendar.getInstance();
        for (int i = 0; i < 6; i++) {
            values[i] = initial.get(FIELDS[i]);
            final int index = i;
            wheels[i] = addWheel();
            wheels[i].setVisibility(type != null && i < type.length && type[i] ? View.VISIBLE : View.GONE);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (!refreshing) {
                        values[index] = newVal;
                        refresh();
                    }
                }
            });
        }
        refresh();
    }

    private static Calendar boundary(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar;
    }

    /**
     * Works field by field from the year down: a field is bounded by the range's start (end)
     * only while every larger field equals the start's (end's).
     */
    private void refresh() {
        refreshing = true;
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int min = naturalMin(i);
            int max = naturalMax(i);
            if (atStart) {
                min = Math.max(min, start.get(FIELDS[i]));
            }
            if (atEnd) {
                max = Math.min(max, end.get(FIELDS[i]));
            }
            if (max < min) {
                max = min;
            }
            values[i] = Math.max(min, Math.min(max, values[i]));
            atStart = atStart && values[i] == start.get(FIELDS[i]);
            atEnd = atEnd && values[i] == end.get(FIELDS[i]);
            String[] labels = new String[max - min + 1];
            for (int v = min; v <= max; v++) {
                int shown = i == 1 ? v + 1 : v;
                labels[v - min] = (i >= 3 && shown < 10 ? "0" + shown : String.valueOf(shown)) + LABELS[i];
            }
            setWheelValues(wheels[i], min, labels, values[i], cyclic);
        }
        refreshing = false;
    }

    private int naturalMin(int index) {
        switch (index) {
            case 0:
                return start.get(Calendar.YEAR);
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    private int naturalMax(int index) {
        switch (index) {
            case 0:
                return end.get(Calendar.YEAR);
            case 1:
                return 11;
            case 2:
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(values[0], values[1], 1);
                return month.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    /**
     * Whether the time wheels can be turned (when not, the time stays as it opened).
     */
    protected void setWheelsEnabled(boolean enabled) {
        for (NumberPicker wheel : wheels) {
            wheel.setEnabled(enabled);
        }
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(values[0], values[1], values[2], values[3], values[4], values[5]);
            listener.onTimeSelect(picked.getTime(), clickView());
        }
    }
}
