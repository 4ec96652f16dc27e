/*
 * Opens the 形象展示 form in the same way as 标准陈列. A YumVisitItemXXZSAddFormCreator gets the store
 * guid, visit guid, step item guid and store name. Its web view shows only when
 * getIs_enable_desc() is 1, using getItem_desc() as the script.
 * PassingBZCLVisitStepAction.gotoCommonFormSubmitActivity then opens it, editable, under
 * requestCode.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.formcreator.YumVisitItemXXZSAddFormCreator;

/**
 * 形象展示
 */
public class PassingXXZSVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store,
                           VisiSteps step,int requestCode) {
        YumVisitItemXXZSAddFormCreator creator = new YumVisitItemXXZSAddFormCreator(false);
        creator.setParams(store.getGuid(), visit_guid,step.getStep_item_guid(), store.getName());
        creator.setShowWebView(step.getIs_enable_desc() == 1);
        creator.setWebViewScript(step.getItem_desc());
        PassingBZCLVisitStepAction.gotoCommonFormSubmitActivity(activity, creator, "形象展示",true,requestCode);
    }

}
