/*
 * Changes the password from the settings screen and checks both the server's outcome and the
 * screen's own refusals. openModifyPwd logs in, opens settings and follows the modify-password
 * entry to its screen; fill sets the old, new and repeated passwords and taps submit. Each test
 * starts its own stub server, so a password changed in one test does not carry over to the next.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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

/** J4: change the password from the settings screen; the next log-in needs the new one. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPwdActivityTest {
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

    private Activity openModifyPwd() throws Exception {
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        AppMain.tap(settings.findViewById(R.id.modifyPwdView));
        Intent next = AppMain.awaitNextScreen();
        // Fails here if the settings entry started no screen.
        assertNotNull(next);
        return AppMain.open(next);
    }

    private static void fill(Activity a, String oldPwd, String newPwd, String check) {
        ((FormEditTextView) a.findViewById(R.id.oldPwdView)).setContent(oldPwd);
        ((FormEditTextView) a.findViewById(R.id.newPwdView)).setContent(newPwd);
        ((FormEditTextView) a.findViewById(R.id.checkPwdView)).setContent(check);
        AppMain.tap(a.findViewById(R.id.modify_submit));
    }

    @Test
    public void changedPasswordIsTheOneTheNextLogInNeeds() throws Exception {
        Activity modify = openModifyPwd();
        fill(modify, "abc123", "xyz789", "xyz789");
        // The returned intent is not used; the toast and finishing checks come after this call.
        AppMain.awaitNextScreen();
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("密码修改成功"));
        assertTrue(modify.isFinishing());
        // A log-in with the new password must land on the main screen.
        assertEquals(com.lorsavio.yum.activity.YumMainActivity.class.getName(),
                AppMain.logIn("13800000002", "xyz789").getClass().getName());
        // A refused log-in is expected to raise an AssertionError, which the catch swallows; if
        // the old password still works, the IllegalStateException is not caught by that catch and
        // fails the test.
        try {
            AppMain.logIn("13800000002", "abc123");
            throw new IllegalStateException("the old password still logs in");
        } catch (AssertionError expected) {
            // the old password is refused
        }
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        Activity modify = openModifyPwd();
        fill(modify, "abc999", "xyz789", "xyz789");
        // Checked right after the tap, without waiting for a server answer.
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("旧密码不正确"));
        assertNull(AppMain.awaitNextScreen());
    }

    /** The Passing product sends the change to the cloud path, whose answer refuses a digits-only password. */
    @Test
    public void aPasswordOfDigitsOnlyOrDifferingChecksIsRefused() throws Exception {
        Activity modify = openModifyPwd();
        fill(modify, "abc123", "123456", "123456");
        // The refusal comes as a dialog; its texts are joined and searched, and the check is
        // polled until the latest dialog holds that message.
        com.lorsavio.lib.core.Screens.await("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && String.join("", Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                        .contains("密码格式为6至20位字母与数字的组合"));
        // The same screen is filled again: a repeated password that differs is refused with a
        // toast, checked without waiting.
        fill(modify, "abc123", "xyz789", "xyz788");
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("两次输入的新密码不相同"));
    }
}
