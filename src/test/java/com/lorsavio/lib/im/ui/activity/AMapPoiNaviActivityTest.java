/*
 * Checks that a place picked from the chat's location picker is sent as a chat message and opens
 * on the map screen with its name and address. The test sets the device's position and a geocoded
 * place near it, picks that place in the picker, and hands the picker's result back to the chat.
 * It then taps the message and checks the map screen's texts and the toast its navigation button
 * shows.
 */
package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceGeocoder;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** J38: a place sent in the chat opens on the map screen with its name and address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class AMapPoiNaviActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        // Without these grants the picker would have no device position to list places around.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void aPlaceSentInTheChatOpensOnTheMap() throws Exception {
        // The device sits a few hundred metres from the place added on the next line, so the place
        // is in the picker's list of nearby places.
        ForegroundServiceTest.setPosition(31.2397, 121.4900);
        DeviceGeocoder.addPlace("和平饭店", "上海市黄浦区南京东路20号", 31.2400, 121.4905);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the picker keeps its map shot there
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.tapMore(chat, R.id.btn_location);
        Intent toPicker = AppMain.awaitNextScreen();
        assertEquals(AMapSelectPoiActivity.class.getName(), toPicker.getComponent().getClassName());
        // the place picked in the picker's list of places around the device
        Activity picker = AppMain.open(toPicker);
        ListView places = picker.findViewById(R.id.panel_listview);
        Screens.await("the places", () -> Screens.rows(places).stream().anyMatch(row -> row.contains("和平饭店")));
        // The row index is searched for because the place's position in the list is not fixed.
        int i = 0;
        while (!Screens.rows(places).get(i).contains("和平饭店")) i++;
        Screens.tapRow(places, i);
        AppMain.tap(picker.findViewById(R.id.panel_top).findViewById(R.id.right_layout));
        Screens.await("the choice", picker::isFinishing);
        // The picker's result is delivered to the chat by hand, using the intent it was started
        // with, which is how the chat receives the picked place.
        shadowOf(chat).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ImTestScreens.settle();
        // Exactly one chat message, the location, reached the server.
        assertEquals(1, server.store().rows("im_messages").size());

        // Tapping the location message's picture is what starts the map screen.
        AppMain.tap(chat.findViewById(R.id.iv_sendPicture));
        Intent toMap = AppMain.awaitNextScreen();
        assertEquals(AMapPoiNaviActivity.class.getName(), toMap.getComponent().getClassName());
        Activity map = AppMain.open(toMap);
        assertTrue(Screens.texts(map.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("位置信息", "和平饭店", "上海市黄浦区南京东路20号")));

        // routes need AMap's servers, which the stand-in has not: the screen says so
        Screens.await("the device's position", () -> {
            // The tap is repeated inside the wait until the toast appears, since the button can
            // only act once the device's position is known.
            AppMain.tapShown(map.findViewById(R.id.poi_navibtn));
            return com.lorsavio.yum.Screens.lastToast().contains("网络异常，路线导航失败！");
        });
    }
}
