/*
 * Opens the 市场反馈 form in the same way as 标准陈列. A YumVisitItemSCFKAddFormCreator gets the store
 * guid, visit guid, step item guid and store name. Its web view shows only when
 * getIs_enable_desc() is 1, with getItem_desc() as the script.
 * PassingBZCLVisitStepAction.gotoCommonFormSubmitActivity then opens it, editable, titled 市场反馈,
 * under requestCode.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.formcreator.YumVisitItemSCFKAddFormCreator;

/**
 * 市场反馈
 */
public class PassingSCFKVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        YumVisitItemSCFKAddFormCreator yumVisitItemSCFKAddFormCreator=new YumVisitItemSCFKAddFormCreator(false);
        yumVisitItemSCFKAddFormCreator.setParams(store.getGuid(), visit_guid,step.getStep_item_guid(),store.getName());
        yumVisitItemSCFKAddFormCreator.setShowWebView(step.getIs_enable_desc()==1);
        yumVisitItemSCFKAddFormCreator.setWebViewScript(step.getItem_desc());
        PassingBZCLVisitStepAction.gotoCommonFormSubmitActivity(activity, yumVisitItemSCFKAddFormCreator, "市场反馈", true,requestCode);
    }
}
