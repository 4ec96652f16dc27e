/*
 * Drives the clock-in screen end to end against a stub server and checks what lands in its
 * attendance_records table: a point near the store is stored as normal, a far one as an exception,
 * and a clock-in without a photo is refused. Each test starts its own server, points the app at
 * it, and stops both the server and the app process afterwards. The static helpers place the
 * device, log in, open the screen, pick the store, read toasts and pump the main looper. Other
 * tests in this package reuse these helpers.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceCamera;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J8: clock-in under the team's store rule (rule-store-team: SHOP, 300 m). */
@RunWith(RobolectricTestRunner.class)
public class PassingAttendanceClockInNewActivityTest {
    /**
     * Store name as the store picker lists it; chooseStore finds its row by this exact text.
     */
    private static final String STORE = "浦东世纪大道店";
    /**
     * Replaced in the middle of the first test, so tearDown stops whichever server is current.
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

    /**
     * The near point is 0.0001° off in both latitude and longitude, about 11 m north and 9.5 m
     * east, so roughly 15 m from the store and inside the 300 m limit. The far point is about 7.2
     * km north and 9 km east, roughly 11.5 km away, which is well past the limit.
     */
    @Test
    public void clockInNearTheStoreIsNormalAndFarAwayIsAnException() throws Exception {
        // store-01 is at 31.2355, 121.5055; the tenant's kq_position_limit is 300 m
        clockIn(31.2356, 121.5056, "正常");
        // One stored row with data_status "0" is expected for the normal clock-in, tied to the
        // team rule, the chosen store and the rep.
        List<JSONObject> rows = server.store().rows("attendance_records");
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("0", rows.get(0).getString("data_status"));
        assertEquals("rule-store-team", rows.get(0).getString("kq_config_guid"));
        assertEquals("store-01", rows.get(0).getString("store_guid"));
        assertEquals("emp-rep", rows.get(0).getString("user_id"));
        // A fresh server and app process come up before the second clock-in, so the one-row check
        // below can only count the far clock-in.
        server.stop();
        AppMain.endProcess();

        server = AppMain.startServer();
        AppMain.pointAt(server);
        clockIn(31.30, 121.60, "异常");   // about 11 km away
        rows = server.store().rows("attendance_records");
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("1", rows.get(0).getString("data_status"));
        // deviation_num holds the distance from the store, so it must exceed the 300 m limit here.
        assertTrue(rows.get(0).getDoubleValue("deviation_num") > 300);
    }

    @Test
    public void clockInWithoutAPhotoIsRefused() throws Exception {
        // Same near point and store as the passing case, but no photo is added before tapping.
        PassingAttendanceClockInNewActivity screen = openClockIn(31.2356, 121.5056);
        chooseStore(screen, STORE);
        AppMain.tap(screen.findViewById(R.id.panel_onwork));
        idle(10);
        assertTrue(toastText(), toastText().contains("请拍照！"));
        // The refusal has to happen before anything is sent, so the table stays empty.
        assertTrue(server.store().rows("attendance_records").isEmpty());
    }

    /** Clocks in at a place; the screen shows the status it sends. */
    private void clockIn(double lat, double lng, String status) throws Exception {
        PassingAttendanceClockInNewActivity screen = openClockIn(lat, lng);
        chooseStore(screen, STORE);
        // The status is read from the screen before submitting; it must already match what the
        // distance check gives.
        assertEquals(status, ((FormTextView) screen.findViewById(R.id.panel_data_status)).getContent());
        DeviceCamera.addPhoto(screen, screen.findViewById(R.id.panel_image));
        AppMain.tap(screen.findViewById(R.id.panel_onwork));
        // 40 rounds come to about 2 s of real time and 8 s of looper time, enough for the upload
        // and the screen to close.
        idle(40);
        assertTrue("the screen closes after a stored clock-in", screen.isFinishing());
    }

    /** Logs in as the rep at a place and opens the clock-in screen. */
    static PassingAttendanceClockInNewActivity openClockIn(double lat, double lng) throws Exception {
        // The location is set before the screen opens, so the screen finds it already in place
        // when it asks.
        placeDevice(lat, lng);
        Activity main = AppMain.logIn("13800000002", "abc123");
        // Only checks that the menu entry starts something; the screen under test is opened
        // directly below.
        Intent menu = AppMain.tapMenu(main, "考勤打卡");
        assertNotNull(menu);
        idle(10);
        Intent intent = new Intent(main, PassingAttendanceClockInNewActivity.class);
        PassingAttendanceClockInNewActivity screen = (PassingAttendanceClockInNewActivity) AppMain.open(intent);
        idle(20);
        return screen;
    }

    /** Taps 考勤门店 and picks the store in the store picker (the rep's stores). */
    static void chooseStore(Activity screen, String name) throws Exception {
        // The tap must start the store picker; awaitNextScreen returns the intent it started.
        AppMain.tap(screen.findViewById(R.id.panel_attendance_store));
        Intent toSelect = AppMain.awaitNextScreen();
        Activity select = AppMain.open(toSelect);
        ListView list = select.findViewById(R.id.info_listview);
        // Waits until the picker's list has loaded and shows the store, so indexOf below cannot
        // return -1.
        Screens.await("the stores", () -> Screens.rows(list).contains(name));
        Screens.tapRow(list, Screens.rows(list).indexOf(name));
        // Robolectric does not return an activity result by itself, so the picker's result code
        // and intent are handed back to the clock-in screen here.
        shadowOf(screen).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(2);
    }

    /**
     * Returns the text of every TextView in the latest toast's view, each followed by '|', or an
     * empty string when no toast has been shown.
     */
    static String toastText() {
        StringBuilder out = new StringBuilder();
        if (ShadowToast.getLatestToast() != null) collect(ShadowToast.getLatestToast().getView(), out);
        return out.toString();
    }

    /**
     * Walks the view tree depth-first. A TextView adds its text, and a ViewGroup recurses into
     * each child in order.
     */
    static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Sets the same fix as the last known location for both the GPS and the network provider,
     * stamped with the current time, so the screen gets this point from either provider.
     */
    static void placeDevice(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /**
     * Each round sleeps 50 ms of real time so other threads can make progress, then runs the main
     * looper 200 ms ahead. For example, idle(10) gives 0.5 s of real time and 2 s of looper time.
     */
    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }
}
