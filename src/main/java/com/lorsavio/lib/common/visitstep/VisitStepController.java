package com.lorsavio.lib.common.visitstep;

import com.lorsavio.lib.common.bean.VisiSteps;

/**
 * Knows the actions of one project's visit steps (see AbstractVisitStepController).
 */
public interface VisitStepController {

    /**
     * The action for a visit step, or null when this controller has none for it.
     */
    VisitStepAction getVisitStepAction(VisiSteps visiSteps);
}
