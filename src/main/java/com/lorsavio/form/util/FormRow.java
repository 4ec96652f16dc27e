/*
 * Defines the contract every form row meets: binding to its form and config, creating and exposing
 * its view, and holding a value. It also covers forwarding activity lifecycle and results, adding
 * background loads, reading saved data, writing submission data and files, reporting emptiness,
 * and reacting to events from other rows. Row is the shared base implementation.
 */
package com.lorsavio.form.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.view.FormModuleView;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface FormRow {
    void setData(FormModuleView fmv, FormBaseRowInfo row);

    void setValue(Object o);

    Object getValue();

    View createView(Context context);

    View getView();

    void setReadOnly(boolean readOnly);

    boolean isLinkLifecycle();

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    /**
     * Implementations add observable sources to the list instead of loading at once. FormLinkRow's
     * source does its work only when subscribed.
     */
    void initBaseData(@NonNull List<ObservableSource<Object>> list);

    void readFrom(JSONObject jo);

    void initSubmitData(@NonNull JSONObject json);

    void initSubmitFiles(@NonNull List<File> files, @Nullable Map<String, List<File>> formFiles);

    boolean isEmpty();

    String getEmptyAlert();

    boolean useEmptyAlert();

    void onEvent(FormAssociatedEvent eventInfo);

    String getKey();

    void clear();

    void setContent(String content);

    void refresh();

    FormBaseRowInfo getRowInfo();
}
