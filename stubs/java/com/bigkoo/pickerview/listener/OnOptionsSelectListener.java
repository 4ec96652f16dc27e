// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): called when options are confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /**
     * The selected index of each column (0 for unused columns); v is null (no click view is
     * given to show()).
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
