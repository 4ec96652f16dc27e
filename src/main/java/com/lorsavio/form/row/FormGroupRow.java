package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormGroupInfo;
import com.lorsavio.form.view.FormGroupView;

import java.io.File;
import java.util.List;

/**
 * "Group" row: a titled block whose sub-rows live in a nested form. The sub-rows submit their
 * values into the enclosing form's data, not under this row's code.
 */
public class FormGroupRow extends Row {
    private FormGroupView view;

    @Override
    public View createView(Context context) {
        view = new FormGroupView(context);
        // A plain group can not be removed by the user.
        view.setDeleteVisible(false);
        FormGroupInfo groupInfo = (FormGroupInfo) rowInfo;
        view.setGroup(groupInfo, formView);
        if (groupInfo != null && groupInfo.isReadonly()) {
            view.setReadOnly(true);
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

    /**
     * json or files may be null; the nested form skips whichever is.
     */
    public void initSubmitData(JSONObject json, List<File> files) {
        view.collectData(json, files);
    }

    @Override
    public void initSubmitData(@NonNull JSONObject json) {
        initSubmitData(json, null);
    }

    public boolean validate() {
        return view.validate();
    }

    @Override
    public void readFrom(JSONObject jo) {
        view.setData(jo);
    }

    @Override
    public void onEvent(FormAssociatedEvent eventInfo) {
        view.onEvent(eventInfo);
    }

    @Override
    public void clear() {
        view.reset();
    }

    @Override
    public void refresh() {
        view.clearData();
    }
}
