/*
 * Opens report entries as the supervisor and the manager and checks the web page each one starts.
 * The supervisor's 报表管理 and 事件提醒 show fixed lists whose pages carry the report guid, tenant and
 * the supervisor's guid or a dept_guid parameter. 人员列表 opens a simpler web activity on this
 * server's base url with the role. The manager's 财务往来 goes down the same department levels as the
 * plan tests, to a rep. Every test logs in against its own server, and assertPage is the shared
 * check on the started page.
 */
package com.lorsavio.yum.activity;

import static com.lorsavio.yum.activity.YumCustomerOrderListActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: the supervisor's 报表管理, 事件提醒 and 人员列表 open their pages for the logged-in supervisor; the manager's
 * 财务往来 goes down the org tree (YumReportDeptLevelListActivity) to a rep's report.
 */
@RunWith(RobolectricTestRunner.class)
public class YumReportManageActivityTest {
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
    public void theSupervisorsReportsOpenTheirPages() throws Exception {
        Activity reports = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "报表管理"));
        // The entries must match exactly and in this order.
        assertEquals(Arrays.asList("督导累计销量", "库存情况", "机型占比"), Screens.rows((ListView) reports.findViewById(R.id.panel_listview)));
        // The supervisor's own guid ends the query of this report.
        assertPage(tapRow(reports, "库存情况"), "guid=BD840280428946CFBC3EF5DF50E65BFC&tenant_id=tenant-yum&emp_guid=emp-supervisor");
    }

    @Test
    public void theSupervisorsEventRemindersOpenTheirDetails() throws Exception {
        Activity events = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "事件提醒"));
        assertEquals(Arrays.asList("低库存门店", "虚拟人员", "淘汰机", "低产人员"), Screens.rows((ListView) events.findViewById(R.id.panel_listview)));
        Intent page = tapRow(events, "低产人员");
        assertEquals("低产人员明细", page.getStringExtra("EXTRA_TITLE"));
        // Being a contains check, only the presence of dept_guid is checked here, not its value.
        assertPage(page, "guid=77E9FEEA4190B9F3E050840A063950CD&tenant_id=tenant-yum&dept_guid=");
    }

    @Test
    public void theUserListOpensThePeoplePageForTheRole() throws Exception {
        Intent page = AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "人员列表");
        assertEquals(SimpleNaviWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The url must start with this test's server address and carry the supervisor's guid and
        // role.
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains("data-service/bs_emp_manage/index.html?")
                && url.contains("emp_guid=emp-supervisor") && url.contains("role_type=督导"));
    }

    @Test
    public void theManagersFinanceReportOpensForTheRepChosenInTheOrgTree() throws Exception {
        Activity depts = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000004", "abc123"), "财务往来"));
        // This menu entry opens the report department list instead of the plan one, though tapDept
        // drives both.
        assertEquals(YumReportDeptLevelListActivity.class, depts.getClass());
        for (String level : new String[]{"上海核算中心", "上海营销部", "浦东业绩中心", "李督导"}) {
            YumPlanDeptLevelListActivityTest.tapDept(depts, level);
        }
        YumPlanDeptLevelListActivityTest.tapDept(depts, "张业代");
        Intent page = AppMain.awaitNextScreen();
        assertPage(page, "guid=688339997b294e6db448228d34760468&tenant_id=tenant-yum");
        // The rep's guid must be the last parameter of the url.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("&emp_guid=emp-rep"));
    }

    private void assertPage(Intent page, String query) {
        assertEquals(NaviWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The query must follow the page path's "?" directly, so both the parameters and their
        // order are checked.
        assertTrue(url, url.contains("data-service/m-report-page/index.html?" + query));
    }
}
