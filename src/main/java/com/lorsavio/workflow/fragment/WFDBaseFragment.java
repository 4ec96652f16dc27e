/*
 * Base for workflow detail fragments. Once the activity is created, it calls the initDetailData
 * hook. It answers every WorkflowFragment query with a fixed default: isEmpty returns false, and
 * the others return null.
 */
package com.lorsavio.workflow.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public abstract  class WFDBaseFragment extends WorkflowFragment {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDetailData();
    }

    /**
     * Empty by default; subclasses override it to load their detail data after onActivityCreated
     * has run.
     */
    protected void initDetailData(){

    }


    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public JSONObject getValues() {
        return null;
    }

    @Override
    public JSONArray getSubObjects() {
        return null;
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getBizKey() {
        return null;
    }

    @Override
    public String getWFType() {
        return null;
    }

    @Override
    public String getProcessKey() {
        return null;
    }

    @Override
    public String getBizCaption() {
        return null;
    }
}
