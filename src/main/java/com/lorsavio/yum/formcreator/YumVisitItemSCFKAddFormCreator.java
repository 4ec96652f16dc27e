/*
 * Builds the market-feedback step form: a required feedback text, up to five optional photos, and
 * the hidden visit rows, submitted as one pssing_visit_scfk record. Each createForm call builds
 * fresh sections, and the web-view flag, script and visit values all come from the inherited visit
 * state, so that state must be set before createForm runs.
 */
package com.lorsavio.yum.formcreator;

import com.lorsavio.lib.common.visitstep.CommonVisitItemSubmitable;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 市场反馈_添加: the market-feedback visit step. One pssing_visit_scfk record with the feedback text
 * and optional photos. The step action fills the visit context and the step's description (shown
 * above the form) before the form is built.
 */
public class YumVisitItemSCFKAddFormCreator extends CommonVisitItemSubmitable implements ICreateForm {
    private static final long serialVersionUID = -3339418023584142426L;

    private boolean readOnly;

    public YumVisitItemSCFKAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        RemarkViewRowInfo feedback = new RemarkViewRowInfo();
        feedback.setKey("feedback");
        feedback.setLabel("反馈内容");
        feedback.setHint("请填写竞品动态、市场变化等反馈信息");
        feedback.setRequired(true);
        feedback.setEmptyMsg("请填写反馈内容");
        feedback.setShowSegment(true);
        section.addRowInfo(feedback);

        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄照片");
        // Not required, so zero to five photos pass.
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        // The visit, store and step-item values are read from this object now, when the form is
        // built, not at submit time.
        YumVisitStepFormRows.addVisitRows(section, this);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("市场反馈");
        form.setCloudCode("pssing_visit_scfk");
        // A single record, inserted as it is.
        form.setType(0);
        form.setSectionInfoList(initSections());
        // Here readOnly only sets the flag; no query key or guid key is set, so nothing saved is
        // loaded.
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
