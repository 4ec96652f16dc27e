// Replacement for Android-PickerView (com.bigkoo.pickerview, not served; its fork's half-day picker): picks a day and a half-day item such as 上午 / 下午.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnDateHalfADaySelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Year, month and day wheels (inside the range, as in TimePickerView) followed by a wheel of
 * half-day items ("上午", "下午" until setHalfADayItems gives others). Confirming reports the day
 * at 00:00 and the item shown (also when the half-day wheel is hidden by setIgnoreHalfValue).
 * The date wheels or the half-day wheel can be locked.
 */
public class HalfADayPickerView extends TimePickerView {

    private static final boolean[] DATE_ONLY = {true, true, true, false, false, false};

    private final NumberPicker halfDayWheel;
    private final List<String> halfADayItems = new ArrayList<>(Arrays.asList("上午", "下午"));
    private int halfIndex;

    public HalfADayPickerView(Context context, String title, OnDateHalfADaySelectListener listener, Calendar date,
                             Calendar start, Calendar end) {
        this(context, title, new Forwarder(listener), date, start, end);
    }

    private HalfADayPickerView(Context context, String title, Forwarder forwarder, Calendar date, Calendar start,
                              Calendar end) {
        super(context, title, forwarder, DATE_ONLY, startOfDay(date), start, end, false);
        forwarder.view = this;
        halfDayWheel = addWheel();
        halfDayWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                halfIndex = newVal;
            }
        });
        refreshHalfDay();
    }

    private static Calendar startOfDay(Calendar date) {
        Calendar day = date != null ? (Calendar) date.clone() : Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Locks (true) or frees the year, month and day wheels.
     */
    public void setDisableSelectDate(boolean disableSelectDate) {
        setWheelsEnabled(!disableSelectDate);
    }

    /**
     * Locks (true) or frees the half-day wheel.
     */
    public void setDisableSelectHalfADay(boolean disableSelectHalfADay) {
        halfDayWheel.setEnabled(!disableSelectHalfADay);
    }

    /**
     * The half-day items; the shown item keeps its position if the new list is long enough.
     */
    public void setHalfADayItems(List<String> items) {
        halfADayItems.clear();
        if (items != null) {
            halfADayItems.addAll(items);
        }
        refreshHalfDay();
    }

    /**
     * Shows the half-day item equal to value, if the list has it.
     */
    public void setHalfValue(String value) {
        int index = halfADayItems.indexOf(value);
        if (index >= 0) {
            halfIndex = index;
            refreshHalfDay();
        }
    }

    /**
     * Hides (true) or shows the half-day wheel.
     */
    public void setIgnoreHalfValue(boolean ignoreHalfValue) {
        halfDayWheel.setVisibility(ignoreHalfValue ? View.GONE : View.VISIBLE);
    }

    private void refreshHalfDay() {
        String[] labels = halfADayItems.isEmpty() ? new String[]{""} : halfADayItems.toArray(new String[0]);
        halfIndex = Math.max(0, Math.min(labels.length - 1, halfIndex));
        setWheelValues(halfDayWheel, 0, labels, halfIndex, false);
    }

    private String halfValue() {
        return halfADayItems.isEmpty() ? null : halfADayItems.get(halfIndex);
    }

    /**
     * Hands the picked day on with the half-day item shown.
     */
    private static final class Forwarder implements OnTimeSelectListener {

        private final OnDateHalfADaySelectListener listener;
        private HalfADayPickerView view;

        Forwarder(OnDateHalfADaySelectListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTimeSelect(Date date, View v) {
            if (listener != null && view != null) {
                listener.onTimeSelect(date, view.halfValue(), v);
            }
        }
    }
}
