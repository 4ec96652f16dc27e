package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormGroupInfo;
import com.lorsavio.form.view.FormGroupCloneView;

import java.io.File;
import java.util.List;

/**
 * "GroupClone" row: a block of sub-rows the user can add again and again. The copies are submitted
 * under the row code as an array of objects, one per copy.
 */
public class FormGroupCloneRow extends Row {
    private FormGroupCloneView view;

    @Override
    public View createView(Context context) {
        view = new FormGroupCloneView(context);
        view.bindGroup((FormGroupInfo) rowInfo, formView);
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
     * Without json there is nothing to put the copies into, so files are not collected either.
     */
    public void initSubmitData(JSONObject json, List<File> files) {
        if (json == null) {
            return;
        }
        view.putData(json, files);
    }

    @Override
    public void initSubmitData(@NonNull JSONObject json) {
        initSubmitData(json, null);
    }

    public boolean validate() {
        return view.isValid();
    }

    @Override
    public void readFrom(JSONObject jo) {
        view.loadData(jo);
    }

    /**
     * Back to one empty copy.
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
