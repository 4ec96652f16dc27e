package com.lorsavio.form.util;

import android.view.View;

import java.util.List;

/**
 * A form field that offers a list of choices (the check-box rows).
 */
public interface FormValueItem {
    View getView();

    /**
     * True when nothing is chosen.
     */
    boolean isEmpty();

    /**
     * Replaces the choices with the texts in list.
     */
    void setData(List<String> list);

    void setLabel(String label);

    void setRequired(boolean required);
}
