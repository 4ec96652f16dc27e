/*
 * Contract that every form row type implements, so a form can handle its rows uniformly. Each row
 * builds and exposes its view and reports its required, editable, hidden and read-only flags. It
 * gets and sets its value, loads from JSON, and writes itself into key lists, field/value builders
 * and JSON lists. It also saves and restores state, and takes activity results, options, params
 * and a link listener.
 */
package com.lorsavio.lib.form;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.form.link.LinkData;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.tool.bean.CommonSavedState;

import java.util.List;
import java.util.Map;

/**
 * 表单行接口
 */
public interface FormRow {
    View createView(Context context);

    View getView();

    boolean isRequired();

    boolean isEditable();

    boolean isHidden();

    AbstractRowInfo getRowInfo();

    void saveState(CommonSavedState state);

    void restoreState(CommonSavedState state);

    RowType getRowType();

    Object getValue();

    void setValue(Object value);

    void fillFromJson(JSONObject json);

    void appendKeys(StringBuilder result, List<String> displayKeys);

    void appendFieldsAndValues(StringBuilder fields, StringBuilder values, List<String> not_upload_fields);

    boolean isEmpty();

    List<JSONObject> getJsonValues();

    void setLinkListener(LinkData linkListener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isValueValid();

    int getId();

    String getKey();

    void setOptions(List<Map<String, String>> opts);

    void setContent(String txt);

    void setParams(Map<String, String> params);

    boolean isReadOnly();

}
