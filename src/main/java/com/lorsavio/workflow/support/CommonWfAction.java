/*
 * Opens ApproveDetailActivity through startWithKey for a clicked task, passing its bizKey,
 * businessId, guid and root process instance id; WfActionDispatcher uses this when no class is
 * registered for the bizKey.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.activity.ApproveDetailActivity;
import com.lorsavio.workflow.domain.TaskInfo;

public class CommonWfAction implements WfAction {
    @Override
    public void onItemClick(BaseActivity baseActivity, int pos, TaskInfo info, int position) {
        String bizKey = info.getBizKey();
        String bizParam = info.getBusinessId();
        String taskId = info.getGuid();
        String processInstance = info.getRootProcessInstanceId();

        // pos 1 passes 1 as the sixth argument; any other pos passes 0.
        if (pos == 1) {
            ApproveDetailActivity.startWithKey(baseActivity, bizKey, bizParam, taskId, processInstance, 1, 1);
        } else {
            ApproveDetailActivity.startWithKey(baseActivity, bizKey, bizParam, taskId, processInstance, 0, 1);
        }
    }
}
