package com.lorsavio.lib.common.visitstep;

import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes the action of a visit step. The project controllers are found by class name when first
 * needed; a controller whose class is not in the app is skipped. Each controller is asked in turn
 * and the first action found is used.
 */
public final class VisitStepActionFactory {

    private static final String TAG = "VisitStepActionFactory";

    /**
     * Controller classes in the order they are asked.
     */
    private static final String[] CONTROLLER_CLASSES = {
            "com.lorsavio.yum.visitstep.YumVisitStepController"
    };

    private static List<VisitStepController> controllers;

    private VisitStepActionFactory() {
    }

    private static synchronized List<VisitStepController> getControllers() {
        if (controllers == null) {
            List<VisitStepController> found = new ArrayList<>();
            for (String className : CONTROLLER_CLASSES) {
                try {
                    Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (instance instanceof VisitStepController) {
                        found.add((VisitStepController) instance);
                    }
                } catch (Exception | LinkageError e) {
                    DebugLog.logInfo(TAG, "visit step controller not available: " + className);
                }
            }
            controllers = Collections.unmodifiableList(found);
        }
        return controllers;
    }

    /**
     * The action for the step, or null when no controller knows it (the caller then reports the
     * step as wrongly configured).
     */
    public static VisitStepAction create(VisiSteps visiSteps) {
        if (visiSteps == null) {
            return null;
        }
        for (VisitStepController controller : getControllers()) {
            VisitStepAction action = controller.getVisitStepAction(visiSteps);
            if (action != null) {
                return action;
            }
        }
        return null;
    }
}
