// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): builds a TimePickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnDateHalfADaySelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.HalfADayPickerView;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener listener;
    private final OnDateHalfADaySelectListener halfDayListener;
    private String title = "";
    private boolean[] type = {true, true, true, false, false, false};
    private Calendar date;
    private Calendar startDate;
    private Calendar endDate;
    private boolean cyclic;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.halfDayListener = null;
    }

    /**
     * A builder of the half-day picker (buildHalfADayPicker): a day plus an item such as 上午 / 下午.
     */
    public TimePickerBuilder(Context context, OnDateHalfADaySelectListener listener) {
        this.context = context;
        this.listener = null;
        this.halfDayListener = listener;
    }

    /**
     * The text in the middle of the picker's top bar.
     */
    public TimePickerBuilder setTitleText(String title) {
        this.title = title != null ? title : "";
        return this;
    }

    /**
     * Which of year, month, day, hour, minute, second are shown (six flags).
     */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    /**
     * The time selected when the picker opens (now if not set).
     */
    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    /**
     * The earliest and latest time that can be picked; either may be null.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder isCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, title, listener, type, date, startDate, endDate, cyclic);
    }

    /**
     * The half-day picker, opening on the date set (today if none) inside the range set; the
     * type and cyclic settings do not apply to it.
     */
    public HalfADayPickerView buildHalfADayPicker() {
        return new HalfADayPickerView(context, title, halfDayListener, date, startDate, endDate);
    }
}
