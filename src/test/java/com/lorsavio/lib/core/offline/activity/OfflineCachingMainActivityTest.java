package com.lorsavio.lib.core.offline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J25: the code caches one submission a user's day makes, the timed position upload (ForegroundService,
 * timer_pos_upload_multi). Made while the phone is off line, it is cached; 离线缓存, open at that
 * time, lists it, and its 提交 resubmits it when the connection is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCachingMainActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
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
    public void aPositionUploadMadeOffLineIsResubmittedFromTheOfflineScreen() throws Exception {
        ForegroundServiceTest.locateAllDay(server);
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        Screens.runStartedServices(OfflineCachingService.class); // what the start asked of it
        Screens.allowBinding(OfflineCachingService.class);
        AppMain.tap(settings.findViewById(R.id.offline_layout));
        Activity offline = AppMain.open(AppMain.awaitNextScreen());
        AppMain.awaitNextScreen();
        assertEquals(0, list(offline).getAdapter().getCount());

        ForegroundServiceTest.setPosition(31.2304, 121.4737);
        ForegroundServiceTest.fireAlarm("com.lorsavio.location.alarm.pre");
        // the phone loses its connection
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int port = server.getPort();
        server.stop();
        ForegroundServiceTest.fireAlarm("com.lorsavio.location.alarm");
        for (int i = 0; i < 100 && list(offline).getAdapter().getCount() == 0; i++) {
            AppMain.awaitNextScreen();
            Screens.runStartedServices(OfflineCachingService.class);
        }
        // the open screen lists the row just cached (NoSubmitFragment.onDataStatusChanged; a reload
        // lists only visible rows, and a position upload is cached as not visible)
        String row = com.lorsavio.lib.core.Screens.rows(list(offline)).get(0);
        assertTrue(row, row.contains("定时定位[1]"));

        shadowOf(cm).setActiveNetworkInfo(connected);
        server = StubServer.start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
        AppMain.tap(offline.findViewById(R.id.offlinecaching_handleBtn));
        assertEquals(1, Screens.runStartedServices(OfflineCachingService.class));
        for (int i = 0; i < 40 && list(offline).getAdapter().getCount() > 0; i++) AppMain.awaitNextScreen();
        assertEquals(0, list(offline).getAdapter().getCount());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.datainfo_alert).getVisibility());
        List<JSONObject> rows = server.store().rows("pos_uploads");
        assertEquals(1, rows.size());
        assertEquals(31.2304, rows.get(0).getDoubleValue("lat"), 1e-6);
        assertEquals("emp-rep", rows.get(0).getString("emp_guid"));
    }
}
