/*
 * Resolves a menu action key such as "form" or "notice" to an IMenuAction by handing a fixed
 * key-to-class-name table and a static action map to the shared static helper in
 * AbstractMenuController.
 */
package com.lorsavio.lib.main.menu;

import com.lorsavio.lib.common.menu.AbstractMenuController;
import com.lorsavio.lib.tool.action.IMenuAction;

import java.util.HashMap;

public class CoreMenuController extends AbstractMenuController {
    /**
     * Static, so whatever the helper keeps in this map is shared by every controller instance for
     * the life of the process.
     */
    private static HashMap<String, IMenuAction> actionMap = new HashMap<>();
    /**
     * Filled once when the class loads; keys are the action strings callers pass to getImenuAction
     * and values are fully qualified class names, with "capacity_building" and
     * "capacity_building_3" naming two different classes.
     */
    private static HashMap<String, String> pathMap = new HashMap<>();

    static {
        pathMap.put("form", "com.lorsavio.lib.core.menu.action.H5FormMenuAction");
        pathMap.put("html", "com.lorsavio.lib.core.menu.action.H5CustomMenuAction");
        pathMap.put("notice", "com.lorsavio.lib.core.menu.action.NoticesAction");
        pathMap.put("report", "com.lorsavio.lib.core.menu.action.H5ReportMenuAction");
        pathMap.put("html_web", "com.lorsavio.lib.core.menu.action.HtmlWebMenuAction");
        pathMap.put("fileshare", "com.lorsavio.lib.core.menu.action.FileShareMenuAction");
        pathMap.put("workmoments","com.lorsavio.lib.comment.action.WorkMomentsAction");
        pathMap.put("work_approve","com.lorsavio.workflow.action.ApproveAction");
        pathMap.put("visitplan_make","com.lorsavio.lib.core.visitplan.action.VisitPlanMakeAction");
        pathMap.put("capacity_building", "com.lorsavio.legwork.capacitybuilding.action.CapacityBuildingAction");
        pathMap.put("capacity_building_3","com.lorsavio.legwork.capacitybuilding.action.CapacityBuildingAction2");
        pathMap.put("notice_add_list","com.lorsavio.lib.core.menu.action.NoticeAddListAction");
    }

    @Override
    public IMenuAction getImenuAction(String action) {
        return AbstractMenuController.getImenuAction(actionMap,pathMap, action);
    }
}
