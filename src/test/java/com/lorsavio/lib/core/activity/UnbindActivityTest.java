/*
 * Covers the recovery from a log-in refused because the account is bound to another device. The
 * test marks the employee as bound, logs in through the log-in screen, and taps 解绑 in the refusal
 * dialog to open the unbind screen. issuedCode reads the code the server stored for that phone. A
 * wrong code is submitted first and must be refused, then the issued one. The unbind screen's
 * result is handed back to the log-in screen, whose retried log-in must reach the main screen.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;
import com.lorsavio.yum.activity.YumLoginActivity;
import com.lorsavio.yum.activity.YumMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J4: a log-in refused for an account bound to another phone unbinds it with the texted code and logs in. */
@RunWith(RobolectricTestRunner.class)
public class UnbindActivityTest {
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

    /**
     * Returns null until the server has stored a code under the unbind key for this phone. That
     * lets the test poll on it after the unbind screen opens.
     */
    private String issuedCode() {
        JSONObject code = server.store().get("verification_codes", "unbind:13800000002");
        return code == null ? null : code.getString("code");
    }

    @Test
    public void theIssuedCodeUnbindsAndTheLogInIsRetried() throws Exception {
        JSONObject bound = new JSONObject();
        bound.put("bind_device", true);
        bound.put("bound_imei", "another-phone");
        // bind_device true together with a bound_imei of another phone is what makes the server
        // refuse the log-in.
        server.store().update("employees", "emp-rep", bound);
        // The log-in screen is built and filled by hand so the refused attempt, and later the
        // retry, run on this very instance.
        Activity login = Robolectric.buildActivity(YumLoginActivity.class).setup().get();
        ((EditText) login.findViewById(com.lorsavio.yum.R.id.staff_code)).setText("13800000002");
        ((EditText) login.findViewById(com.lorsavio.yum.R.id.paw)).setText("abc123");
        AppMain.tap(login.findViewById(com.lorsavio.yum.R.id.login_but));
        com.lorsavio.lib.core.Screens.await("the bound-device answer", 
                () -> Screens.dialogShows("账号已绑定其他设备，请先解绑后再登录"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.tapText(dialog.getWindow().getDecorView(), "解绑");
        Intent next = AppMain.awaitNextScreen();
        assertEquals(UnbindActivity.class.getName(), next.getComponent().getClassName());
        Activity unbind = AppMain.open(next);
        // Opening the unbind screen is what has the code sent, so the test waits for it to be
        // stored.
        com.lorsavio.lib.core.Screens.await("the code sent", () -> issuedCode() != null);

        EditText code = unbind.findViewById(R.id.checkNumView);
        // Picks a six-digit code that cannot match: if the issued code is 000000 it types 111111,
        // otherwise 000000.
        code.setText(issuedCode().equals("000000") ? "111111" : "000000");
        AppMain.tap(unbind.findViewById(R.id.submitBtn));
        com.lorsavio.lib.core.Screens.await("the refusal", () -> Screens.dialogShows("验证码不正确"));
        // A refused code leaves the unbind screen open for another try.
        assertFalse(unbind.isFinishing());

        code.setText(issuedCode());
        AppMain.tap(unbind.findViewById(R.id.submitBtn));
        com.lorsavio.lib.core.Screens.await("the unbinding", unbind::isFinishing);
        // The right code closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(unbind).getResultCode());
        // receiveResult hands that code to the log-in screen with the intent that started the
        // unbind screen, as a returning request would.
        shadowOf(login).receiveResult(next, shadowOf(unbind).getResultCode(), null);
        Intent main = AppMain.awaitNextScreen();
        // A null intent means the retried log-in started no screen.
        assertNotNull("the retried log-in reached no screen", main);
        assertTrue(AppMain.open(main) instanceof YumMainActivity);
        assertNotNull(server.store().get("employees", "emp-rep").getString("bound_imei"));
    }
}
