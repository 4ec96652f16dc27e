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
 * 串码上报_添加: visit item 8 of the twelve (step "08"). A table of the device serial codes (串码)
 * seen in the store with each one's model; every table item becomes one bs_visit_group1 record
 * carrying the visit fields. When readOnly, the saved records of the visit are listed instead.
 */
public class YumVisitItemCMSBAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = -8149296093990527954L;

    private boolean readOnly;

    /**
     * One watcher per column serves all table items. Each is created on first bind and maps an item
     * index to that item's JSON, so typing lands in the right object. Transient: they only live
     * while the table is on screen.
     */
    private transient ListableTextWatcher imeiWatcher;
    private transient ListableTextWatcher modelWatcher;

    public YumVisitItemCMSBAddFormCreator(boolean readOnly) {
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
        cust_level3.setEmptyMsg("请添加串码信息");
        cust_level3.setSubmitType(1);
        cust_level3.setHeaderResName("yum_recycle_header_shwtcl");
        cust_level3.setItemResName("yum_recycle_item_cmsb");
        cust_level3.setShowFooterView(!readOnly);
        cust_level3.setFooterContent("添加串码");
        cust_level3.setMaxShowCount(8);
        cust_level3.setEnableDelete(true);
        cust_level3.putMultiSubmitKey("imei", "imei");
        cust_level3.putMultiSubmitKey("model", "model");
        cust_level3.addRequiredKey("imei");
        cust_level3.addRequiredKey("model");
        cust_level3.setCustomTable(new TableRow.ICustomTableUI() {
            private static final long serialVersionUID = 7381822134866407197L;

            @Override
            public void customHeader(Context context, FormRow row, FormView formView, FormTableView tableView, View headerView) {
                TextView tvTitle = (TextView) headerView.findViewById(R.id.item_title);
                TextView tvAction = (TextView) headerView.findViewById(R.id.item_action);
                tvTitle.setText("串码");
                tvAction.setText("机型");
            }

            @Override
            public void customFooter(Context context, FormRow row, FormView formView, FormTableView tableView, View footerView) {
                // The default footer adds a blank item.
            }

            @Override
            public void customItemView(Context context, FormRow row, FormView formView, FormTableView tableView, View itemView, JSONObject rowJson, int index) {
                // Views are found by tags equal to the item JSON keys.
                EditText etImei = (EditText) itemView.findViewWithTag("imei");
                EditText etModel = (EditText) itemView.findViewWithTag("model");
                if (readOnly) {
                    disableInput(etImei);
                    disableInput(etModel);
                } else {
                    refreshWatchers(index, rowJson);
                    ListableTextWatcher.initEditText(etImei, imeiWatcher, index);
                    ListableTextWatcher.initEditText(etModel, modelWatcher, index);
                }
            }
        });
        section.addRowInfo(cust_level3);

        // The hidden rows go into every record. "08" matches the step query variable in
        // createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("08");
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
        if (imeiWatcher == null) {
            imeiWatcher = new ListableTextWatcher();
            imeiWatcher.setKey("imei");
        }
        imeiWatcher.putJson(index, json);
        if (modelWatcher == null) {
            modelWatcher = new ListableTextWatcher();
            modelWatcher.setKey("model");
        }
        modelWatcher.putJson(index, json);
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("串码上报");
        form.setCloudCode("bs_visit_group1");
        // One record per table item.
        form.setType(2);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "08");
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
