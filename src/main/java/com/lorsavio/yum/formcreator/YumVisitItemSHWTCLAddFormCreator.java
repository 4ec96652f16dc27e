package com.lorsavio.yum.formcreator;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.common.ListableTextWatcher;
import com.lorsavio.lib.component.view.FormTableView;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.row.TableRow;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.yum.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 售后问题处理_添加: visit item 11 of the twelve (step "11"). A table of the store's after-sale
 * problems, each with how it was handled; every table item becomes one bs_visit_group1 record
 * carrying the visit fields. When readOnly, the saved records of the visit are listed instead.
 */
public class YumVisitItemSHWTCLAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = 8006376909220665790L;

    private boolean readOnly;

    /**
     * One watcher per column serves all table items. Each is created on first bind and maps an item
     * index to that item's JSON, so typing lands in the right object. Transient: they only live
     * while the table is on screen.
     */
    private transient ListableTextWatcher questionWatcher;
    private transient ListableTextWatcher handleWatcher;

    public YumVisitItemSHWTCLAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        // Both columns are submitted under their own names and must be filled in an item; the
        // table needs at least one complete item.
        TableRowInfo cust_level3 = new TableRowInfo();
        cust_level3.setKey("cust_level3");
        cust_level3.setCanSubmit(true);
        cust_level3.setRequired(true);
        cust_level3.setEmptyMsg("请添加售后问题");
        cust_level3.setSubmitType(1);
        cust_level3.setHeaderResName("yum_recycle_header_shwtcl");
        cust_level3.setItemResName("yum_recycle_item_shwtcl");
        cust_level3.setShowFooterView(!readOnly);
        cust_level3.setFooterContent("添加问题");
        cust_level3.setMaxShowCount(8);
        cust_level3.setEnableDelete(true);
        cust_level3.putMultiSubmitKey("question_desc", "question_desc");
        cust_level3.putMultiSubmitKey("handle_result", "handle_result");
        cust_level3.addRequiredKey("question_desc");
        cust_level3.addRequiredKey("handle_result");
        cust_level3.setCustomTable(new TableRow.ICustomTableUI() {
            private static final long serialVersionUID = 7183564287427973206L;

            @Override
            public void customHeader(Context context, FormRow row, FormView formView, FormTableView tableView, View headerView) {
                TextView tvTitle = (TextView) headerView.findViewById(R.id.item_title);
                TextView tvAction = (TextView) headerView.findViewById(R.id.item_action);
                tvTitle.setText("问题描述");
                tvAction.setText("处理结果");
            }

            @Override
            public void customFooter(Context context, FormRow row, FormView formView, FormTableView tableView, View footerView) {
                // The default footer adds a blank item.
            }

            @Override
            public void customItemView(Context context, FormRow row, FormView formView, FormTableView tableView, View itemView, JSONObject rowJson, int index) {
                // Views are found by tags equal to the item JSON keys.
                EditText etQuestion = (EditText) itemView.findViewWithTag("question_desc");
                EditText etHandle = (EditText) itemView.findViewWithTag("handle_result");
                if (readOnly) {
                    disableInput(etQuestion);
                    disableInput(etHandle);
                } else {
                    refreshWatchers(index, rowJson);
                    ListableTextWatcher.initEditText(etQuestion, questionWatcher, index);
                    ListableTextWatcher.initEditText(etHandle, handleWatcher, index);
                }
            }
        });
        section.addRowInfo(cust_level3);

        // The hidden rows go into every record. "11" matches the step query variable in
        // createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("11");
        visit_step.setSubmitType(2);
        section.addRowInfo(visit_step);

        // visit_guid and store_guid are filled by the submit screen (setRowValue). In read-only
        // mode visit_guid is the guid key that loads the records.
        HiddenFormRowInfo visit_guid = new HiddenFormRowInfo();
        visit_guid.setKey("visit_guid");
        visit_guid.setSubmitType(2);
        section.addRowInfo(visit_guid);

        HiddenFormRowInfo store_guid = new HiddenFormRowInfo();
        store_guid.setKey("store_guid");
        store_guid.setSubmitType(2);
        section.addRowInfo(store_guid);
        return sectionInfos;
    }

    private static void disableInput(EditText editText) {
        editText.setClickable(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
    }

    private void refreshWatchers(int index, JSONObject json) {
        if (questionWatcher == null) {
            questionWatcher = new ListableTextWatcher();
            questionWatcher.setKey("question_desc");
        }
        questionWatcher.putJson(index, json);
        if (handleWatcher == null) {
            handleWatcher = new ListableTextWatcher();
            handleWatcher.setKey("handle_result");
        }
        handleWatcher.putJson(index, json);
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("售后问题处理");
        form.setCloudCode("bs_visit_group1");
        // One record per table item.
        form.setType(2);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "11");
            form.setGuidKey("visit_guid");
            form.setQueryUnique(false);
        }
        return form;
    }

    @Override
    public int getVerson() {
        return 1;
    }
}
