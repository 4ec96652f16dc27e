package com.lorsavio.yum.formcreator;

import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 收集问题_添加: visit item 10 of the twelve (step "10"). One record in bs_visit_group1 with the
 * store's problem (question_desc) and whether it is solved (is_solve), the fields the customer-issue
 * list (客户问题收集) shows, plus optional photos. When readOnly, the saved record of the visit is
 * loaded instead.
 */
public class YumVisitItemSJWTAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = 8966771512954509762L;

    private boolean readOnly;

    public YumVisitItemSJWTAddFormCreator(boolean readOnly) {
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

        RemarkViewRowInfo question_desc = new RemarkViewRowInfo();
        question_desc.setKey("question_desc");
        question_desc.setLabel("问题描述");
        question_desc.setHint("请填写门店反映的问题");
        question_desc.setRequired(true);
        question_desc.setEmptyMsg("请填写问题描述");
        question_desc.setShowSegment(true);
        section.addRowInfo(question_desc);

        CheckViewRowInfo is_solve = new CheckViewRowInfo();
        is_solve.setKey("is_solve");
        is_solve.setLabel("问题是否已解决");
        section.addRowInfo(is_solve);

        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄问题照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        // "10" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("10");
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
        form.setTitle("收集问题");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "10");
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
