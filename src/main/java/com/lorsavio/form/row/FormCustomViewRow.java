/*
 * Wraps a row implementation that is chosen by name at run time. setData asks CustomRowLoader for
 * a row matching the info's view name and then forwards nearly every FormRow call to it. The key
 * and row info stay with this wrapper, so the form can still identify the row when no
 * implementation is found. Without a linked row, each call falls back to a neutral result: no
 * view, no value, not empty, no alert text, and submit or lifecycle calls do nothing. setData must
 * run before the other calls, since it is the only place the linked row is set.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormCustomViewRowInfo;
import com.lorsavio.form.util.CustomRowLoader;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.view.FormModuleView;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FormCustomViewRow implements FormRow {

    /**
     * Info passed to setData; it is kept even when no linked row loads.
     */
    private FormCustomViewRowInfo rowInfo;
    /**
     * Row built by CustomRowLoader from the view name; null when the name is missing or the loader
     * returns nothing.
     */
    private FormRow linkRow;
    private String key;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setData(FormModuleView formModuleView, FormBaseRowInfo rowInfo) {
        this.rowInfo = (FormCustomViewRowInfo) rowInfo;
        // The key comes from the info's code, whether or not a linked row exists.
        key = this.rowInfo.getCode();
        String viewName = this.rowInfo.getView();
        if(viewName != null) {
            linkRow = CustomRowLoader.load(viewName);
            if(linkRow != null) {
                // The linked row receives the same form view and info, so it reads its own
                // settings from the custom row info.
                linkRow.setData(formModuleView, this.rowInfo);
            }
        }
    }

    @Override
    public void setReadOnly(boolean readonly) {
        if(linkRow != null)
            linkRow.setReadOnly(readonly);
    }

    @Override
    public String getEmptyAlert() {
        if(linkRow != null)
            return linkRow.getEmptyAlert();
        return null;
    }

    @Override
    public boolean useEmptyAlert() {
        if(linkRow != null)
            return linkRow.useEmptyAlert();
        // Without a linked row this still reports true, while the alert text itself is null.
        return true;
    }

    @Override
    public void initSubmitData(@NonNull JSONObject jsonObject) {
        if(linkRow != null)
            linkRow.initSubmitData(jsonObject);
    }

    @Override
    public void initSubmitFiles(@NonNull List<File> fileList, @Nullable Map<String, List<File>> fileMap) {
        if(linkRow != null)
            linkRow.initSubmitFiles(fileList, fileMap);
    }

    @Override
    public void initBaseData(@NonNull List<ObservableSource<Object>> list) {
        if(linkRow != null)
            linkRow.initBaseData(list);
    }

    @Override
    public boolean isEmpty() {
        if(linkRow != null) {
            return linkRow.isEmpty();
        }
        // Without a linked row the row counts as filled, so it cannot fail a required check
        // through isEmpty.
        return false;
    }

    @Override
    public View createView(Context context) {
        // Returns null when no linked row exists, so callers that add the view must handle a
        // missing view.
        return linkRow != null ? linkRow.createView(context) : null;
    }

    @Override
    public View getView() {
        return linkRow != null ? linkRow.getView() : null;
    }

    @Override
    public FormBaseRowInfo getRowInfo() {
        return this.rowInfo;
    }

    @Override
    public void clear() {
        if(linkRow != null)
            linkRow.clear();
    }

    @Override
    public Object getValue() {
        return linkRow != null ? linkRow.getValue() : null;
    }

    @Override
    public void setValue(Object o) {
        if(linkRow != null)
            linkRow.setValue(o);
    }

    @Override
    public void refresh() {
        if(linkRow != null)
            linkRow.refresh();
    }

    @Override
    public void setContent(String tip) {
        if(linkRow != null)
            linkRow.setContent(tip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(linkRow != null)
            linkRow.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(linkRow != null)
            linkRow.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if(linkRow != null)
            linkRow.onResume();
    }

    @Override
    public void onPause() {
        if(linkRow != null)
            linkRow.onPause();
    }

    @Override
    public void onDestroy() {
        if(linkRow != null)
            linkRow.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(linkRow != null)
            linkRow.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEvent(FormAssociatedEvent event) {
        if(linkRow != null)
            linkRow.onEvent(event);
    }

    @Override
    public boolean isLinkLifecycle() {
        if(linkRow != null)
            return linkRow.isLinkLifecycle();
        return false;
    }

    @Override
    public void readFrom(JSONObject jsonObject) {
        if(linkRow != null)
            linkRow.readFrom(jsonObject);
    }
}
