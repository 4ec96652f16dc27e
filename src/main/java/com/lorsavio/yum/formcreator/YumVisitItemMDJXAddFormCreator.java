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
 * 卖点教学_添加: visit item 6 of the twelve (step "06"). One record in bs_visit_group1: whether the
 * selling points were taught (is_check) and what was taught (train_data), the two fields the
 * training-progress list (培训进度表) shows. When readOnly, the saved record of the visit is loaded
 * instead.
 */
public class YumVisitItemMDJXAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = -7986096413221354824L;

    private boolean readOnly;

    public YumVisitItemMDJXAddFormCreator(boolean readOnly) {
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
        is_check.setLabel("是否完成卖点教学");
        section.addRowInfo(is_check);

        RemarkViewRowInfo train_data = new RemarkViewRowInfo();
        train_data.setKey("train_data");
        train_data.setLabel("培训内容");
        train_data.setHint("请填写本次讲解的产品卖点");
        train_data.setRequired(true);
        train_data.setEmptyMsg("请填写培训内容");
        train_data.setShowSegment(true);
        section.addRowInfo(train_data);

        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄培训照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        // "06" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("06");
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
        form.setTitle("卖点教学");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "06");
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
