package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the supervisor's team menu (团队管理) → 猎人计划 lists the plans the team made today. */
@RunWith(RobolectricTestRunner.class)
public class YumTeamManagerSubMenuActivityTest {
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
        plan("hp-director", "emp-director", "外组人");
        Activity main = AppMain.logIn("13800000003", "abc123");
        Activity team = AppMain.open(AppMain.tapMenu(main, "团队管理"));
        Activity plans = AppMain.open(YumCustomerOrderListActivityTest.tapRow(team, "猎人计划"));
        assertEquals(YumHunterPlanActivity.class, plans.getClass());
        ListView list = plans.findViewById(R.id.panel_listview);
        Screens.await("the plans", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        String row = Screens.rows(list).get(0);
        assertTrue(row, row.contains("姓名：刘招募") && row.contains("电话号码：13900000009"));
    }

    /** A hunter plan as the comm-form insert stores it (CommonFormActivityTest submits one). */
    private void plan(String guid, String emp, String name) {
        JSONObject row = new JSONObject();
        row.put("guid", guid);
        row.put("tenant_id", "tenant-yum");
        row.put("form_guid", "2af068a8ea894450b544112748afa1ca");
        row.put("user_guid", emp);
        row.put("name", name);
        row.put("phone", "13900000009");
        row.put("create_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        row.put("data_time", System.currentTimeMillis());
        server.store().insert("hunter_plans", row);
    }
}
