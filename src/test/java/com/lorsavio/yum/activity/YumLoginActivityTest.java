package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: log in, load the data, reach the main screen. */
@RunWith(RobolectricTestRunner.class)
public class YumLoginActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent logIn(String mobile, String password) throws Exception {
        Activity login = Robolectric.buildActivity(YumLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.staff_code)).setText(mobile);
        ((EditText) login.findViewById(R.id.paw)).setText(password);
        AppMain.tap(login.findViewById(R.id.login_but));
        return AppMain.awaitNextScreen();
    }

    @Test
    public void repLogsInLoadsDataAndReachesMain() throws Exception {
        Intent main = logIn("13800000002", "abc123");
        assertNotNull("login started nothing", main);
        assertEquals(YumMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("emp-rep", DbEditor.INSTANCE.getString("userGuid", ""));
        AppMain.open(main);
    }
}
