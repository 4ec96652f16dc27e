/*
 * Callback run when a workflow task item is clicked; WfActionDispatcher picks the implementation.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.domain.TaskInfo;

public interface WfAction {
    void onItemClick(BaseActivity baseActivity, int pos, TaskInfo info, int position);
}
