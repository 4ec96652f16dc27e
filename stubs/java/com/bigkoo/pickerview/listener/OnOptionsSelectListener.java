// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): called when options are confirmed.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * An OptionsPickerView of up to three columns calls the four-argument method, one of four
 * columns the five-argument one (which hands on to the four-argument one unless overridden).
 * Implement the one that fits the picker.
 */
public interface OnOptionsSelectListener {

    /**
     * The selected index of each column (0 for unused columns); v is the view given to
     * show(View), else null.
     */
    default void onOptionsSelect(int options1, int options2, int options3, View v) {
    }

    /**
     * The selected index of each of four columns; v is the view given to show(View), else null.
     */
    default void onOptionsSelect(int options1, int options2, int options3, int options4, View v) {
        onOptionsSelect(options1, options2, options3, v);
    }
}
