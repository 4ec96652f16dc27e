/*
 * Opens the 广告测量 step of the 12-item visit flow and supplies its icon. gotoAction uses the shared
 * yum_visit12_submit action, and param 8 with EXTRA_CODE 广告测量 tell this step apart from the others
 * on that action. The visit and store guids go along, and the result comes back under the caller's
 * requestCode. getIconResId switches between the gray and normal drawables.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.R;

/**
 * 12项动作 - 广告测量
 */
public class Passing12GGCLVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        Intent intent=new Intent("yum_visit12_submit");
        intent.putExtra("EXTRA_DATA",visit_guid);
        // Each step on this action passes a different fixed value here: 2, 5, 8 or 13 among these
        // files.
        intent.putExtra("param",8);
        intent.putExtra("EXTRA_CODE","广告测量");
        intent.putExtra("EXTRA_STOREID",store.getGuid());
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public int getIconResId(VisiSteps step, boolean isGray) {
        if (isGray){
            return R.drawable.visititem_entericon_ggcl_gray;
        }else {
            return R.drawable.visititem_entericon_ggcl;
        }
    }
}
