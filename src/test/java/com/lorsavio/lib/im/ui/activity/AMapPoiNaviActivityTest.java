package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J38: a place sent in the chat opens on the map screen with its name and address. */
@RunWith(RobolectricTestRunner.class)
public class AMapPoiNaviActivityTest {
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
    public void aPlaceSentInTheChatOpensOnTheMap() throws Exception {
        ForegroundServiceTest.setPosition(31.2397, 121.4900);
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.tapMore(chat, R.id.btn_location);
        Intent toPicker = AppMain.awaitNextScreen();
        assertEquals(AMapSelectPoiActivity.class.getName(), toPicker.getComponent().getClassName());
        // the picker's answer (AMapSelectPoiActivityTest drives the picker itself): the place and its map shot
        File shot = new File(chat.getCacheDir(), "map.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PoiInfo place = new PoiInfo();
        place.setName("和平饭店");
        place.setAddr("上海市黄浦区南京东路20号");
        place.setLat(31.2400);
        place.setLng(121.4905);
        place.setThumbnail(shot.getPath());
        shadowOf(chat).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECTDATA", place));
        ImTestScreens.settle();
        assertEquals(1, server.store().rows("im_messages").size());

        AppMain.tap(chat.findViewById(R.id.iv_sendPicture));
        Intent toMap = AppMain.awaitNextScreen();
        assertEquals(AMapPoiNaviActivity.class.getName(), toMap.getComponent().getClassName());
        Activity map = AppMain.open(toMap);
        assertTrue(Screens.texts(map.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("位置信息", "和平饭店", "上海市黄浦区南京东路20号")));

        // routes need AMap's servers, which the stand-in has not: the screen says so
        Screens.await("the device's position", () -> {
            AppMain.tap(map.findViewById(R.id.poi_navibtn));
            return com.lorsavio.yum.Screens.lastToast().contains("网络异常，路线导航失败！");
        });
    }
}
