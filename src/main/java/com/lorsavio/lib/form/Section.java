package com.lorsavio.lib.form;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * The view of one section of a form: a white vertical panel that FormView fills with the
 * section's row views.
 */
public class Section extends LinearLayout {

    public Section(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }
}
