/*
 * Opens a task in NaviWebViewActivity, using bizParam as the form code and businessId as guid. pos
 * 1 calls startApprove and any other pos calls startShowWf, both with null as the last argument.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.domain.TaskInfo;

public class WebViewWfAction implements WfAction {
    @Override
    public void onItemClick(BaseActivity baseActivity, int pos, TaskInfo info, int position) {
        String guid = info.getBusinessId();
        String taskId = info.getGuid();
        String processInstance = info.getRootProcessInstanceId();

        String formCode = info.getBizParam();  //webView的formCode使用bizParam

        if (pos == 1) {
            NaviWebViewActivity.startApprove(baseActivity,formCode, guid, taskId, processInstance,null);
        } else {
            NaviWebViewActivity.startShowWf(baseActivity,formCode, guid, taskId, processInstance,null);
        }
    }
}
