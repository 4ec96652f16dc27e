/*
 * Follows one position from the rep's phone to the supervisor's track playback. The first test
 * seeds a location config and logs in as the rep. It sets a position, fires the two location
 * alarms and waits for the server to store the upload. It then logs in as the supervisor, picks
 * the rep in the team list, and checks that the time list shows one row carrying the upload's
 * time. The second test opens the track screen directly for an employee this test gives no
 * positions, and expects a toast with an empty list.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J22: track playback, from the supervisor's menu entry to the points the rep's phone uploaded that day. */
@RunWith(RobolectricTestRunner.class)
public class TrackPlayActivityTest {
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
    public void aPositionTheRepsPhoneUploadedShowsInHisTrack() throws Exception {
        // the rep's phone locates all day and uploads its position (ForegroundService, timer_pos_upload_multi)
        server.store().insert("loc_time_configs", JSON.parseObject("{\"tenant_id\":\"tenant-yum\",\"emp_guids\":[\"emp-rep\"],"
                + "\"interval\":10,\"type\":\"TIME\",\"locday\":\"1111111\",\"timearray\":[{\"starttime\":\"0:00\",\"endtime\":\"23:59\"}]}"));
        // The config inserted just above is in the store before the rep logs in, with an all-day
        // window and an interval of 10.
        AppMain.logIn("13800000002", "abc123");
        // The position is set before the alarms fire so the upload carries it. The .pre alarm is
        // fired first and the plain one second.
        ForegroundServiceTest.setPosition(31.2355, 121.5055);
        ForegroundServiceTest.fireAlarm("com.lorsavio.location.alarm.pre");
        ForegroundServiceTest.fireAlarm("com.lorsavio.location.alarm");
        // The upload goes out asynchronously, so the test polls the server's rows instead of
        // reading them at once.
        Screens.await("the upload", () -> !server.store().rows("pos_uploads").isEmpty());
        // The upload time is kept so it can be compared with the time list, formatted through
        // DateUtil.formatDateTimeMillis.
        long uploaded = server.store().rows("pos_uploads").get(0).getLongValue("upload_time");

        // A second log-in in the same process switches the app to the supervisor.
        Activity main = AppMain.logIn("13800000003", "abc123");
        Intent pick = AppMain.tapMenu(main, "轨迹回放");
        assertEquals(TrackPlayActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = AppMain.open(pick);
        ListView users = picker.findViewById(R.id.panel_listview);
        // The adapter can still be null until the team answer arrives, so both the null check and
        // the count are polled.
        Screens.await("the team", () -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        List<String> names = Screens.rows(users);
        // rep ends as the index of the last row whose text holds the rep's name, or -1 if none
        // does. The assertion then prints every name.
        int rep = -1;
        for (int i = 0; i < names.size(); i++) if (names.get(i).contains("张业代")) rep = i;
        assertTrue(names.toString(), rep >= 0);
        Screens.tapRow(users, rep);

        Intent trackIntent = AppMain.awaitNextScreen();
        assertEquals(SalesTrackPlayActivity.class.getName(), trackIntent.getComponent().getClassName());
        // The id extra carries the guid of the employee whose row was tapped.
        assertEquals("emp-rep", trackIntent.getStringExtra("id"));
        Activity track = AppMain.open(trackIntent);
        ListView times = track.findViewById(R.id.panel_listview);
        Screens.await("the track", () -> times.getAdapter().getCount() > 0);
        // 时间 shows the list of the track's times
        AppMain.tapShown(((com.lorsavio.lib.component.view.TopBar) track.findViewById(R.id.bar)).getRightTextView());
        assertTrue(times.isShown());
        List<String> shown = Screens.rows(times);
        // Exactly one row is expected, the single position uploaded above.
        assertEquals(1, shown.size());
        assertTrue(shown.toString(), shown.get(0).contains(DateUtil.formatDateTimeMillis(uploaded)));
    }

    @Test
    public void aDayWithoutPointsSaysSo() throws Exception {
        AppMain.logIn("13800000003", "abc123");
        // The intent is built by hand, skipping the picker, for an employee this test uploads
        // nothing for.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SalesTrackPlayActivity.class);
        intent.putExtra("id", "emp-manager");
        Activity track = AppMain.open(intent);
        // The test waits for any toast to appear, then checks its text.
        Screens.await("the answer", () -> ShadowToast.getLatestToast() != null);
        assertTrue(Screens.texts(ShadowToast.getLatestToast().getView()).contains("无轨迹线路"));
        assertEquals(0, ((ListView) track.findViewById(R.id.panel_listview)).getAdapter().getCount());
    }
}
