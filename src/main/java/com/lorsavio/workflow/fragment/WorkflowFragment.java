/*
 * Base for fragments that host a workflow form. It inflates the layout named by
 * fetchContentViewResID, captures the hosting BaseActivity, and then calls initUI and initData in
 * that order once the activity is created. Subclasses expose the process key, workflow type,
 * business key, table name, values and emptiness through abstract getters. Optional hooks such as
 * getBizCaption, getSubObjects and getPhotoFiles default to null or do nothing.
 */
package com.lorsavio.workflow.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.tool.BaseActivity;

import java.io.File;
import java.util.List;

public abstract class WorkflowFragment extends Fragment {

    public static final int TYPE_START = 0;
    public static final int TYPE_DETAIL = 1;
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";

    /**
     * These are the values that getWFType implementations return.
     */
    protected final String WF_TYPE_CUSTOM = "custom";
    protected final String WF_TYPE_SELECT = "select";

    /**
     * Either TYPE_START or TYPE_DETAIL; only TYPE_DETAIL makes isOnlyRead return true.
     */
    protected int type;
    protected String businessId;
    /**
     * Null until onActivityCreated. The cast there throws ClassCastException when the host
     * activity is not a BaseActivity.
     */
    protected BaseActivity activity;

    protected abstract int fetchContentViewResID();

    protected void initData() {
    }

    protected abstract void initUI();

    protected boolean isOnlyRead() {
        return this.type == TYPE_DETAIL;
    }

    public abstract String getProcessKey();

    public abstract String getWFType();

    public abstract String getBizKey();

    public abstract String getTableName();

    public String getBizCaption() {
        return null;
    }

    public abstract JSONObject getValues();

    public abstract boolean isEmpty();

    public JSONArray getSubObjects() {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before initUI and initData, because subclasses use activity in both.
        this.activity = (BaseActivity) getActivity();

        initUI();
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with a null parent, so layout parameters from the root element in the XML are
        // not applied against the container.
        return inflater.inflate(fetchContentViewResID(), null);
    }

    public void clear() {
    }

    protected void setData(JSONObject data) {

    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setDataList(DataInfo data) {
    }

    public void onRightBtnClick() {

    }

    public List<File> getPhotoFiles() {
        return null;
    }
}
