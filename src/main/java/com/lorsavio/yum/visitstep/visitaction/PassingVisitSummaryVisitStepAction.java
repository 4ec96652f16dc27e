/*
 * Opens the visit summary screen for the 拜访小结 step. gotoAction packs the store guid, visit guid,
 * step item guid and store name into a CommonVisitItemSubmitable and sends it to
 * YumVisitSummarySubmitActivity under requestCode. checkStart and checkExecuted override the base
 * checks with the fixed values true and false.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.CommonVisitItemSubmitable;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.YumVisitSummarySubmitActivity;

/**
 * 拜访小结
 */
public class PassingVisitSummaryVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        // These are the same four values the form creators receive through setParams, here carried
        // in one object under EXTRA_DATA.
        CommonVisitItemSubmitable cvis = new CommonVisitItemSubmitable();
        cvis.setParams(store.getGuid(), visit_guid,step.getStep_item_guid(), store.getName());
        Intent intent = new Intent(activity, YumVisitSummarySubmitActivity.class);
        intent.putExtra("EXTRA_DATA", cvis);
        activity.startActivityForResult(intent,requestCode);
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
