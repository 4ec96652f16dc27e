/*
 * Checks the base-data update started from the settings. After the log-in the test adds team-pd2
 * and deletes team-bj1 on the server, then taps 基础数据更新. It expects a WaitActivity that finishes by
 * itself without starting another screen. Afterwards the local t_auth_dept table must hold the new
 * team's name and no row for the removed one, so both inserts and deletes reach the device.
 */
package com.lorsavio.lib.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J6: settings → 基础数据更新 starts the data load (action com.lorsavio.lib.core.WaitActivity,
 * isUpdata), which loads what changed on the server and closes back to the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitActivityTest {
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
    public void theBaseDataUpdateLoadsANewTeamAndReturnsToTheSettings() throws Exception {
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        // a team is added on the server after the log-in
        JSONObject team = new JSONObject();
        team.put("guid", "team-pd2");
        team.put("tenant_id", "tenant-yum");
        team.put("name", "浦东二组");
        team.put("parent_guid", "perf-pd");
        // Both server changes come after the log-in, so only the update, not the log-in's own
        // load, can bring them to the device.
        server.store().insert("departments", team);
        // and another removed
        server.store().delete("departments", "team-bj1");

        AppMain.tap(settings.findViewById(R.id.update_data_rl));
        Intent next = AppMain.awaitNextScreen();
        // The class is found with Screens.resolve because this intent is started by action.
        assertEquals(WaitActivity.class.getName(), Screens.resolve(next));
        Activity update = AppMain.open(next);
        // The activity closes itself when loading ends, so isFinishing is the signal to wait for.
        com.lorsavio.lib.core.Screens.await("the update to close", update::isFinishing);

        // Null means the update went back to the settings instead of moving on to a new screen.
        assertNull("the update opened another screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("浦东二组", DbOperations.queryMaps("select name from t_auth_dept where guid = ?",
                new String[]{"team-pd2"}).get(0).get("name"));
        // An empty result for team-bj1 shows that the server's delete was applied locally.
        assertTrue(DbOperations.queryMaps("select name from t_auth_dept where guid = ?", new String[]{"team-bj1"}).isEmpty());
    }
}
