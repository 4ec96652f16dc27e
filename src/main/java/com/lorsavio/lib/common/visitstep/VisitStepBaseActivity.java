/*
 * Visit screen base that lets step actions read the visit state and validate step order.
 */
package com.lorsavio.lib.common.visitstep;

import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.tool.BaseActivity;

public abstract class VisitStepBaseActivity extends BaseActivity {

    abstract public boolean isStepOrderValid(int index, VisiSteps visiSteps);

    abstract public int getVisitState();

}
