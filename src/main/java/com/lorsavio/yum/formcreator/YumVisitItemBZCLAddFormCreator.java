package com.lorsavio.yum.formcreator;

import com.lorsavio.lib.common.visitstep.CommonVisitItemSubmitable;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准陈列_添加: the standard-display visit step. One pssing_visit_bzcl record saying whether the
 * display meets the standard, with display photos and a remark. The step action fills the visit
 * context and the step's description (shown above the form) before the form is built.
 */
public class YumVisitItemBZCLAddFormCreator extends CommonVisitItemSubmitable implements ICreateForm {
    private static final long serialVersionUID = -2942583225358928921L;

    private boolean readOnly;

    public YumVisitItemBZCLAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        CheckViewRowInfo is_standard = new CheckViewRowInfo();
        is_standard.setKey("is_standard");
        is_standard.setLabel("陈列是否符合标准");
        section.addRowInfo(is_standard);

        // The display photos are what the standard is checked against, so at least one is needed.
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
        remark.setHint("不符合标准时请说明原因");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        YumVisitStepFormRows.addVisitRows(section, this);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("标准陈列");
        form.setCloudCode("pssing_visit_bzcl");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        form.setReadOnly(readOnly);
        form.setShowWebView(isShowWebView());
        form.setWebViewScript(getWebViewScript());
        form.setSubmitByStep(true);
        return form;
    }

    @Override
    public int getVerson() {
        return 1;
    }
}
