/*
 * Drives the about screen end to end under Robolectric against a local stub server. Each test
 * starts the server, points the app at it, reaches the about screen through openAbout, then taps
 * the version check. The upgrade record the server holds decides the outcome: a seeded newer
 * record leads to the upgrade alert screen, and the untouched record yields a toast. tearDown runs
 * after every test, stopping the server and ending the app process.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.net.activity.UpgradeAlertActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: me tab → about → 检测更新 asks the upgrade address (res/raw/config's prop_upgrade_version_url,
 * loopback port 18080, so the stand-in listens there) and shows the newer version it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemAboutActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Unlike the no-argument startServer, this overload takes a fixed port, because the check
        // only reaches a server listening on the port its address names.
        server = AppMain.startServer(18080);
        // The app is pointed at the server before any log-in, so the requests made by the screens
        // opened later go to it.
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /**
     * Logs in, switches to the me tab, opens the about item, and checks that the version shown
     * ends in " 1.0". The remaining test steps assume that installed version.
     */
    private Activity openAbout() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_me));
        // Lets the tab switch settle before the about item is looked up in the main screen.
        Screens.idle();
        AppMain.tap(main.findViewById(R.id.item_systemabout));
        Intent next = AppMain.awaitNextScreen();
        Activity about = AppMain.open(next);
        // The failure message lists every text on the about screen, so a mismatch shows what was
        // displayed instead.
        assertTrue(Screens.texts(about.getWindow().getDecorView()).toString(),
                ((TextView) about.findViewById(R.id.versionView)).getText().toString().endsWith(" 1.0"));
        return about;
    }

    @Test
    public void aNewerVersionOpensTheUpgradeAlert() throws Exception {
        // android_version_new 2 ranks above the installed version, android_version_app "1.1"
        // becomes the alert's "v1.1", and the remark is shown as given.
        JSONObject v = new JSONObject();
        v.put("android_version_new", 2);
        v.put("android_version_app", "1.1");
        v.put("android_remark", "拜访计划可按周复制");
        // The record is replaced before log-in, so the check tapped later reads the newer version.
        server.store().update("upgrade_versions", "upgrade-android", v);
        Activity about = openAbout();
        AppMain.tap(about.findViewById(R.id.versionCheckView));
        Intent next = AppMain.awaitNextScreen();
        assertEquals(UpgradeAlertActivity.class.getName(), next.getComponent().getClassName());
        Activity alert = AppMain.open(next);
        assertEquals("最新版本：v1.1", ((TextView) alert.findViewById(R.id.newVersionView)).getText().toString());
        assertEquals("拜访计划可按周复制", ((TextView) alert.findViewById(R.id.remarkView)).getText().toString());
    }

    @Test
    public void theSameVersionIsNoUpgrade() throws Exception {
        Activity about = openAbout();
        AppMain.tap(about.findViewById(R.id.versionCheckView));
        // Nothing is seeded, so the server answers with the installed version; no screen opens and
        // the test waits for the toast instead.
        com.lorsavio.lib.core.Screens.await("the answer", () -> Screens.lastToast().contains("当前已是最新版本"));
    }
}
