/*
 * Handles the 库存盘点 step by showing only the error toast 暂未开放 on the calling activity. No screen is
 * started, so no result ever arrives for requestCode.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;

/**
 * 库存盘点
 */
public class PassingKCPDVisitStepAction extends AbstractNormalVisitStepAction {

    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store,
                           VisiSteps step,int requestCode) {
        activity.showErrorToast("暂未开放");
    }
}
