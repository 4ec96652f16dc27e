/*
 * Builds a vertical form from a FormInfo's row definitions and coordinates the rows it creates.
 * load or loadWithReadOnly must run first: buildRows turns each definition into a FormRow through
 * FormRowFactory, indexes it by key in rowMap, adds its view with dividers between rows, and
 * records the rows that follow the host lifecycle. After that the host drives the rows through
 * this view: values come in through readFrom and initBaseData, go out through initSubmitData, and
 * are checked by validate, while lifecycle calls and activity results are forwarded to the rows. A
 * nested form keeps its parentForm, which answers findRow misses, supplies the scroll view and
 * rules, and starts activities for it.
 */
package com.lorsavio.form.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.bean.FormInfo;
import com.lorsavio.form.row.FormGroupCloneRow;
import com.lorsavio.form.row.FormGroupRow;
import com.lorsavio.form.util.FormContainer;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.FormRowFactory;
import com.lorsavio.form.util.IFormCustomLogic;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.util.ValidationRules;

import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loops run over rowMap, a HashMap, so the order in which rows are visited by validate, refresh
 * and the other loops is unspecified and can differ from the display order.
 */
public class FormModuleView extends LinearLayout {

    private Context context;
    private FormInfo formInfo;
    /**
     * Set from the inCard argument of load; selects the small divider layout and height instead of
     * the large one.
     */
    private boolean smallDivider;
    private JSONObject baseValue;

    /**
     * Enclosing form when this one is nested, null for the root; findRow, getScrollView,
     * startRowActivity and the rule lookup in validate defer to it.
     */
    private FormModuleView parentForm;
    private NestedScrollView scrollView;

    /**
     * Rows by key; a later definition with the same key replaces the earlier map entry, though
     * both views are still added to the layout.
     */
    private Map<String, FormRow> rowMap = new HashMap<>();
    /**
     * Rows whose isLinkLifecycle was true when built; only these receive the dispatch lifecycle
     * calls, in build order.
     */
    private List<FormRow> lifecycleRows = new ArrayList<>();

    public FormModuleView(Context context) {
        super(context);
        init(context);
    }

    public FormModuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        setOrientation(VERTICAL);
    }

    /**
     * Read-only is set at three points: on the parsed info before the factory sees it, on the info
     * the created row holds, and on the row itself after createView has made its view. Definitions
     * the factory turns into null are skipped with no view and no divider.
     */
    private void buildRows(List<JSONObject> dataDefines, boolean isReadOnly){
        // Removes views from an earlier build; a null definition list leaves the form empty.
        removeAllViews();
        if(dataDefines == null){
            return;
        }

        FormBaseRowInfo rowInfo;
        FormRow row;
        View view;
        LayoutParams itemParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int smallDividerHeight = getResources().getDimensionPixelSize(R.dimen.form_divider_height_small);
        int largeDividerHeight = getResources().getDimensionPixelSize(R.dimen.form_divider_height_large);
        LayoutParams dividerSmallParams = new LayoutParams(LayoutParams.MATCH_PARENT, smallDividerHeight);
        LayoutParams dividerLargeParams = new LayoutParams(LayoutParams.MATCH_PARENT, largeDividerHeight);
        int size = dataDefines.size();
        for(int i=0;i<size;i++){
            JSONObject dataDefine = dataDefines.get(i);
            rowInfo = FormRowFactory.parseRowInfo(dataDefine);
            if(isReadOnly){
                rowInfo.setReadonly(true);
            }
            row = FormRowFactory.createRow(this, rowInfo);
            if(row == null){
                continue;
            }
            if(isReadOnly){
                row.getRowInfo().setReadonly(true);
            }
            rowMap.put(row.getKey(), row);
            if(row.isLinkLifecycle()){
                lifecycleRows.add(row);
            }

            view = row.createView(context);
            if(isReadOnly){
                row.setReadOnly(true);
            }
            if(view != null){
                // A divider goes above each row except for definition index 0 and for Group and
                // GroupClone rows. The test uses i, the definition index, so if definition 0
                // yields no view, the row from definition 1 still gets a divider above it.
                if(i != 0 && !"Group".equals(rowInfo.getType()) && !"GroupClone".equals(rowInfo.getType())){
                    if(smallDivider){
                        addView(LayoutInflater.from(context).inflate(R.layout.form_divider_small_layout, null), dividerSmallParams);
                    }else{
                        addView(LayoutInflater.from(context).inflate(R.layout.form_divider_large_layout, null), dividerLargeParams);
                    }
				}
                addView(view, itemParams);
            }
        }
    }

    /**
     * Asks each row to clear its value; the views and rowMap are kept.
     */
    public void clearRows(){
        for(FormRow row : rowMap.values()){
            row.clear();
        }
    }

    /**
     * Searches this form first, then each parent in turn; returns null when no form in the chain
     * has the key.
     */
    public FormRow findRow(String key){
        FormRow row = rowMap.get(key);
        if (row == null && parentForm != null) {
            row = parentForm.findRow(key);
        }
        return row;
    }

    /**
     * The one row waiting for an activity result; a second startRowActivity before the result
     * arrives replaces it. Only the root form sets it.
     */
    private FormRow pendingRow;

    /**
     * row调用本方法启动activity，调用本方法时候保存此row的引用，<br>
     * 结果通过dispatchActivityResult回调给该row。存在父表单时交由父表单处理。
     * @param row
     * @param intent
     * @param requestCode 为空时使用1
     */
    public void startRowActivity(FormRow row, Intent intent, Integer requestCode) {
        if (parentForm != null) {
            parentForm.startRowActivity(row, intent, requestCode);
        } else {
            // With a non-Activity context nothing is started and pendingRow is left unchanged.
            if (context instanceof Activity) {
                pendingRow = row;
                if (requestCode == null) {
                    requestCode = 1;
                }
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Unlike validate, this also counts read-only rows and does not ask group rows to check their
     * children.
     */
    public boolean hasEmptyRequired() {
        for (FormRow row : rowMap.values()) {
            FormBaseRowInfo rowInfo = row.getRowInfo();
            if (rowInfo.isRequired() && row.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller's list must be mutable, since rows may add their sources to it; the custom
     * logic's source, when non-null, is appended after every row's.
     */
    public void initBaseData(@NonNull List<ObservableSource<Object>> observableList) {
        for (FormRow row : rowMap.values()) {
            if (row == null) {
                continue;
            }
            row.initBaseData(observableList);
        }

        if (customLogic != null) {
            ObservableSource<Object> observable = customLogic.initBaseData(this);
            if (observable != null) {
                observableList.add(observable);
            }
        }
    }

    /**
     * Group rows receive both arguments as given, even when null, and handle their own children;
     * other rows write values only when submitJson is non-null and add files only when files is
     * non-null.
     */
    public void initSubmitData(JSONObject submitJson, List<File> files) {
        for (FormRow row : rowMap.values()) {
            if (row == null) {
                continue;
            }
            if (row instanceof FormGroupRow) {
                ((FormGroupRow) row).initSubmitData(submitJson, files);
            } else if (row instanceof FormGroupCloneRow) {
                ((FormGroupCloneRow) row).initSubmitData(submitJson, files);
            } else {
                if (submitJson != null) {
                    row.initSubmitData(submitJson);
                }
                if (files != null) {
                    row.initSubmitFiles(files, null);
                }
            }
        }
    }

    public JSONObject getBaseValue() {
        return baseValue;
    }

    public FormInfo getFormInfo() {
        return formInfo;
    }

    /**
     * Always resolves to the root form's scroll view, so nested forms scroll the outermost
     * container.
     */
    public NestedScrollView getScrollView() {
        if (parentForm != null) {
            return parentForm.getScrollView();
        } else {
            return scrollView;
        }
    }

    /**
     * Forwards to the stored row without checking requestCode, then clears it so a later result is
     * not delivered twice. Only the root stores pendingRow, so the host must call this on the root
     * form.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if(pendingRow != null) {
            pendingRow.onActivityResult(requestCode, resultCode, data);
            pendingRow = null;
        }
    }
    public void dispatchCreate(Bundle savedInstanceState) {
        for (FormRow row : lifecycleRows) {
            if(row != null) {
                row.onCreate(savedInstanceState);
            }
        }
    }
    public void dispatchDestroy() {
        for (FormRow row : lifecycleRows) {
            if(row != null) {
                row.onDestroy();
            }
        }
    }
    public void dispatchPause() {
        for (FormRow row : lifecycleRows) {
            if(row != null) {
                row.onPause();
            }
        }
    }
    public void dispatchResume() {
        for (FormRow row : lifecycleRows) {
            if(row != null) {
                row.onResume();
            }
        }
    }
    public void dispatchSaveState(Bundle outState) {
        for (FormRow row : lifecycleRows) {
            if(row != null) {
                row.onSaveInstanceState(outState);
            }
        }
    }

    public void notifyValueChanged(String key) {
        if (customLogic != null) {
            customLogic.onValueChanged(this, key);
        }
    }

    public void onEvent(FormAssociatedEvent formEvent) {
        if (formEvent == null) {
            return;
        }
        for (FormRow row : rowMap.values()) {
            if (row == null) {
                continue;
            }
            row.onEvent(formEvent);
        }
    }

    public void readFrom(JSONObject formValue) {
        if (formValue == null) {
            return;
        }
        for (FormRow row : rowMap.values()) {
            if (row == null) {
                continue;
            }
            row.readFrom(formValue);
        }
    }

    public void refresh() {
        for (FormRow row : rowMap.values()) {
            row.refresh();
        }
    }

    /**
     * Same as loadWithReadOnly with isReadOnly false; formInfo must be non-null because getRows is
     * called on it.
     */
    public void load(FormInfo formInfo, boolean inCard, FormModuleView parentForm){
        this.formInfo = formInfo;
        this.smallDivider = inCard;
        this.parentForm = parentForm;
        List<JSONObject> dataDefines = formInfo.getRows();
        buildRows(dataDefines, false);
	}

    public void loadWithReadOnly(FormInfo formInfo, boolean inCard, FormModuleView parentForm, boolean isReadOnly){
        this.formInfo = formInfo;
        this.smallDivider = inCard;
        this.parentForm = parentForm;
        List<JSONObject> dataDefines = formInfo.getRows();
        buildRows(dataDefines, isReadOnly);
    }

    public void setBaseValue(JSONObject baseValue) {
        this.baseValue = baseValue;
    }

    private IFormCustomLogic customLogic;
    public void setCustomLogic(IFormCustomLogic customLogic) {
        this.customLogic = customLogic;
    }

    /**
     * Updates both the info flag, which validate reads, and the row's view state.
     */
    public void setReadOnly(boolean isReadOnly) {
        for (FormRow row : rowMap.values()) {
            row.getRowInfo().setReadonly(isReadOnly);
            row.setReadOnly(isReadOnly);
        }
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setFormContainer(FormContainer formContainer) {}

    /**
     * Runs three stages and stops at the first failure: the required check on every row, then the
     * declared rules, then the custom logic, which decides the result only when both earlier
     * stages pass.
     */
    public boolean validate() {
        for (FormRow row : rowMap.values()) {
            if (row instanceof FormGroupRow) {
                if (!((FormGroupRow) row).validate()) {
                    return false;
                }
            } else if (row instanceof FormGroupCloneRow) {
                if (!((FormGroupCloneRow) row).validate()) {
                    return false;
                }
            } else {
                FormBaseRowInfo rowInfo = row.getRowInfo();
                // Read-only rows are exempt here, unlike in hasEmptyRequired. Without custom alert
                // text the toast shows the row label followed by a fixed suffix; rows whose
                // useEmptyAlert is false fail without any toast.
                if (rowInfo.isRequired() && !rowInfo.isReadonly() && row.isEmpty()) {
                    if (row.useEmptyAlert()) {
                        String message = row.getEmptyAlert();
                        if (TextUtils.isEmpty(message)) {
                            message = rowInfo.getLabel() + "不能为空！";
                        }
                        CommonTools.showErrorToast(context, message);
                    }
                    return false;
                }
            }
        }

        // A nested form takes its rules from the parent's FormInfo, but the rule keys are looked
        // up only in this form's rowMap, so rules for rows that live elsewhere are skipped.
        FormInfo formInfo = null;
        if (parentForm == null) {
            formInfo = this.formInfo;
        } else {
            formInfo = parentForm.getFormInfo();
        }
        // With no FormInfo at all validation succeeds here, and the custom logic is not consulted.
        if (formInfo == null) {
            return true;
        }
        JSONObject rules = formInfo.getRules();
        if (rules != null) {
            for (String key : rules.keySet()) {
                FormRow row = rowMap.get(key);
                if (row == null) {
                    continue;
                }
                // Each rule object carries a function name fn, two parameters p1 and p2, and a
                // message; names ValidationRules does not return a rule for are skipped rather
                // than treated as failures.
                JSONArray ruleArray = rules.getJSONArray(key);
                for (int i=0; i < ruleArray.size(); i++) {
                    JSONObject rule = ruleArray.getJSONObject(i);
                    String ruleName = rule.getString("fn");
                    String p1 = rule.getString("p1");
                    String p2 = rule.getString("p2");
                    String message = rule.getString("message");
                    RowRule rr = ValidationRules.getRule(ruleName);
                    if (rr != null && !rr.check(row, p1, p2, message, this)) {
                        return false;
                    }
                }
            }
        }

        if (customLogic != null) {
            return customLogic.onValidate(this);
        }
        return true;
    }

}
