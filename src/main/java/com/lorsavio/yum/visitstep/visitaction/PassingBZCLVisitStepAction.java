/*
 * Opens the 标准陈列 form and holds the launcher that the other form-based steps also call. gotoAction
 * fills a YumVisitItemBZCLAddFormCreator with the store guid, visit guid, step item guid and store
 * name, and sets its web view from the step's flag and description. It then passes the creator to
 * gotoCommonFormSubmitActivity. That helper packs the title, creator and editable flag into an
 * intent for YumCommonFormSubmitActivity.
 */
package com.lorsavio.yum.visitstep.visitaction;

import android.content.Intent;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractNormalVisitStepAction;
import com.lorsavio.lib.common.visitstep.VisitStepBaseActivity;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.yum.activity.YumCommonFormSubmitActivity;
import com.lorsavio.yum.formcreator.YumVisitItemBZCLAddFormCreator;

/**
 * 标准陈列
 */
public class PassingBZCLVisitStepAction extends AbstractNormalVisitStepAction {
    @Override
    public void gotoAction(VisitStepBaseActivity activity, String visit_guid, BaseStoreInfo store, VisiSteps step,int requestCode) {
        YumVisitItemBZCLAddFormCreator creator = new YumVisitItemBZCLAddFormCreator(false);
        creator.setParams(store.getGuid(), visit_guid,step.getStep_item_guid(), store.getName());
        // Only the value 1 shows the description web view; 0 or any other value hides it.
        creator.setShowWebView(step.getIs_enable_desc() == 1);
        creator.setWebViewScript(step.getItem_desc());
        gotoCommonFormSubmitActivity(activity, creator, "标准陈列",true,requestCode);
    }

    /**
     * A null requestCode starts the screen with no result expected. Every caller in these files
     * passes its int requestCode, which autoboxes to a non-null value, so they all take the
     * for-result branch.
     */
    static void gotoCommonFormSubmitActivity(VisitStepBaseActivity activity, ICreateForm create_form_class, String title, boolean editable,Integer requestCode){
        Intent intent=new Intent(activity, YumCommonFormSubmitActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_DATA", create_form_class);
        // Every caller here passes true, so the submit label is shown.
        intent.putExtra("EXTRA_HASSUBMITLABEL",editable);
        if (requestCode == null) {
            activity.startActivity(intent);
        }
        else{
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
