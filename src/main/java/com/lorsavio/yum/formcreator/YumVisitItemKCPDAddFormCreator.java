package com.lorsavio.yum.formcreator;

import android.content.Context;
import android.text.InputType;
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
 * 库存盘点_添加: visit item 7 of the twelve (step "07"). A table of products counted in the store,
 * each with its model and the counted quantity (the product_model / stock_check_quantity pair the
 * stock-count step submits); every table item becomes one bs_visit_group1 record carrying the visit
 * fields. The form has no read-only mode: callers pass no flag for it.
 */
public class YumVisitItemKCPDAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = -2415058397084005258L;

    /**
     * One watcher per column serves all table items. Each is created on first bind and maps an item
     * index to that item's JSON, so typing lands in the right object. Transient: they only live
     * while the table is on screen.
     */
    private transient ListableTextWatcher modelWatcher;
    private transient ListableTextWatcher quantityWatcher;

    public YumVisitItemKCPDAddFormCreator() {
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
        cust_level3.setEmptyMsg("请填写库存信息");
        cust_level3.setSubmitType(1);
        cust_level3.setHeaderResName("yum_recycle_header_shwtcl");
        cust_level3.setItemResName("yum_recycle_item_kcpd_form");
        cust_level3.setShowFooterView(true);
        cust_level3.setFooterContent("添加产品");
        cust_level3.setMaxShowCount(8);
        cust_level3.setEnableDelete(true);
        cust_level3.putMultiSubmitKey("product_model", "product_model");
        cust_level3.putMultiSubmitKey("stock_check_quantity", "stock_check_quantity");
        cust_level3.addRequiredKey("product_model");
        cust_level3.addRequiredKey("stock_check_quantity");
        cust_level3.setCustomTable(new TableRow.ICustomTableUI() {
            private static final long serialVersionUID = 4274625348946332370L;

            @Override
            public void customHeader(Context context, FormRow row, FormView formView, FormTableView tableView, View headerView) {
                TextView tvTitle = (TextView) headerView.findViewById(R.id.item_title);
                TextView tvAction = (TextView) headerView.findViewById(R.id.item_action);
                tvTitle.setText("产品型号");
                tvAction.setText("盘点数量");
            }

            @Override
            public void customFooter(Context context, FormRow row, FormView formView, FormTableView tableView, View footerView) {
                // The default footer adds a blank item.
            }

            @Override
            public void customItemView(Context context, FormRow row, FormView formView, FormTableView tableView, View itemView, JSONObject rowJson, int index) {
                // Views are found by tags equal to the item JSON keys.
                EditText etModel = (EditText) itemView.findViewWithTag("product_model");
                EditText etQuantity = (EditText) itemView.findViewWithTag("stock_check_quantity");
                // Whole pieces only.
                etQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
                refreshWatchers(index, rowJson);
                ListableTextWatcher.initEditText(etModel, modelWatcher, index);
                ListableTextWatcher.initEditText(etQuantity, quantityWatcher, index);
            }
        });
        section.addRowInfo(cust_level3);

        // The hidden rows go into every record.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("07");
        visit_step.setSubmitType(2);
        section.addRowInfo(visit_step);

        // visit_guid and store_guid are filled by the submit screen (setRowValue).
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

    private void refreshWatchers(int index, JSONObject json) {
        if (modelWatcher == null) {
            modelWatcher = new ListableTextWatcher();
            modelWatcher.setKey("product_model");
        }
        modelWatcher.putJson(index, json);
        if (quantityWatcher == null) {
            quantityWatcher = new ListableTextWatcher();
            quantityWatcher.setKey("stock_check_quantity");
        }
        quantityWatcher.putJson(index, json);
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("库存盘点");
        form.setCloudCode("bs_visit_group1");
        // One record per table item.
        form.setType(2);
        form.setSectionInfoList(initSections());
        return form;
    }

    @Override
    public int getVerson() {
        return 1;
    }
}
