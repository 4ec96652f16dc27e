/*
 * Drives the module-data update screen against a StubServer. Each test gives the menu
 * m-rep-yum-bfjh a data code, logs in, and then changes server data so that code is out of date.
 * It then opens the update screen from the settings, taps the update button and confirms in the
 * dialog. The first test expects the row to go from 有更新 to 已最新 and the code's stored version to no
 * longer need an update. The second stores a row the local table cannot hold and expects 部分数据更新失败.
 */
package com.lorsavio.lib.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J6: settings → 模块数据更新 lists the menus that carry data codes; one whose data changed on the
 * server since the log-in shows 有更新 and is updated on request.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuUpdataActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // pointAt must follow startServer before any log-in. It stores this server's base URL as
        // the app's address, which the UrlConfig test checks through httpurl_action.
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /**
     * Joins the list's row texts with " | ". A status 有更新 and title 门店拜访 read as "有更新 | 门店拜访", the
     * exact string the assertions compare against.
     */
    private static String row(ListView list) {
        return String.join(" | ", com.lorsavio.lib.core.Screens.rows(list));
    }

    @Test
    public void aMenuWhoseDataChangedIsUpdated() throws Exception {
        JSONObject codes = new JSONObject();
        // The incremental code get_dept_info_inc is put on the menu before the log-in, so the
        // log-in already sees the menu as carrying it.
        codes.put("datainccodes", "get_dept_info_inc");
        server.store().update("menus", "m-rep-yum-bfjh", codes);
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        // a team is added on the server after the log-in
        JSONObject team = new JSONObject();
        team.put("guid", "team-pd2");
        team.put("tenant_id", "tenant-yum");
        team.put("name", "浦东二组");
        team.put("parent_guid", "perf-pd");
        // The insert comes after the log-in, so the department data is newer than what the app
        // loaded; that gap is what produces 有更新.
        server.store().insert("departments", team);

        AppMain.tap(settings.findViewById(R.id.menu_update_data_rl));
        Intent next = AppMain.awaitNextScreen();
        Activity update = AppMain.open(next);
        ListView list = update.findViewById(R.id.menu_up_listview);
        // The list fills asynchronously, so the test waits for the menu title before asserting the
        // whole row.
        com.lorsavio.lib.core.Screens.await("the menu list", () -> row(list).contains("门店拜访"));
        assertEquals("有更新 | 门店拜访", row(list));

        // The update asks for confirmation first; tapping 确定 in the latest dialog is what starts
        // it.
        AppMain.tapShown(update.findViewById(R.id.updata));
        Screens.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The update button's return to VISIBLE is waited for as well as the row text, as the sign
        // that the run has ended.
        com.lorsavio.lib.core.Screens.await("the update", () -> row(list).equals("已最新 | 门店拜访")
                && update.findViewById(R.id.updata).getVisibility() == View.VISIBLE);
        // The code's version record itself must be cleared, not only the label in the list.
        assertFalse(DataVersionMgr.getDataVersion("get_dept_info_inc").needUpdate);
    }

    @Test
    public void aFullSyncWhoseRowsCannotBeStoredIsShownAsFailed() throws Exception {
        // This time the menu carries a full-sync code under dataversioncodes rather than an
        // incremental one.
        server.store().update("menus", "m-rep-yum-bfjh", new JSONObject().fluentPut("dataversioncodes", "get_training_data_type"));
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        // a type written on the server with a field the table, made from the first row, lacks
        server.store().insert("training_data_type", new JSONObject().fluentPut("tenant_id", "tenant-yum")
                .fluentPut("ziliao_code", "促销话术").fluentPut("remark", "新"));

        AppMain.tap(settings.findViewById(R.id.menu_update_data_rl));
        Activity update = AppMain.open(AppMain.awaitNextScreen());
        ListView list = update.findViewById(R.id.menu_up_listview);
        com.lorsavio.lib.core.Screens.await("the menu list", () -> row(list).contains("门店拜访"));
        AppMain.tapShown(update.findViewById(R.id.updata));
        Screens.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The wait ends on any label other than 有更新. The assertion below then sees the failure
        // text instead of timing out.
        com.lorsavio.lib.core.Screens.await("the update", () -> update.findViewById(R.id.updata).getVisibility() == View.VISIBLE
                && !row(list).startsWith("有更新"));
        assertEquals("部分数据更新失败 | 门店拜访", row(list));
    }
}
