/*
 * Checks the reaction to a session taken over by another phone. The rep is limited to one device
 * and logs in, then the login_sessions row is rewritten with another device and token. A password
 * change submitted afterwards must lead to LoginConflictAlertActivity, whose dialog says
 * 您的账号已在其他设备登录. A fresh log-in with the old password must still reach YumMainActivity, showing
 * that the change was not applied.
 */
package com.lorsavio.lib.net.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormEditTextView;
import com.lorsavio.lib.core.R;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J6: an answer with code 10001 (the account logged in on another phone) opens the login-conflict screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginConflictAlertActivityTest {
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
    public void aCallAfterALogInOnAnotherPhoneOpensTheConflictScreen() throws Exception {
        JSONObject single = new JSONObject();
        single.put("single_device", true);
        // single_device is set before the log-in; the session rewritten below then belongs to
        // another phone.
        server.store().update("employees", "emp-rep", single);
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        // the same account logs in on another phone (its session: that phone, a new token)
        JSONObject other = new JSONObject();
        other.put("device", "another-phone");
        other.put("token", "token-of-another-phone");
        server.store().update("login_sessions", "emp-rep", other);

        // Any server call would trigger the answer. A password change is used because whether it
        // took effect can be checked by logging in again.
        AppMain.tap(settings.findViewById(R.id.modifyPwdView));
        Activity modify = AppMain.open(AppMain.awaitNextScreen());
        ((FormEditTextView) modify.findViewById(R.id.oldPwdView)).setContent("abc123");
        ((FormEditTextView) modify.findViewById(R.id.newPwdView)).setContent("xyz789");
        ((FormEditTextView) modify.findViewById(R.id.checkPwdView)).setContent("xyz789");
        AppMain.tap(modify.findViewById(R.id.modify_submit));

        Intent next = AppMain.awaitNextScreen();
        assertNotNull("no screen after the 10001 answer", next);
        assertEquals(LoginConflictAlertActivity.class.getName(), next.getComponent().getClassName());
        Activity conflict = AppMain.open(next);
        // The conflict screen shows its message in a dialog, so the texts are read from the latest
        // dialog's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The failure message lists every text found in the dialog, so a mismatch shows what was
        // actually said.
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).toString(),
                Screens.texts(dialog.getWindow().getDecorView()).contains("您的账号已在其他设备登录"));
        // Finished before the new log-in so the conflict screen is not left open behind it.
        conflict.finish();
        // the change was not made
        assertEquals(com.lorsavio.yum.activity.YumMainActivity.class.getName(),
                AppMain.logIn("13800000002", "abc123").getClass().getName());
    }
}
