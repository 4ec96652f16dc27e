/*
 * Opens a task in NaviWebViewActivity through startWfForm, passing its guid as taskId, its
 * businessId and its root process instance id; the final flag is true only when pos is 3.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.domain.TaskInfo;

public class WebViewFormWfAction implements WfAction{

    @Override
    public void onItemClick(BaseActivity baseActivity, int pos, TaskInfo info, int position) {
        String bizParam = info.getBusinessId();
        String taskId = info.getGuid();
        String processInstance = info.getRootProcessInstanceId();
        NaviWebViewActivity.startWfForm(baseActivity, taskId, bizParam, processInstance,pos == 3);
    }
}
