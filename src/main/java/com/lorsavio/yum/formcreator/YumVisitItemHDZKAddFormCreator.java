package com.lorsavio.yum.formcreator;

import android.text.InputType;

import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextEditRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 核对账款_添加: visit item 4 of the twelve (step "04"). One record in bs_visit_group1 with the
 * receivable and received amounts checked with the store, whether they agree, and a note on any
 * difference. When readOnly, the saved record of the visit is loaded instead.
 */
public class YumVisitItemHDZKAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = -7302332959022385016L;

    private boolean readOnly;

    public YumVisitItemHDZKAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);
        // Display-only header, not submitted.
        AbstractRowInfo txt_title = new TextViewRowInfo();
        txt_title.setKey("label1");
        txt_title.setContentAlignType(1);
        txt_title.setDefaultValue("事项");
        ((TextViewRowInfo) txt_title).setContentBold(true);
        txt_title.setShowDivider(false);
        txt_title.setShowSegment(true);
        txt_title.setCanSubmit(false);
        section.addRowInfo(txt_title);

        // Amounts take fractions, e.g. 1250.50.
        TextEditRowInfo receivable_amount = new TextEditRowInfo();
        receivable_amount.setKey("receivable_amount");
        receivable_amount.setLabel("应收账款");
        receivable_amount.setHint("请输入应收金额");
        receivable_amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        receivable_amount.setRequired(true);
        receivable_amount.setEmptyMsg("请填写应收账款");
        section.addRowInfo(receivable_amount);

        TextEditRowInfo received_amount = new TextEditRowInfo();
        received_amount.setKey("received_amount");
        received_amount.setLabel("实收账款");
        received_amount.setHint("请输入实收金额");
        received_amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        received_amount.setRequired(true);
        received_amount.setEmptyMsg("请填写实收账款");
        section.addRowInfo(received_amount);

        CheckViewRowInfo is_check = new CheckViewRowInfo();
        is_check.setKey("is_check");
        is_check.setLabel("账款是否核对一致");
        section.addRowInfo(is_check);

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setHint("账款不一致时请填写差异说明");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        // "04" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("04");
        section.addRowInfo(visit_step);

        // visit_guid and store_guid are filled by the submit screen (setRowValue). In read-only
        // mode visit_guid is the guid key that loads the record.
        HiddenFormRowInfo visit_guid = new HiddenFormRowInfo();
        visit_guid.setKey("visit_guid");
        section.addRowInfo(visit_guid);

        HiddenFormRowInfo store_guid = new HiddenFormRowInfo();
        store_guid.setKey("store_guid");
        section.addRowInfo(store_guid);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("核对账款");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "04");
            form.setGuidKey("visit_guid");
            form.setQueryUnique(true);
        }
        return form;
    }

    @Override
    public int getVerson() {
        return 1;
    }
}
