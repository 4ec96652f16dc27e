/*
 * Tests the supervisor's team management menu: the hunter plan list, one plan's history of visit
 * records and a record's detail, and the report items that open web pages. plan and visitRecord
 * insert rows shaped as the common form insert stores them, so each test controls exactly which
 * plans and records exist. report checks that an item's page intent goes to the web view activity
 * with the report guid, the tenant and the expected query parameters. Each test logs in as the
 * supervisor on its own freshly started server.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the supervisor's team menu (团队管理): 猎人计划 lists the plans the team made today; the report items open their reports. */
@RunWith(RobolectricTestRunner.class)
public class YumTeamManagerSubMenuActivityTest {
    /**
     * Fresh per test; setUp starts it and points the app at it before login, tearDown stops it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void theSupervisorSeesTheTeamsHunterPlans() throws Exception {
        plan("hp-rep", "emp-rep", "刘招募");
        // A plan by emp-director is inserted alongside the rep's, so the count of 1 shows plans
        // are limited to the supervisor's team.
        plan("hp-director", "emp-director", "外组人");
        Activity main = AppMain.logIn("13800000003", "abc123");
        Activity team = AppMain.open(AppMain.tapMenu(main, "团队管理"));
        Activity plans = AppMain.open(YumCustomerOrderListActivityTest.tapRow(team, "猎人计划"));
        assertEquals(YumHunterPlanActivity.class, plans.getClass());
        ListView list = plans.findViewById(R.id.panel_listview);
        Screens.await("the plans", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only the team member's plan is listed, the one named 刘招募.
        assertEquals(1, list.getAdapter().getCount());
        String row = Screens.rows(list).get(0);
        // The row shows the name and phone written by plan.
        assertTrue(row, row.contains("姓名：刘招募") && row.contains("电话号码：13900000009"));
    }

    @Test
    public void aHunterPlansHistoryListsItsVisitRecordsAndShowsOne() throws Exception {
        plan("hp-rep", "emp-rep", "刘招募");
        visitRecord("hp-rep", "李督导", "介绍公司待遇");
        // A record for another plan is inserted, so the count of 1 below shows the history filters
        // by the tapped plan's guid.
        visitRecord("hp-other", "王经理", "另一个计划的拜访");
        Activity team = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "团队管理"));
        ListView plans = AppMain.open(YumCustomerOrderListActivityTest.tapRow(team, "猎人计划")).findViewById(R.id.panel_listview);
        Screens.await("the plans", () -> plans.getAdapter() != null && plans.getAdapter().getCount() > 0);
        // The history button inside the plan's row opens the visit records, not a tap on the row
        // itself.
        AppMain.tapShown(Screens.shownRow(plans, 0).findViewById(R.id.item_history_record));
        Activity history = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(PassingHistoryRecordActivity.class, history.getClass());
        ListView records = history.findViewById(R.id.panel_listview);
        Screens.await("the plan's visit records", () -> records.getAdapter() != null && records.getAdapter().getCount() > 0);
        assertEquals(1, records.getAdapter().getCount());
        String row = Screens.rows(records).get(0);
        // The post comes from visit_person_post, which visitRecord always sets to 督导.
        assertTrue(row, row.contains("拜访人员：李督导") && row.contains("拜访岗位：督导"));

        AppMain.tapShown(Screens.shownRow(records, 0));
        Activity view = AppMain.open(AppMain.awaitNextScreen());
        // The content text shows once the record screen has loaded the chosen record.
        Screens.await("the record", () -> Screens.texts(view.getWindow().getDecorView()).contains("介绍公司待遇"));
    }

    @Test
    public void theTeamsReportItemsOpenTheSupervisorsReports() throws Exception {
        Activity team = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "团队管理"));
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        // Yesterday is found by stepping the calendar back one day, so on the 1st of a month it
        // gives the previous month's last day.
        yesterday.add(java.util.Calendar.DATE, -1);
        // Each item is checked for its report guid and one or more parameters; the pay slip is for
        // the logged-in supervisor's user guid.
        report(team, "工资条", "A739238932851A13E050840A06390A47", "user_guid=emp-supervisor");
        // a supervisor's visit statistics: the accounting center above, the performance center as target
        report(team, "拜访统计", "46afbb6692994a1abd158724c5a232d2", "parent_target_id=002", "target_id=perf-pd");
        report(team, "考勤日报", "2d5255a720a54132b74b0945f252d100", "emp_guid=emp-supervisor",
                "query_time=" + new java.text.SimpleDateFormat("yyyyMMdd").format(yesterday.getTime()));
        report(team, "基层拜访情况", "a39631d86c384add9f9701a0538231c7", "emp_id=emp-supervisor");
        report(team, "督导拜访情况", "d907d6da20dc4936b7d6ed9fdcc1f4b6", "emp_id=emp-supervisor");
        // Meeting booking opens a separate page, so only its url's path and query are checked, not
        // a report guid.
        String meeting = YumCustomerOrderListActivityTest.tapRow(team, "会议预约").getStringExtra("url");
        assertTrue(meeting, meeting.contains("pssing-biz/meeting-m/index.html#/?tenant_id=tenant-yum&emp_guid=emp-supervisor"));
    }

    /** Taps the item; its report page is the report guid's, with these parameters. */
    private static void report(Activity team, String item, String guid, String... params) throws Exception {
        // tapRow returns the intent the tapped item starts without opening it, so the url can be
        // read directly.
        Intent page = YumCustomerOrderListActivityTest.tapRow(team, item);
        assertEquals(NaviWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The report guid and tenant must appear together as the start of the page's query.
        assertTrue(url, url.contains("data-service/m-report-page/index.html?guid=" + guid + "&tenant_id=tenant-yum"));
        for (String p : params) {
            // Each parameter must follow an ampersand somewhere in the url, so none may be first;
            // their order is not checked.
            assertTrue(url, url.contains("&" + p));
        }
    }

    /** A hunter plan as the comm-form insert stores it (CommonFormActivityTest submits one). */
    private void plan(String guid, String emp, String name) {
        JSONObject row = new JSONObject();
        row.put("guid", guid);
        row.put("tenant_id", "tenant-yum");
        // The fixed form guid marks the row as a hunter plan form entry.
        row.put("form_guid", "2af068a8ea894450b544112748afa1ca");
        row.put("user_guid", emp);
        row.put("name", name);
        row.put("phone", "13900000009");
        // create_time is set to now so the plan counts as made today, the list's condition for
        // showing it.
        row.put("create_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        // data_time holds the current time in milliseconds, unlike create_time's text form.
        row.put("data_time", System.currentTimeMillis());
        server.store().insert("hunter_plans", row);
    }

    /** A visit record of a hunter plan as the comm-form insert stores it (form 拜访记录). */
    private void visitRecord(String plan, String person, String content) {
        JSONObject row = new JSONObject();
        row.put("tenant_id", "tenant-yum");
        // A different form guid from plan's, marking the row as a visit record.
        row.put("form_guid", "83b6d63e65614562b4b3054d71d4328a");
        // The plan guid in visit_hunter_related_guid is what links a record to its plan and what
        // the history filters on.
        row.put("visit_hunter_related_guid", plan);
        row.put("visit_person_name", person);
        row.put("visit_person_post", "督导");
        row.put("visit_date", "2024-05-06");
        row.put("visit_content", content);
        row.put("data_time", System.currentTimeMillis());
        server.store().insert("hunter_visit_records", row);
    }
}
