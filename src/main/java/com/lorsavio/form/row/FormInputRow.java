/*
 * Form row for text or numeric input in a FormEditTextView. createView maps the item type to an
 * input mode, applies the label, hint, required and read-only flags and an optional length limit,
 * and reports a finished edit to the form view by the row's code.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.bean.FormInputRowInfo;
import com.lorsavio.form.view.FormEditTextView;

public class FormInputRow extends Row {
    private FormEditTextView view;

    /**
     * 清空输入框内容
     */
    @Override
    public void clear() {
        view.setContent(null);
    }

    @Override
    public View createView(Context context) {
        view = new FormEditTextView(context);
        if(rowInfo != null) {
            FormInputRowInfo rowInfo = (FormInputRowInfo) this.rowInfo;
            String itemType = rowInfo.getItemType();
            // "number" and "integer" both get plain numeric input, "double" gets decimal input and
            // "textarea" a multi-line remark mode; other types keep the default.
            if("number".equals(itemType)) {
                view.setNumericInput();
            }
            else if("textarea".equals(itemType)) {
                view.switchToRemarkMode(rowInfo.isReadonly());
            }
            else if("integer".equals(itemType)) {
                view.setNumericInput();
            }
            else if("double".equals(itemType)) {
                view.setDecimalInput();
            }
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
            view.setHint(rowInfo.getPlaceholder());
            view.setReadOnly(rowInfo.isReadonly());
            int maxLength = rowInfo.getMaxLength();
            // A limit of zero or less means no limit.
            if(maxLength > 0)
                view.setMaxCount(maxLength);
        }
        // Attached even when rowInfo is null; it reads the inherited rowInfo when the action
        // fires.
        view.setDoneListener(new FormEditTextView.OnInputActionDoneListener() {
            @Override
            public void onActionDone() {
                formView.notifyValueChanged(rowInfo.getCode());
            }
        });
        return view;
    }

    @Override
    public View getView() {
        return view;
    }
}
