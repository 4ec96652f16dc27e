/*
 * Opens the 承诺事宜 step of the 12-item visit flow and supplies its icon. gotoAction sends an
 * implicit intent carrying the visit guid, the fixed param 13, the label and the store guid, and
 * starts it for a result under the caller's requestCode. getIconResId picks the gray drawable when
 * isGray is true and the normal one otherwise.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.R;

/**
 *  12项动作 - 承诺事宜
 */
public class Passing12CNSYVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        // Android resolves the target screen from this action string alone. The 广告测量, 卖点教学 and
        // 整理陈列 steps use the same string and differ only in param and EXTRA_CODE.
        Intent intent=new Intent("yum_visit12_submit");
        intent.putExtra("EXTRA_DATA",visit_guid);
        intent.putExtra("param",13);
        intent.putExtra("EXTRA_CODE","承诺事宜");
        intent.putExtra("EXTRA_STOREID",store.getGuid());
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public int getIconResId(VisiSteps step, boolean isGray) {
        if (isGray){
            return R.drawable.visititem_entericon_cnsy_gray;
        }else {
            return R.drawable.visititem_entericon_cnsy;
        }
    }
}
