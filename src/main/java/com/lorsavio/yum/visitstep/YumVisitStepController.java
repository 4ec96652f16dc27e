package com.lorsavio.yum.visitstep;

import com.lorsavio.lib.common.bean.VisiSteps;
import com.lorsavio.lib.common.visitstep.AbstractVisitStepController;
import com.lorsavio.lib.common.visitstep.VisitStepAction;
import com.lorsavio.yum.visitstep.visitaction.PassingHtmlVisitStepAction;

import java.util.HashMap;

/**
 * The Yum visit steps: a step's app_code names its action; steps without app_code are resolved by
 * action_type ("html" opens the step's page, "form" the same page with the step's form config).
 * VisitStepActionFactory finds this class by name.
 */
public class YumVisitStepController extends AbstractVisitStepController {

    /**
     * Shared instances, for actions that need constructor arguments.
     */
    private static HashMap<String, VisitStepAction> mapVisitStepAction = new HashMap<String, VisitStepAction>();
    /**
     * Action class names by key; each lookup creates a new instance.
     */
    private static HashMap<String, String> mapVisitStepClassName = new HashMap<String, String>();

    static {
        String pkg = "com.lorsavio.yum.visitstep.visitaction.";

        mapVisitStepAction.put(ACTIONKEY_HTML, new PassingHtmlVisitStepAction(false));
        mapVisitStepAction.put(ACTIONKEY_FORM, new PassingHtmlVisitStepAction(true));

        mapVisitStepClassName.put("passing_12_entrance", pkg + "Passing12EntranceVisitStepAction");
        mapVisitStepClassName.put("passing_12_zlcl", pkg + "Passing12ZLCLVisitStepAction");
        mapVisitStepClassName.put("passing_12_mdjx", pkg + "Passing12MDJXVisitStepAction");
        mapVisitStepClassName.put("passing_12_ggcl", pkg + "Passing12GGCLVisitStepAction");
        mapVisitStepClassName.put("passing_12_cnsy", pkg + "Passing12CNSYVisitStepAction");
        mapVisitStepClassName.put("passing_12_dnqj", pkg + "Passing12DNQJVisitStepAction");
        mapVisitStepClassName.put("passing_12_wtfk", pkg + "Passing12WTFKVisitStepAction");
        mapVisitStepClassName.put("passing_bzcl", pkg + "PassingBZCLVisitStepAction");
        mapVisitStepClassName.put("passing_cppx", pkg + "PassingCPPXVisitStepAction");
        mapVisitStepClassName.put("passing_jgzx", pkg + "PassingJGZXVisitStepAction");
        mapVisitStepClassName.put("passing_xxzs", pkg + "PassingXXZSVisitStepAction");
        mapVisitStepClassName.put("passing_scfk", pkg + "PassingSCFKVisitStepAction");
        mapVisitStepClassName.put("passing_kcpd", pkg + "PassingKCPDVisitStepAction");
        mapVisitStepClassName.put("passing_modify_store_addr", pkg + "PassingModifyStoreAddrVisitStepAction");
        mapVisitStepClassName.put("passing_modify_store_image", pkg + "PassingModifyStoreImageVisitStepAction");
        mapVisitStepClassName.put("passing_store_question_feedback", pkg + "PassingStoreQuestionFeedbackVisitStepAction");
        mapVisitStepClassName.put("passing_visit_summary", pkg + "PassingVisitSummaryVisitStepAction");
    }

    @Override
    public VisitStepAction getVisitStepAction(VisiSteps visiSteps) {
        return getVisitStepActionImp(mapVisitStepAction, mapVisitStepClassName, visiSteps);
    }
}
