/*
 * Sends the user to the store address editor for the 纠正门店地址 step through
 * YumStoreVisitActivity.openStoreAddrEdit, passing only the activity and the store. checkStart and
 * checkExecuted override the base checks with the fixed values true and false, whatever the visit
 * state.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.YumStoreVisitActivity;

/**
 * 纠正门店地址
 */
public class PassingModifyStoreAddrVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        YumStoreVisitActivity.openStoreAddrEdit(activity, store);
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
