/*
 * Builds a new FormSelectView on each call, set to submit both name and value and given the
 * container left margin.
 */
package com.lorsavio.lib.formsupport;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.view.topbar.FormViewCreator;
import com.lorsavio.lib.component.view.FormSelectView;

/**
 * FormSelectView创建器
 */
public class FormSelectViewCreator implements FormViewCreator {
    @Override
    public View createFormView(Context context) {
        FormSelectView formSelectView = new FormSelectView(context);
        formSelectView.setSubmitNameValue(true);
        formSelectView.setContainerLeftMargin();
        return formSelectView;
    }
}
