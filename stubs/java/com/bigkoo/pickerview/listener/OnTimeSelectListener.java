// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): called when a time is confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /**
     * The picked time; v is null (no click view is given to show()).
     */
    void onTimeSelect(Date date, View v);
}
