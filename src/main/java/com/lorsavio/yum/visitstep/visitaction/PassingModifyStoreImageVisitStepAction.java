/*
 * Starts store photo capture for the 修改门店形象 step through YumStoreVisitActivity.takeStorePhoto. The
 * audit flag and image directory come from the calling activity when it is a
 * YumStoreVisitActivity; otherwise defaults are used. checkStart and checkExecuted override the
 * base checks with the fixed values true and false.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.yum.activity.YumStoreVisitActivity;

import java.io.File;

/**
 * 修改门店形象
 */
public class PassingModifyStoreImageVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        // These defaults apply when the caller is any other VisitStepBaseActivity. In that case a
        // false audit flag and a null directory are passed to takeStorePhoto unchanged.
        boolean is_underaudit=false;
        File image_dir=null;
        if(activity instanceof YumStoreVisitActivity){
            YumStoreVisitActivity yumStoreVisitActivity=(YumStoreVisitActivity)activity;
            is_underaudit=yumStoreVisitActivity.isImageUnderAudit();
            image_dir=yumStoreVisitActivity.getImageDir();
        }
        YumStoreVisitActivity.takeStorePhoto(activity, is_underaudit, image_dir, true);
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
