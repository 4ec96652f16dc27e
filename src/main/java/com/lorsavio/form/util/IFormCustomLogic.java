package com.lorsavio.form.util;

import com.lorsavio.form.view.FormModuleView;

import io.reactivex.ObservableSource;

import java.io.Serializable;

/**
 * Form-specific logic plugged into a FormModuleView. Passed to CommonFormActivity as a
 * Serializable intent extra ("EXTRA_CUSTOMLOGIC").
 */
public interface IFormCustomLogic extends Serializable {
    /**
     * Extra loading to do before the form is filled; null when there is none.
     */
    ObservableSource<Object> initBaseData(FormModuleView formView);

    /**
     * Runs after every row and rule check has passed; false stops the submit.
     */
    boolean onValidate(FormModuleView formView);

    /**
     * A row's value was changed by the user; key is that row's code.
     */
    void onValueChanged(FormModuleView formView, String key);
}
