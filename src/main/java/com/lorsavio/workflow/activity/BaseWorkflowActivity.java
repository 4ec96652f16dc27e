/*
 * Empty abstract base that gives workflow activities a shared BaseActivity parent.
 */
package com.lorsavio.workflow.activity;

import com.lorsavio.lib.tool.BaseActivity;

public abstract class BaseWorkflowActivity extends BaseActivity{
}
