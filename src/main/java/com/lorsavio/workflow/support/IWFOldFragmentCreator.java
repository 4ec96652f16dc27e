/*
 * Builds a WorkflowFragmentContract for a BaseWorkflowActivity; implementations must be
 * Serializable, and so must any fields they keep.
 */
package com.lorsavio.workflow.support;

import com.lorsavio.workflow.activity.BaseWorkflowActivity;
import com.lorsavio.workflow.fragment.WorkflowFragmentContract;

import java.io.Serializable;

public interface IWFOldFragmentCreator extends Serializable {
    WorkflowFragmentContract createFragment(BaseWorkflowActivity baseWorkflowActivity);
}
