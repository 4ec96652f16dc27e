package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormHiddenRowInfo;
import com.lorsavio.form.view.FormModuleView;

/**
 * "Hidden" row: no view, only a value that is submitted under the row code. It starts as the
 * configured value and takes whatever readFrom or setValue gives it.
 */
public class FormHiddenRow extends Row {
    private Object value;

    @Override
    public void setData(FormModuleView fv, FormBaseRowInfo row) {
        super.setData(fv, row);
        value = getDefaultValue();
    }

    private Object getDefaultValue() {
        if (rowInfo instanceof FormHiddenRowInfo) {
            return ((FormHiddenRowInfo) rowInfo).getValue();
        }
        return null;
    }

    /**
     * No view, so the form adds nothing to its layout for this row.
     */
    @Override
    public View createView(Context context) {
        return null;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setContent(String content) {
        this.value = content;
    }

    /**
     * Back to the configured value.
     */
    @Override
    public void clear() {
        value = getDefaultValue();
    }
}
