package com.lorsavio.lib.core.offline.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.lib.tool.database.DbOperations;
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
 * timer_pos_upload_multi). Made while the phone is off line, it is cached as not visible, so 离线缓存
 * does not list it, and it is sent by itself when the connection is back.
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
    public void aPositionUploadMadeOffLineIsCachedUnlistedAndSentWhenTheConnectionIsBack() throws Exception {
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
        for (int i = 0; i < 100 && cached() == 0; i++) {
            AppMain.awaitNextScreen();
            Screens.runStartedServices(OfflineCachingService.class);
        }
        assertEquals(1, cached());
        // a position upload is cached as not visible: the open screen lists it no more than a reload does
        assertEquals(0, list(offline).getAdapter().getCount());

        // the connection is back: the system's broadcast has SystemReceiver send the cache
        shadowOf(cm).setActiveNetworkInfo(connected);
        server = StubServer.start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
        settings.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppMain.awaitNextScreen();
        Screens.runStartedServices(OfflineCachingService.class); // SystemReceiver's and NetChangeReceiver's
        for (int i = 0; i < 40 && server.store().rows("pos_uploads").isEmpty(); i++) AppMain.awaitNextScreen();
        List<JSONObject> rows = server.store().rows("pos_uploads");
        assertEquals(rows.toString(), 1, rows.size()); // sent once
        assertEquals(31.2304, rows.get(0).getDoubleValue("lat"), 1e-6);
        assertEquals("emp-rep", rows.get(0).getString("emp_guid"));
        assertEquals(0, list(offline).getAdapter().getCount());
    }

    /** The requests the phone holds in its offline cache. */
    private static int cached() {
        return DbOperations.queryMaps("select id from offlinedatainfo where flag = ?", new String[]{"cache"}).size();
    }
}
