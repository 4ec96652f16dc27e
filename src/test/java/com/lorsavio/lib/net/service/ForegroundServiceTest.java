/*
 * Exercises the position service that runs on alarms. locateAllDay stores a locating schedule for
 * emp-rep, which the log-in reads. fireAlarm finds a scheduled alarm by its EXTRA_TYPE and starts
 * ForegroundService with that alarm's intent, as the system would. The .pre alarm arms the polling
 * alarm, and firing that one must post the GPS fix from setPosition to the pos_uploads table,
 * which awaitUploads polls. One test turns is_open_location_log on, then off before a second
 * log-in, which must send one loc_logs row. Another checks that a destroyed service leaves no task
 * queued on the main looper.
 */
package com.lorsavio.lib.net.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J39: the locating times the server set, the alarms they arm, the timed upload of the device's position. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        // Both location permissions are granted before the log-in that sets up locating.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /** The rep's locating times: every day, all day. */
    public static void locateAllDay(StubServer server) {
        // The single span from 0:00 to 23:59 means the time the test runs never falls outside the
        // schedule.
        server.store().insert("loc_time_configs", JSON.parseObject("{\"tenant_id\":\"tenant-yum\",\"emp_guids\":[\"emp-rep\"],"
                + "\"interval\":10,\"type\":\"TIME\",\"locday\":\"1111111\",\"timearray\":[{\"starttime\":\"0:00\",\"endtime\":\"23:59\"}]}"));
    }

    /** Sets the device's position (the GPS provider's fix). */
    public static void setPosition(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10f);
        // Stamped with the current time, so the fix is recent rather than dated at zero.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** Waits for the alarm with this EXTRA_TYPE and runs it: the system starts ForegroundService with its intent. */
    public static void fireAlarm(String type) throws InterruptedException {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(am);
        // Up to 100 rounds of 50 ms, about 5 s in all. Each round rescans every scheduled alarm,
        // because the alarm may be set by work still queued on the main looper.
        for (int i = 0; i < 100; i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                PendingIntent operation = alarm.operation;
                // Alarms without a PendingIntent, or without a saved intent, are skipped.
                Intent intent = operation == null ? null : shadowOf(operation).getSavedIntent();
                if (intent != null && type.equals(intent.getStringExtra("EXTRA_TYPE"))) {
                    // Runs the service as the alarm would: create, then one start command carrying
                    // the alarm's own intent, with startId 1.
                    Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
                    return;
                }
            }
            Thread.sleep(50);
            // Idling the main looper lets queued work set its alarms between scans.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no alarm " + type);
    }

    private List<JSONObject> awaitUploads() throws InterruptedException {
        // Up to 200 rounds. Each sleeps 50 ms for background threads and moves the looper clock
        // 200 ms for delayed posts, and the loop stops as soon as any upload row exists.
        for (int i = 0; i < 200 && server.store().rows("pos_uploads").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Returns whatever rows exist after the wait, which may be none; the callers assert that
        // there are some.
        return server.store().rows("pos_uploads");
    }

    /** With project_passing on (the product's setting) each item carries geo_hash. */
    @Test
    public void timedUploadStoresThePosition() throws Exception {
        locateAllDay(server);
        AppMain.logIn("13800000002", "abc123");
        // The log-in copies the schedule's type into locate_logictype.
        assertEquals("TIME", DbEditor.INSTANCE.getString("locate_logictype", ""));
        setPosition(57.64911, 10.40744);  // Wikipedia's geohash example: u4pruydqqvj

        fireAlarm("com.lorsavio.location.alarm.pre");  // the day's first alarm arms the polling alarm
        // The polling alarm can be found only after the .pre alarm has run.
        fireAlarm("com.lorsavio.location.alarm");

        List<JSONObject> rows = awaitUploads();
        assertFalse("nothing uploaded", rows.isEmpty());
        // The last row is taken, since more than one poll may have uploaded by the time the wait
        // ends.
        JSONObject row = rows.get(rows.size() - 1);
        assertEquals("emp-rep", row.getString("emp_guid"));
        // Compared within 1e-6, as the coordinates travel as doubles.
        assertEquals(57.64911, row.getDoubleValue("lat"), 1e-6);
        assertEquals(10.40744, row.getDoubleValue("lng"), 1e-6);
        String hash = row.getString("geo_hash");  // 12 characters (AmapLocatable's precision)
        // Twelve characters whose first eleven must match the known hash, so only the last
        // character may vary.
        assertTrue(hash, hash.length() == 12 && hash.startsWith("u4pruydqqvj"));
        // The remark must be an empty string; a missing field gives null and fails this check.
        assertEquals("", row.getString("locate_fail_remark"));
    }

    /** With the server's location log on, the polls are logged; the next log-in after it is switched off sends the day's log. */
    @Test
    public void theDaysLocationLogGoesToTheServerAtTheNextLogIn() throws Exception {
        locateAllDay(server);
        // The location log is switched on before the first log-in, so the polls below are logged.
        server.store().update("map_config", "map-yum", JSON.parseObject("{\"is_open_location_log\":1}"));
        AppMain.logIn("13800000002", "abc123");
        setPosition(31.2304, 121.4737);
        fireAlarm("com.lorsavio.location.alarm.pre");
        fireAlarm("com.lorsavio.location.alarm");
        assertFalse("nothing uploaded", awaitUploads().isEmpty());

        // Switching the log off and logging in again is what sends the stored log.
        server.store().update("map_config", "map-yum", JSON.parseObject("{\"is_open_location_log\":0}"));
        AppMain.logIn("13800000002", "abc123");
        // The same bounded wait as awaitUploads, here for the loc_logs table.
        for (int i = 0; i < 200 && server.store().rows("loc_logs").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        List<JSONObject> logs = server.store().rows("loc_logs");
        // Exactly one row: the day's log arrives as a single entry.
        assertEquals(1, logs.size());
        // log_date must be a four-digit year, then a two-digit month and day, joined by hyphens.
        assertTrue(logs.get(0).getString("log_date"), logs.get(0).getString("log_date").matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(logs.get(0).getString("content"), logs.get(0).getString("content").contains("上传定位数据成功"));
    }

    /** The service's 5-minute timer ends with it: the restart that onDestroy asks for starts its own. */
    @Test
    public void aDestroyedServiceLeavesNoTimerBehind() {
        // Creating and at once destroying the service is enough here; no log-in or alarm is
        // involved.
        Robolectric.buildService(ForegroundService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextScheduledTaskTime is zero when the main looper has no task left, so no timer
        // outlived the destroy and the idle.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
