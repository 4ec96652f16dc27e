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
 * 价格执行_添加: the price-execution visit step. One pssing_visit_jgzx record saying whether the store
 * sells at the set prices, with price-tag photos and a note. The step action fills the visit
 * context and the step's description (shown above the form) before the form is built.
 */
public class YumVisitItemJGZXAddFormCreator extends CommonVisitItemSubmitable implements ICreateForm {
    private static final long serialVersionUID = 6210142939023236479L;

    private boolean readOnly;

    public YumVisitItemJGZXAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        CheckViewRowInfo is_check = new CheckViewRowInfo();
        is_check.setKey("is_check");
        is_check.setLabel("价格是否按要求执行");
        section.addRowInfo(is_check);

        // The price tags are the evidence, so at least one photo is needed.
        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄价签照片");
        imgid.setRequired(true);
        imgid.setEmptyMsg("请拍摄价签照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        RemarkViewRowInfo remark = new RemarkViewRowInfo();
        remark.setKey("remark");
        remark.setHint("请填写价格执行情况说明");
        remark.setShowSegment(true);
        section.addRowInfo(remark);

        YumVisitStepFormRows.addVisitRows(section, this);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("价格执行");
        form.setCloudCode("pssing_visit_jgzx");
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
