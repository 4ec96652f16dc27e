/*
 * Routes a task click to the screen for its form: the form code is read from the task's bizParam,
 * and the business id is passed on as guid. A form code registered in pathMap hands the click to
 * that WfAction class. Otherwise FragmentRegistry is asked first for an ICreateForm, then for an
 * asset path, and ApproveDetailActivity opens with whichever is found, or with the bare form code.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.form.util.ICreateForm;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.activity.ApproveDetailActivity;
import com.lorsavio.workflow.domain.TaskInfo;
import com.lorsavio.workflow.fragment.FragmentRegistry;

import java.util.HashMap;

public class FormWfAction implements WfAction{
    /**
     * Maps a form code to the fully qualified name of a WfAction class; it is filled once in the
     * static block.
     */
    private static HashMap<String,String> pathMap  = new HashMap<>();

    static {
        pathMap.put("11d795244c37473cb679df5e5b66a914","com.lorsavio.legwork.project.tpm2.wfaction.TpmActivityExecVerifyWfAction");
    }

    @Override
    public void onItemClick(BaseActivity baseActivity, int pos, TaskInfo info, int position) {
        String guid = info.getBusinessId();
        String taskId = info.getGuid();
        String processInstance = info.getRootProcessInstanceId();
        String formCode = info.getBizParam();
        // pos 1 gives 1; every other pos gives 0.
        int activityType = pos == 1 ? 1 : 0;

        //pathMap中注册了处理类时交由该类处理，否则按formCode打开审批详情
        String activityandClass = pathMap.get(formCode);
        if (activityandClass == null) {
            //界面由formcode来进行具体的实现
            ICreateForm creator = FragmentRegistry.createForm(formCode);
            if (creator != null) {
                ApproveDetailActivity.startWithCreator(baseActivity, formCode, guid, taskId, processInstance, activityType, 1, creator);
                return;
            }

            String formJsonInAssetPath = FragmentRegistry.getFormName(formCode);
            if (formJsonInAssetPath == null) {
                ApproveDetailActivity.startWithFormCode(baseActivity, formCode, guid, taskId, processInstance, activityType, 1);
            } else {
                ApproveDetailActivity.startWithAssetPath(baseActivity, formCode, guid, taskId, processInstance, activityType, 1, formJsonInAssetPath);
            }

        }else {
            try {
                // A new instance is made by reflection on each click, so the class needs a public
                // no-argument constructor; it receives the original pos, not activityType.
                WfAction wfAction = (WfAction)Class.forName(activityandClass).newInstance();
                wfAction.onItemClick(baseActivity,pos,info,position);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
