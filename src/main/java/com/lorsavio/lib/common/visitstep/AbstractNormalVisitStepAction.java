/*
 * Guards a visit step before running it, then hands off to the subclass's gotoAction. It checks
 * for nulls, then that the visit has started, then step order or completion. Subclasses can turn
 * off the started or completion gates by overriding checkStart or checkExecuted, and they get zero
 * as the default icon and text color.
 */
package com.lorsavio.lib.common.visitstep;

import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;

public abstract class AbstractNormalVisitStepAction implements VisitStepAction{

    @Override
    public void visitAction(VisitStepBaseActivity ac, String visitId, BaseStoreInfo store, VisiSteps visiSteps, int index) {
        if(ac == null){
            return;
        }

        // A missing store or step is reported to the user in a step-configuration-error dialog.
        if(store == null || visiSteps == null){
            AbstractBasicActivity.showMessageDialog(ac, "提示", "拜访步骤配置错误！",false);
            return;
        }

        int visitState = ac.getVisitState();
        // When the activity's state is 0 or 2, or there is no visit id, a start-the-visit prompt
        // is shown and the step does not run.
        if(checkStart()&&( visitState == 0 ||
                visitState == 2 || TextUtils.isEmpty(visitId))){

            AbstractBasicActivity.showMessageDialog(ac, "提示", "请开始拜访检查！",false);
            return;
        }

        if(checkExecuted()) {
            // With must_ordered stored as 1, only the activity's order check applies and the
            // already-completed check is skipped. Any other value, including the default 0, uses
            // the completion check for this store's guid.
            boolean mustOrdered = DbEditor.INSTANCE.getInt("must_ordered",0)==1;
            if(mustOrdered){
                // 给予顺序提示判断，
                if(!ac.isStepOrderValid(index,visiSteps)){
                    return;
                }
            }else{
                // 已完成，则不再执行
                if(visiSteps.isVisitStepExecuted(store.getGuid())){
                    AbstractBasicActivity.showMessageDialog(ac, "提示", "该动作已完成！",false);
                    return;
                }
            }
        }
        gotoAction(ac,visitId,store,visiSteps,index);

    }

    protected boolean checkStart(){
       return true;
    }

    protected boolean checkExecuted(){
        return true;
    }

    public abstract void gotoAction(VisitStepBaseActivity ac, String visitId, BaseStoreInfo store, VisiSteps visiSteps, int index);


    @Override
    public int getIconResId(VisiSteps step, boolean executed) {
        return 0;
    }

    public int getTextColor(VisiSteps step, boolean executed) {
        return 0;
    }
}
