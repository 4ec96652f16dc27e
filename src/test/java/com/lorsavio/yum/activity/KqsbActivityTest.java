/*
 * Tests the older attendance screen reached from 考勤上报, with the device and the geocoder both
 * placed at one spot. A sign-in without a photo is refused with a dialog. A sign-in with a photo
 * stores one atten_signs row holding the geocoded address and no sign-out time. A later sign-out
 * fills that same row instead of adding one. The helper open waits until the confirm button shows
 * the expected label, which tells whether the screen is in its sign-in or sign-out state.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.core.activity.KqsbActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceCamera;
import com.lorsavio.yum.DeviceGeocoder;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J8, the old sign in / out: 考勤上报 → KqsbActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class KqsbActivityTest {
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
    public void theRepSignsInWithAPhotoThenSignsOut() throws Exception {
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2356, 121.5056);
        // DeviceGeocoder answers any position with the places added, so this address line is what
        // the stored row must carry.
        DeviceGeocoder.addPlace("世纪大道", "上海市浦东新区世纪大道100号", 31.2356, 121.5056);
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity screen = open(main, "确认签到");
        AppMain.tap(screen.findViewById(R.id.visipic_confirm));
        // The first tap has no photo yet, so a dialog asks for one.
        assertTrue(dialogText(), dialogText().contains("请拍摄签到照片"));

        DeviceCamera.addPhoto(screen, screen.findViewById(R.id.kqsb_image));
        AppMain.tap(screen.findViewById(R.id.visipic_confirm));
        Screens.await("the sign-in is stored", () -> !server.store().rows("atten_signs").isEmpty());
        JSONObject row = server.store().rows("atten_signs").get(0);
        assertEquals("emp-rep", row.getString("emp_guid"));
        assertEquals(0, row.getIntValue("signin_flag"));
        assertEquals("上海市浦东新区世纪大道100号", row.getString("signAddress"));
        assertNull(row.getString("signouttime"));

        // Opening the screen again waits for 确认签退, which shows the screen knows of the stored
        // sign-in.
        Activity again = open(main, "确认签退");
        DeviceCamera.addPhoto(again, again.findViewById(R.id.kqsb_image));
        AppMain.tap(again.findViewById(R.id.visipic_confirm));
        // The sign-out is awaited on the first row's signouttime, and the size check below proves
        // no second row was added.
        Screens.await("the sign-out is stored", () -> server.store().rows("atten_signs").get(0).getString("signouttime") != null);
        List<JSONObject> rows = server.store().rows("atten_signs");
        assertEquals(1, rows.size());
    }

    /** The menu entry 考勤上报, once the screen shows the expected button. */
    private static Activity open(Activity main, String button) throws Exception {
        android.content.Intent intent = AppMain.tapMenu(main, "考勤上报");
        assertNotNull(intent);
        Activity screen = AppMain.open(intent);
        assertTrue(screen instanceof KqsbActivity);
        // Waits until the confirm button's texts include the expected label, then idles further
        // before returning the screen.
        Screens.await(button, () -> Screens.texts(screen.findViewById(R.id.visipic_confirm)).contains(button));
        PassingAttendanceClockInNewActivityTest.idle(20);
        return screen;
    }

    private static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was shown, so the caller's contains check fails with a
        // readable message.
        return dialog == null ? "" : Screens.texts(dialog.getWindow().getDecorView()).toString();
    }
}
