/*
 * Resolves a menu id to the IMenuAction that handles it in this app. Two static tables are filled
 * once, when the class loads: actionMap holds ready-made action instances keyed by menu id, and
 * pathMap holds fully qualified class names, as text, keyed by path-style ids. getImenuAction
 * hands both tables and the requested id to the inherited static lookup, and initMenu keeps the
 * inherited menu unchanged. Because both tables are static, every controller instance shares the
 * same entries and the same action objects.
 */
package com.lorsavio.yum.menu;

import com.lorsavio.lib.common.menu.AbstractMenuController;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.IMenuAction;
import com.lorsavio.yum.action.PassingAttendanceClockinAction;
import com.lorsavio.yum.action.PassingCompetingSaleReportAction;
import com.lorsavio.yum.action.PassingCompetingSaleSubmitAction;
import com.lorsavio.yum.action.PassingFeedbackAction;
import com.lorsavio.yum.action.PassingOpinionCollectAction;
import com.lorsavio.yum.action.PassingSalaryDetailAction;
import com.lorsavio.yum.action.PassingWorkApproveH5Action;
import com.lorsavio.yum.action.YumAchievementAction;
import com.lorsavio.yum.action.YumApproveAction;
import com.lorsavio.yum.action.YumBusinessAction;
import com.lorsavio.yum.action.YumChancePointSubmitAction;
import com.lorsavio.yum.action.YumCustomerModuleAction;
import com.lorsavio.yum.action.YumCustomerStockAction;
import com.lorsavio.yum.action.YumDWQJAction;
import com.lorsavio.yum.action.YumEventRemaindAction;
import com.lorsavio.yum.action.YumFeedbackAction;
import com.lorsavio.yum.action.YumFinanceAction;
import com.lorsavio.yum.action.YumHunterPlanAction;
import com.lorsavio.yum.action.YumNoticeAction;
import com.lorsavio.yum.action.YumPersonNoticeAction;
import com.lorsavio.yum.action.YumPersonalProcessAction;
import com.lorsavio.yum.action.YumProcessApprovalAction;
import com.lorsavio.yum.action.YumReportManageAction;
import com.lorsavio.yum.action.YumSaleReportAction;
import com.lorsavio.yum.action.YumSaleTimeAction;
import com.lorsavio.yum.action.YumSalesDataAction;
import com.lorsavio.yum.action.YumStoreAddAction;
import com.lorsavio.yum.action.YumStoreDataQueryAction;
import com.lorsavio.yum.action.YumStoreList2Action;
import com.lorsavio.yum.action.YumStoreListAction;
import com.lorsavio.yum.action.YumStoreTargetListAction;
import com.lorsavio.yum.action.YumStoreVisitListAction;
import com.lorsavio.yum.action.YumTeamManagerAction;
import com.lorsavio.yum.action.YumTrackPlayAction;
import com.lorsavio.yum.action.YumUserListAction;
import com.lorsavio.yum.action.YumVisitPlanAction;
import com.lorsavio.yum.action.YumVisitSummaryListAction;

import java.util.HashMap;
import java.util.List;

public class YumMenuController extends AbstractMenuController {

    /**
     * Menu id to action instance. Each instance is created here once, when the class loads, and
     * lives as long as the class. Keys must be unique, because a second put with the same key
     * replaces the earlier entry without any error.
     */
    private static HashMap<String, IMenuAction> actionMap = new HashMap<String, IMenuAction>();
    /**
     * Menu id to class name, held only as a string. No class named here is loaded or instantiated
     * by this static block. Its keys use a slash form such as sale/kqsb, unlike the plain keys in
     * actionMap.
     */
    private static HashMap<String, String> pathMap = new HashMap<String, String>();
    static {

        // The four path entries name classes in the shared core library, not classes from this
        // app's action package imported above.
        pathMap.put("sale/kqsb", "com.lorsavio.lib.core.action.KqsbAction");
        pathMap.put("sale/gzsb", "com.lorsavio.lib.core.action.WorkSubmitAction");
        pathMap.put("sale/pxzl", "com.lorsavio.lib.core.action.TrainDataAction");
        pathMap.put("sale/exam", "com.lorsavio.lib.core.action.ExamAction");

        // HashMap compares whole keys with equals, so a menu id must match a key exactly. For
        // example, core/notice and notice would be two different ids.
        actionMap.put("core/notice", new YumNoticeAction());
        actionMap.put("storedata_query", new YumStoreDataQueryAction());
        actionMap.put("bfjh", new YumStoreVisitListAction());
        actionMap.put("mdcj",new YumStoreAddAction());
        actionMap.put("yum_visit_plan", new YumVisitPlanAction());
        actionMap.put("leave_out", new YumDWQJAction());
        actionMap.put("leave_sp", new YumApproveAction());
        actionMap.put("sale_time", new YumSaleTimeAction());
        actionMap.put("yum_track_play", new YumTrackPlayAction());
        actionMap.put("event_remainding", new YumEventRemaindAction());
        actionMap.put("feedback", new YumFeedbackAction());
        actionMap.put("report", new YumReportManageAction());
        actionMap.put("yum_store_list", new YumStoreListAction());
        actionMap.put("yum_user_list", new YumUserListAction());
        actionMap.put("yum_storetarget_list", new YumStoreTargetListAction());
        actionMap.put("yum_chancepoint_submit", new YumChancePointSubmitAction());
        actionMap.put("yum_store_list2", new YumStoreList2Action());
        actionMap.put("yum_finance", new YumFinanceAction());
        actionMap.put("yum_business", new YumBusinessAction());
        actionMap.put("yum_person_notice", new YumPersonNoticeAction());
        actionMap.put("yum_customer_stock", new YumCustomerStockAction());
        actionMap.put("yum_sale_report", new YumSaleReportAction());
        actionMap.put("yum_process_approval", new YumProcessApprovalAction());
        actionMap.put("yum_visitsummary_list", new YumVisitSummaryListAction());
        actionMap.put("personal_process", new YumPersonalProcessAction());


        // The passing_ ids form a second group. Several of them, such as passing_hunter_plan and
        // passing_team_manager, are served by Yum-prefixed classes, so the key prefix does not
        // tell you which action class answers.
        actionMap.put("passing_feedback", new PassingFeedbackAction());
        actionMap.put("passing_competingsale_submit", new PassingCompetingSaleSubmitAction());
        actionMap.put("passing_competingsale_report", new PassingCompetingSaleReportAction());
        actionMap.put("passing_opinion_collect", new PassingOpinionCollectAction());
        actionMap.put("passing_attendance_clockin", new PassingAttendanceClockinAction());
        actionMap.put("passing_hunter_plan", new YumHunterPlanAction());
        actionMap.put("passing_salary_detail", new PassingSalaryDetailAction());
        actionMap.put("passing_team_manager", new YumTeamManagerAction());
        actionMap.put("passing_customer_module", new YumCustomerModuleAction());
        actionMap.put("passing_sales_data", new YumSalesDataAction());
        actionMap.put("passing_achievement", new YumAchievementAction());
        actionMap.put("passing_work_approve_html", new PassingWorkApproveH5Action());

    }

    /**
     * Passes both tables and the id to the base class's static helper. Which table wins, and what
     * an unknown id returns, are decided there, not here.
     */
    @Override
    public IMenuAction getImenuAction(String menuId)
    {
        return AbstractMenuController.getImenuAction(actionMap, pathMap, menuId);
    }

    /**
     * Adds nothing to the inherited menu building; the list comes entirely from
     * AbstractMenuController.
     */
    @Override
    public List<MenuItem> initMenu() {
        return super.initMenu();
    }
}
