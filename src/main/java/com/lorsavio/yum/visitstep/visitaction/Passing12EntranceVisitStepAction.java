/*
 * Opens the entrance screen of the 12-item visit flow and supplies its icon. gotoAction starts the
 * activity registered for the yum_visit12_entrance action, with the visit guid in EXTRA_DATA and
 * the store guid in EXTRA_STOREID, and expects a result under requestCode. getIconResId returns
 * the gray drawable when isGray is set and the normal one otherwise.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.R;

/**
 * 12项动作 - 入口
 */
public class Passing12EntranceVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        Intent intent=new Intent("yum_visit12_entrance");
        intent.putExtra("EXTRA_DATA",visit_guid);
        intent.putExtra("EXTRA_STOREID",store.getGuid());
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public int getIconResId(VisiSteps step, boolean isGray) {
        if(isGray){
            return R.drawable.visititem_entericon_12gh_gray;
        }
        return R.drawable.visititem_entericon_12gh;
    }
}
