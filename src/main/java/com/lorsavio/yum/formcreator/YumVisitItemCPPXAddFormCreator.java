package com.lorsavio.yum.formcreator;

import android.text.InputType;

import com.lorsavio.lib.common.visitstep.CommonVisitItemSubmitable;
import com.lorsavio.lib.form.Form;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TextEditRowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品培训_添加: the product-training visit step. One pssing_visit_cppx record with what was taught,
 * how many store staff took part, and optional photos. The step action fills the visit context and
 * the step's description (shown above the form) before the form is built.
 */
public class YumVisitItemCPPXAddFormCreator extends CommonVisitItemSubmitable implements ICreateForm {
    private static final long serialVersionUID = -6069175405557238603L;

    private boolean readOnly;

    public YumVisitItemCPPXAddFormCreator(boolean readOnly) {
        this.readOnly = readOnly;
    }

    private List<SectionInfo> initSections() {
        List<SectionInfo> sectionInfos = new ArrayList<SectionInfo>();
        SectionInfo section = new SectionInfo();
        sectionInfos.add(section);

        RemarkViewRowInfo train_data = new RemarkViewRowInfo();
        train_data.setKey("train_data");
        train_data.setLabel("培训内容");
        train_data.setHint("请填写本次培训的产品及内容");
        train_data.setRequired(true);
        train_data.setEmptyMsg("请填写培训内容");
        train_data.setShowSegment(true);
        section.addRowInfo(train_data);

        // A head count: digits only.
        TextEditRowInfo train_num = new TextEditRowInfo();
        train_num.setKey("train_num");
        train_num.setLabel("培训人数");
        train_num.setHint("请输入参加培训的人数");
        train_num.setInputType(InputType.TYPE_CLASS_NUMBER);
        train_num.setRequired(true);
        train_num.setEmptyMsg("请填写培训人数");
        section.addRowInfo(train_num);

        PhotoTakeRowInfo imgid = new PhotoTakeRowInfo();
        imgid.setKey("imgid");
        imgid.setLabel("拍摄培训照片");
        imgid.setMaxPicCount(5);
        imgid.setShowSegment(true);
        section.addRowInfo(imgid);

        YumVisitStepFormRows.addVisitRows(section, this);
        return sectionInfos;
    }

    @Override
    public Form createForm(String action) {
        Form form = new Form();
        form.setTitle("产品培训");
        form.setCloudCode("pssing_visit_cppx");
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
