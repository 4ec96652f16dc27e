// Replacement for Android-PickerView (com.bigkoo.pickerview, not served; its fork's half-day picker): called when a day and half-day are confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnDateHalfADaySelectListener {

    /**
     * The picked day (at 00:00) and the picked half-day item (such as "上午"; null when the
     * picker has no items); v is the view given to show(View), else null.
     */
    void onTimeSelect(Date date, String halfADay, View v);
}
