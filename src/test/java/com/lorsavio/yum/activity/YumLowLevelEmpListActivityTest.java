/*
 * Walks two drill-downs after logging in as different roles. The supervisor taps the people count
 * on the dashboard, sees both people listed, and opening the rep's row starts the store list with
 * the rep's guid. The manager goes from 业务看板 through 统计分析 and 拜访情况统计 down the department levels,
 * and the last tap, on the rep, opens a web page whose url carries the report guid, tenant, rep
 * and team. Each test gets its own server from setUp, and row taps reuse tapRow and tapDept from
 * the other activity tests.
 */
package com.lorsavio.yum.activity;

import static com.lorsavio.yum.activity.YumCustomerOrderListActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: the people below (YumLowLevelEmpListActivity, pssing-biz/v2/supervisior-emp) from the supervisor's dashboard,
 * and the manager's 业务看板 → 统计分析 (YumStatisticalListActivity) down the org tree to a rep's visits.
 */
@RunWith(RobolectricTestRunner.class)
public class YumLowLevelEmpListActivityTest {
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
    public void theSupervisorsDashboardListsHisPeopleAndOpensARepsStores() throws Exception {
        Activity main = AppMain.logIn("13800000003", "abc123");
        TextView people = main.findViewById(R.id.panel_alert3);
        // The summary counts the seeded people under this supervisor, one of each kind.
        assertEquals("1个业代，1个导购", people.getText().toString());
        AppMain.tap(people);
        Activity list = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(YumLowLevelEmpListActivity.class, list.getClass());
        ListView rows = list.findViewById(R.id.panel_listview);
        // Waits for three adapter items; only the two named people are checked below.
        Screens.await("the people", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        List<String> shown = Screens.rows(rows);
        assertTrue(shown.toString(), String.join("\n", shown).contains("张业代") && String.join("\n", shown).contains("赵导购"));

        // Row order is not fixed, so the rep's row is picked by its text, 0 if the first row names
        // him, else 1.
        AppMain.tapShown(Screens.shownRow(rows, shown.get(0).contains("张业代") ? 0 : 1));
        Intent stores = AppMain.awaitNextScreen();
        assertEquals(YumEmpStoreListActivity.class.getName(), stores.getComponent().getClassName());
        // EXTRA_DATA carries the guid of the rep whose stores are listed.
        assertEquals("emp-rep", stores.getStringExtra("EXTRA_DATA"));
    }

    @Test
    public void theManagersVisitStatisticsGoDownToARep() throws Exception {
        Activity business = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000004", "abc123"), "业务看板"));
        Activity statistics = AppMain.open(tapRow(business, "统计分析"));
        assertEquals(Arrays.asList("拜访计划统计", "拜访情况统计", "门店拜访统计"), Screens.rows((ListView) statistics.findViewById(R.id.panel_listview)));
        Activity depts = AppMain.open(tapRow(statistics, "拜访情况统计"));
        // tapDept waits until each name is shown before tapping it, so the levels must be given
        // top-down in this order.
        for (String level : new String[]{"上海核算中心", "上海营销部", "浦东业绩中心", "李督导"}) {
            YumPlanDeptLevelListActivityTest.tapDept(depts, level);
        }
        // The rep is the last level: tapping him starts a web page rather than listing another
        // level.
        YumPlanDeptLevelListActivityTest.tapDept(depts, "张业代");
        Intent page = AppMain.awaitNextScreen();
        assertEquals(NaviWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The url must carry the report query right after the page path, plus the rep's and team's
        // ids anywhere after it.
        assertTrue(url, url.contains("m-report-page/index.html?guid=8AE9C48E7B37432A982E8EB192AB02D7&tenant_id=tenant-yum&")
                && url.contains("emp_id=emp-rep") && url.contains("dept_id=team-pd1"));
    }
}
