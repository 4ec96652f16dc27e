package com.lorsavio.yum.formcreator;

import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 信息采集_添加: visit item 1 of the twelve (step "01"). One record in bs_visit_group1 with the
 * store information gathered on the visit (required text) and optional photos. When readOnly, the
 * saved record of the visit is loaded instead.
 */
public class YumVisitItemXXCJAddFormCreator implements ICreateForm, Serializable {
    private static final long serialVersionUID = -8914883696977441328L;

    private boolean readOnly;

    public YumVisitItemXXCJAddFormCreator(boolean readOnly) {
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

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setLabel("采集信息");
        remark.setHint("请填写采集到的门店信息，如客流、竞品、销售情况等");
        remark.setRequired(true);
        remark.setEmptyMsg("请填写采集信息");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        // "01" matches the step query variable in createForm; change both together.
        HiddenFormRowInfo visit_step = new HiddenFormRowInfo();
        visit_step.setKey("visit_step");
        visit_step.setValue("01");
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
        form.setTitle("信息采集");
        form.setCloudCode("bs_visit_group1");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        if (readOnly) {
            form.setQueryKey("7479EE1D8506C192E050840A06397AC3");
            form.addQueryVar("step", "01");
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
