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
 * 整理陈列_添加: visit item 3 of the twelve (step "03"). One record in bs_visit_group1 saying
 * whether the counter display was put in order, with display photos and a remark. When readOnly,
 * the saved record of the visit is loaded instead.
 */
public class YumVisitItemZLCLAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = 6700549122735209915L;

    private boolean readOnly;

    public YumVisitItemZLCLAddFormCreator(boolean readOnly) {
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

        CheckViewRowInfo is_check = new CheckViewRowInfo();
        is_check.setKey("is_check");
        is_check.setLabel("柜台陈列是否已整理到位");
        section.addRowInfo(is_check);

        // The display photos are the evidence of the work, so at least one is needed.
        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄陈列照片");
        imgid.setRequired(true);
        imgid.setEmptyMsg("请拍摄陈列照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setHint("请填写备注信息");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        // "03" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("03");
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
        form.setTitle("整理陈列");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "03");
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
