/*
 * Contract for one visit step: run it from the visit screen, and supply its icon resource and text
 * color for a given executed state.
 */
package com.lorsavio.lib.common.visitstep;

import com.lorsavio.lib.common.bean.BaseStoreInfo;
import com.lorsavio.lib.common.bean.VisiSteps;

public interface VisitStepAction {
	void visitAction(VisitStepBaseActivity ac, String visitId, BaseStoreInfo store, VisiSteps visiSteps, int index);

    int getIconResId(VisiSteps step, boolean executed);

    int getTextColor(VisiSteps step, boolean executed);
}
