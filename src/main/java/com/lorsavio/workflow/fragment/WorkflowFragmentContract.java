/*
 * Declares, only as abstract methods, what a workflow screen needs from its form fragment: binding
 * to a BaseWorkflowActivity, posting work to the UI, reading values, photos, caption and keys, and
 * reporting type, view type, title and read-only state. It shares many method names with
 * WorkflowFragment but is a separate type, not that class's parent.
 */
package com.lorsavio.workflow.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.workflow.activity.BaseWorkflowActivity;

import java.io.File;
import java.util.List;

public abstract class WorkflowFragmentContract extends Fragment {

    public abstract void setActivity(BaseWorkflowActivity activity);

    public abstract void postToUi(@NonNull Runnable run);

    public abstract void clear();

    public abstract String getBizCaption();

    public abstract List<File> getPhotoFiles();

    public abstract JSONObject getValues();

    public abstract boolean isEmpty();

    public abstract String getProcessKey();

    public abstract String getTableName();

    public abstract void onRightBtnClick();

    public abstract int getType();

    public abstract void setType(int type);

    public abstract int getViewType();

    public abstract String getTitle();

    public abstract boolean isOnlyRead();
}
