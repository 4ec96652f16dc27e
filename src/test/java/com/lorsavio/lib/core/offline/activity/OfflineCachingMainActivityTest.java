package com.lorsavio.lib.core.offline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J25: a submission made while the server is down is cached, listed as not submitted, and
 * resubmitted from the offline screen when the server is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCachingMainActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        Screens.endServices();
        AppMain.endProcess();
    }

    private static ListView list(Activity offline) {
        return offline.findViewById(R.id.datainfo_listview);
    }

    @Test
    public void cachedSubmissionIsResubmittedAndLeavesTheList() throws Exception {
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        Screens.runStartedServices(OfflineCachingService.class); // what the start asked of it
        int port = server.getPort();
        server.stop();
        JSONObject feedback = new JSONObject();
        feedback.put("content", "门店缺货");
        NetWorkMgr.INSTANCE.insert("mobi2", "sfa_emp_feedback", feedback, true, null);
        AppMain.awaitNextScreen();
        assertEquals(1, Screens.runStartedServices(OfflineCachingService.class));
        assertEquals(1, DbOperations.queryMaps("select id from offlinedatainfo", null).size());

        Screens.allowBinding(OfflineCachingService.class);
        AppMain.tap(settings.findViewById(R.id.offline_layout));
        Activity offline = AppMain.open(AppMain.awaitNextScreen());
        AppMain.awaitNextScreen();
        assertEquals(1, list(offline).getAdapter().getCount());

        server = StubServer.start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
        AppMain.tap(offline.findViewById(R.id.offlinecaching_handleBtn));
        assertTrue(Screens.runStartedServices(OfflineCachingService.class) > 0);
        for (int i = 0; i < 40 && list(offline).getAdapter().getCount() > 0; i++) AppMain.awaitNextScreen();
        assertEquals(0, list(offline).getAdapter().getCount());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.datainfo_alert).getVisibility());
        assertTrue(DbOperations.queryMaps("select id from offlinedatainfo", null).isEmpty());
        assertEquals("门店缺货", server.store().rows("sfa_emp_feedback").get(0).getString("content"));
    }
}
