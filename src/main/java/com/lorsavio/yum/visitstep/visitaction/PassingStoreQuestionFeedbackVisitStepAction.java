/*
 * Opens the store question feedback screen through PassingStoreQuestionFeedbackActivity.start,
 * passing the step title and the store's guid, code and name. checkStart and checkExecuted
 * override the base checks with the fixed values true and false.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.PassingStoreQuestionFeedbackActivity;

/**
 * 门店问题反馈
 */
public class PassingStoreQuestionFeedbackVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        PassingStoreQuestionFeedbackActivity.start(activity,step.getTitle(), store.getGuid(), store.getCode(),store.getName());
    }

    @Override
    protected boolean checkStart() {
        return true;
    }

    @Override
    protected boolean checkExecuted() {
        return false;
    }
}
