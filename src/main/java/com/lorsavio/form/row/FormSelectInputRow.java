package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormSelectInputRowInfo;
import com.lorsavio.form.view.FormSelectInputView;

/**
 * "SelectInputView" row: repeated lines of a choice plus a text, submitted under the row code as
 * [{f1: choice, f2: text}].
 */
public class FormSelectInputRow extends Row {
    private FormSelectInputView view;

    @Override
    public View createView(Context context) {
        view = new FormSelectInputView(context);
        FormSelectInputRowInfo info = (FormSelectInputRowInfo) rowInfo;
        view.bind(info, formView);
        if (info != null) {
            view.setRequired(info.isRequired());
        }
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setReadOnly(readOnly);
    }

    @Override
    public void initSubmitData(@NonNull JSONObject json) {
        // Read-only rows are left out unless submitOnReadonly is set, as in Row.
        if (!rowInfo.isReadonly() || rowInfo.isSubmitOnReadonly()) {
            view.writeTo(json);
        }
    }

    @Override
    public void readFrom(JSONObject jo) {
        view.readFrom(jo);
    }

    /**
     * A line without a choice or text counts as empty; the view has already told the user which
     * field is missing, so no second alert is shown.
     */
    @Override
    public boolean isEmpty() {
        return view.hasInvalidItems();
    }

    @Override
    public boolean useEmptyAlert() {
        return false;
    }

    /**
     * Back to one blank line.
     */
    @Override
    public void clear() {
        view.refresh();
    }

    @Override
    public void refresh() {
        view.refresh();
    }
}
