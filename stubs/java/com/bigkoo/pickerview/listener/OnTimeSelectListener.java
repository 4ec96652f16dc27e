// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): called when a time is confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /**
     * The picked time; v is the view given to show(View), else null.
     */
    void onTimeSelect(Date date, View v);
}
