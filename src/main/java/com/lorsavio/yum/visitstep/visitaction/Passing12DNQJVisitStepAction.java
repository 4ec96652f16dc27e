/*
 * Opens the 店内请假 form of the 12-item visit flow. gotoAction sets only the store guid on a
 * YumVisitItemDNQJAddFormCreator. It then hands the creator to FormLauncher, which opens
 * YumCommonFormSubmitActivity titled 店内请假 under the caller's requestCode. Unlike the sibling form
 * steps, no visit guid or step item guid is set on the creator, and the icon is not overridden.
 */
package com.lorsavio.yum.visitstep.visitaction;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.yum.activity.YumCommonFormSubmitActivity;
import com.lorsavio.yum.formcreator.YumVisitItemDNQJAddFormCreator;

/**
 * 12项动作 - 店内请假
 */
public class Passing12DNQJVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        YumVisitItemDNQJAddFormCreator yumVisitItemDNQJAddFormCreator=new YumVisitItemDNQJAddFormCreator(false, false);
        yumVisitItemDNQJAddFormCreator.setStoreGuid(store.getGuid());
        FormLauncher.openFormOfClass(activity, YumCommonFormSubmitActivity.class, yumVisitItemDNQJAddFormCreator, "店内请假",requestCode);
    }
}
