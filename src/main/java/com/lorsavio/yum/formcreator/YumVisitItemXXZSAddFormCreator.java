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
 * 形象展示_添加: the store-image visit step. One pssing_visit_xxzs record with photos of the store's
 * image (signboard, counter, backboard), whether it is intact, and a remark. The step action fills
 * the visit context and the step's description (shown above the form) before the form is built.
 */
public class YumVisitItemXXZSAddFormCreator extends CommonVisitItemSubmitable implements ICreateForm {
    private static final long serialVersionUID = 350449522130760838L;

    private boolean readOnly;

    public YumVisitItemXXZSAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        // The photos are the point of this step, so at least one is needed.
        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄门店形象照片");
        imgid.setRequired(true);
        imgid.setEmptyMsg("请拍摄门店形象照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        CheckViewRowInfo is_check = new CheckViewRowInfo();
        is_check.setKey("is_check");
        is_check.setLabel("门店形象是否完好");
        section.addRowInfo(is_check);

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setHint("形象有损坏时请说明");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        YumVisitStepFormRows.addVisitRows(section, this);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("形象展示");
        form.setCloudCode("pssing_visit_xxzs");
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
