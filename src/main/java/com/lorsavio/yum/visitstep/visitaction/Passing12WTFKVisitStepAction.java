/*
 * Opens the 问题反馈 feedback screen for the visited store. gotoAction targets
 * YumFeedbackSubmitActivity directly rather than through an action string. Unlike the other
 * 12-item steps, it puts the store guid in EXTRA_DATA instead of the visit guid, and sends the
 * store name as a String under param. It then waits for a result under requestCode.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.YumFeedbackSubmitActivity;

/**
 * 12项动作 - 问题反馈
 */
public class Passing12WTFKVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        Intent intent=new Intent(activity, YumFeedbackSubmitActivity.class);
        intent.putExtra("EXTRA_DATA",store.getGuid());
        intent.putExtra("param",store.getName());
        activity.startActivityForResult(intent,requestCode);
    }
}
