/*
 * Drives the visit plan's day screen into the place picker and back. The device position and two
 * geocoder places are set before login, so the picker can list the places around the device. The
 * test opens the visit plan from the menu, taps a day cell in the first week to reach
 * VisitPlanSelectedStoreActivity, and taps its locate layout to start the picker. It then picks
 * the third entry, confirms with the top bar's right button, and checks the returned PoiInfo's
 * name and coordinates and the name shown on the day screen. Location permissions are granted in
 * setUp.
 */
package com.lorsavio.lib.component.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.core.visitplan.activity.VisitPlanSelectedStoreActivity;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceGeocoder;
import com.lorsavio.lib.core.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J38: the visit plan's day screen picks its starting place from the places around the device's position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AMapSelectPoiActivityTest {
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
        AppMain.endProcess();
    }

    @Test
    public void aPlacePickedFromTheListGoesBackWithItsNameAndPosition() throws Exception {
        // The first place sits exactly at the device position, and the second lies 0.0003 north
        // and 0.0005 east of it.
        ForegroundServiceTest.setPosition(31.2397, 121.4900);
        DeviceGeocoder.addPlace("南京东路步行街", "上海市黄浦区南京东路", 31.2397, 121.4900);
        DeviceGeocoder.addPlace("和平饭店", "上海市黄浦区南京东路20号", 31.2400, 121.4905);
        Activity main = AppMain.logIn("13800000003", "abc123");
        Activity plan = AppMain.open(AppMain.tapMenu(main, "制定拜访计划"));
        android.view.ViewGroup week = plan.findViewById(R.id.panel_first_week);
        // Taps the first child of the week panel's second child, which must open the day screen
        // asserted below.
        AppMain.tap(((android.view.ViewGroup) week.getChildAt(1)).getChildAt(0));
        Activity day = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(VisitPlanSelectedStoreActivity.class, day.getClass());

        AppMain.tapShown(day.findViewById(R.id.locateLayout));
        Intent toPicker = AppMain.awaitNextScreen();
        Activity picker = AppMain.open(toPicker);
        ListView list = picker.findViewById(R.id.panel_listview);
        // the map centres on the device's position; the places around it follow the current one
        Screens.await("the places", () -> list.getAdapter().getCount() == 3);
        assertEquals("南京东路步行街", ((PoiInfo) list.getAdapter().getItem(1)).getName());
        // Row 2 is the second place added; it is only selected here and returned when the top
        // bar's right button is tapped.
        Screens.tapRow(list, 2);
        AppMain.tap(picker.findViewById(R.id.panel_top).findViewById(R.id.right_layout));
        Screens.await("the choice", picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        PoiInfo chosen = (PoiInfo) result.getSerializableExtra("EXTRA_SELECTDATA");
        assertEquals("和平饭店", chosen.getName());
        // The coordinates are doubles, so they are compared within 1e-6 rather than exactly.
        assertEquals(31.2400, chosen.getLat(), 1e-6);
        assertEquals(121.4905, chosen.getLng(), 1e-6);
        shadowOf(day).receiveResult(toPicker, Activity.RESULT_OK, result);
        // After the forwarded result, the day screen's locate view shows the picked place's name.
        assertEquals("和平饭店", ((TextView) day.findViewById(R.id.locateView)).getText().toString());
    }
}
