package com.lorsavio.form.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.IFormCustomLogic;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.List;

/**
 * A scrolling FormModuleView, as the form screens use it: load the config with setData, fill
 * values with fillValues, check with checkData and collect with collectSubmitData. The host
 * forwards its lifecycle, results and form events.
 */
public class ScrollFormView extends NestedScrollView {
    /**
     * Bundle key of the entered values kept by saveState.
     */
    private static final String STATE_VALUES = "ScrollFormView.values";

    private FormModuleView formView;
    private FormContainer formContainer;
    private boolean resumed;

    public ScrollFormView(Context context) {
        super(context);
        init(context);
    }

    public ScrollFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setFillViewport(true);
        formView = new FormModuleView(context);
        addView(formView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rows that scroll (e.g. after adding a group copy) scroll this view.
        formView.setScrollView(this);
    }

    public FormModuleView getFormView() {
        return formView;
    }

    /**
     * Values rows may read while they are built (e.g. a linked form's guid), so set it before
     * setData.
     */
    public void setBaseValue(JSONObject baseValue) {
        formView.setBaseValue(baseValue);
    }

    /**
     * Builds the rows of formInfo and starts the rows that follow the lifecycle with the saved state
     * (null on a first start); when the host is already resumed they are resumed as well.
     */
    public void setData(FormInfo formInfo, Bundle savedInstanceState) {
        formView.load(formInfo, false, null);
        formView.dispatchCreate(savedInstanceState);
        if (resumed) {
            formView.dispatchResume();
        }
    }

    /**
     * Puts back the values saveState kept; a null bundle (first start) does nothing.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        String values = savedInstanceState.getString(STATE_VALUES);
        if (!TextUtils.isEmpty(values)) {
            formView.readFrom(JSON.parseObject(values));
        }
    }

    /**
     * Keeps the entered values and lets the lifecycle rows save theirs.
     */
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        JSONObject values = new JSONObject();
        formView.initSubmitData(values, null);
        outState.putString(STATE_VALUES, values.toJSONString());
        formView.dispatchSaveState(outState);
    }

    public void setReadOnly(boolean readOnly) {
        formView.setReadOnly(readOnly);
    }

    public void setCustomLogic(IFormCustomLogic customLogic) {
        formView.setCustomLogic(customLogic);
    }

    public void setFormContainer(FormContainer formContainer) {
        this.formContainer = formContainer;
        formView.setFormContainer(formContainer);
    }

    public FormContainer getFormContainer() {
        return formContainer;
    }

    /**
     * Adds the rows' (and the custom logic's) loading work to list; the caller runs it and fills
     * the values when it is done.
     */
    public void collectUpdateSources(List<ObservableSource<Object>> list) {
        formView.initBaseData(list);
    }

    /**
     * Each row takes its own fields from values; null does nothing.
     */
    public void fillValues(JSONObject values) {
        formView.readFrom(values);
    }

    /**
     * Required rows, configured rules and the custom check; false (with a toast) stops a submit.
     */
    public boolean checkData() {
        return formView.validate();
    }

    /**
     * Rows write their values into data and their attachments into files.
     */
    public void collectSubmitData(JSONObject data, List<File> files) {
        formView.initSubmitData(data, files);
    }

    /**
     * Empties the rows for another entry.
     */
    public void clearForm() {
        formView.clearRows();
    }

    /**
     * Lets the rows show their starting state again and scrolls back to the top.
     */
    public void refreshForm() {
        formView.refresh();
        scrollTo(0, 0);
    }

    public void onEvent(FormAssociatedEvent event) {
        formView.onEvent(event);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        formView.dispatchActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        resumed = true;
        formView.dispatchResume();
    }

    public void onPause() {
        resumed = false;
        formView.dispatchPause();
    }

    public void onDestroy() {
        formView.dispatchDestroy();
    }

    /**
     * The screen is closing: the keyboard goes away with it.
     */
    public void onFinish() {
        CommonTools.hideSoftInput(getContext());
    }
}
