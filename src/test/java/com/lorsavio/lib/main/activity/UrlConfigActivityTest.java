/*
 * Checks the hidden server-address screen opened from the login logo. openConfig taps the logo
 * eight times and opens whatever activity that started. Each test then ticks the local-server
 * option and taps keep. A full IP and port are stored as httpurl_action, and the following log-in
 * reaches the StubServer there. A missing IP shows a toast, keeps the screen open and leaves the
 * address pointAt stored.
 */
package com.lorsavio.lib.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumLoginActivity;
import com.lorsavio.yum.activity.YumMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: eight quick taps on the login screen open the server address setting; the next login uses it. */
@RunWith(RobolectricTestRunner.class)
public class UrlConfigActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        // The null check covers a test that fails before its server is started.
        if (server != null) server.stop();
        AppMain.endProcess();
    }

    /** Eight quick taps on the login screen's logo: the address setting. */
    private static Activity openConfig(Activity login) throws Exception {
        View logo = login.findViewById(R.id.urlCfgView);
        AppMain.tapShown(logo);
        // i runs from 1 to 7: seven clicks after the first tap, eight in all.
        for (int i = 1; i < 8; i++) logo.performClick(); // the same logo, tapped quickly
        // The intent the application last started; null means the taps started no activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("eight taps opened nothing", next);
        assertEquals(UrlConfigActivity.class.getName(), next.getComponent().getClassName());
        return AppMain.open(next);
    }

    @Test
    public void addressSetThereIsTheOneTheLoginGoesTo() throws Exception {
        server = AppMain.startServer();
        // Only the port comes from the server's base URL; the IP typed below is the loopback
        // address.
        int port = Uri.parse(server.getBaseUrl()).getPort();

        // No pointAt in this test, so the login can reach the server only through the address
        // saved on the config screen.
        Activity login = Robolectric.buildActivity(YumLoginActivity.class).setup().get();
        Activity config = openConfig(login);
        ((RadioButton) config.findViewById(R.id.local_fuwu)).setChecked(true);
        ((EditText) config.findViewById(R.id.local_ip)).setText("127.0.0.1");
        ((EditText) config.findViewById(R.id.port)).setText(String.valueOf(port));
        AppMain.tap(config.findViewById(R.id.keep));
        assertEquals("http://127.0.0.1:" + port, DbEditor.INSTANCE.getString("httpurl_action", ""));

        ((EditText) login.findViewById(R.id.staff_code)).setText("13800000002");
        ((EditText) login.findViewById(R.id.paw)).setText("abc123");
        AppMain.tap(login.findViewById(R.id.login_but));
        Intent main = AppMain.awaitNextScreen();
        assertNotNull("the login did not reach the server at the address set", main);
        assertEquals(YumMainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void aLocalAddressWithoutAnIpIsNotSaved() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        Activity config = openConfig(Robolectric.buildActivity(YumLoginActivity.class).setup().get());
        ((RadioButton) config.findViewById(R.id.local_fuwu)).setChecked(true);
        AppMain.tap(config.findViewById(R.id.keep));
        assertEquals("请输入IP地址", com.lorsavio.yum.Screens.lastToast());
        assertFalse(config.isFinishing());
        // The stored address is still the one pointAt wrote, which shows that keep saved nothing.
        assertEquals(server.getBaseUrl(), DbEditor.INSTANCE.getString("httpurl_action", ""));
    }
}
