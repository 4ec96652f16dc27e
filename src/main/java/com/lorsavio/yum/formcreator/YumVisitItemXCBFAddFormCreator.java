package com.lorsavio.yum.formcreator;

import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下次拜访_添加: visit item 12 of the twelve (step "12"), the last one. One record in
 * bs_visit_group1 with the date of the next visit (today or later) and what to follow up then.
 * When readOnly, the saved record of the visit is loaded instead.
 */
public class YumVisitItemXCBFAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = 8088293132329898546L;

    private boolean readOnly;

    public YumVisitItemXCBFAddFormCreator(boolean readOnly) {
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

        // A date only, and not in the past.
        DatePickerRowInfo next_visit_date = new DatePickerRowInfo();
        next_visit_date.setKey("next_visit_date");
        next_visit_date.setLabel("下次拜访日期");
        next_visit_date.setHint("请选择下次拜访日期");
        next_visit_date.setRequired(true);
        next_visit_date.setEmptyMsg("请选择下次拜访日期");
        next_visit_date.setSelectPast(false);
        next_visit_date.setType("YEAR_MONTH_DAY");
        section.addRowInfo(next_visit_date);

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setLabel("拜访事项");
        remark.setHint("请填写下次拜访需要跟进的事项");
        remark.setRequired(true);
        remark.setEmptyMsg("请填写下次拜访事项");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        // "12" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("12");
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
        form.setTitle("下次拜访");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "12");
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
