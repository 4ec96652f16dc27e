/*
 * Resets a forgotten password through FindBackPwdActivity and ResetPwdActivity, against a stub
 * server that keeps the issued code in its store. submitCode fills in tenant and number, asks for
 * a code, waits until the server has stored one, then submits either that code or a given wrong
 * one. The first test completes the reset and proves it with a log-in using the new password; the
 * second expects a refusal dialog and no next screen.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.R;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;
import com.lorsavio.yum.activity.YumMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J4: a forgotten password is reset with the code the server texts; the next log-in needs the new
 * one. Nothing in the app opens FindBackPwdActivity, so the test starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FindBackPwdActivityTest {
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

    private String issuedCode() {
        // The code is kept in verification_codes under the key reset: plus the number; null means
        // that none was issued or that it was used up.
        JSONObject code = server.store().get("verification_codes", "reset:13800000002");
        return code == null ? null : code.getString("code");
    }

    /** Opens the screen, asks for a code for the rep's number and submits this code (null: the one issued). */
    private Activity submitCode(String code) throws Exception {
        Activity find = AppMain.open(new Intent(RuntimeEnvironment.getApplication(), FindBackPwdActivity.class));
        ((EditText) find.findViewById(R.id.tenantView)).setText("yum");
        ((EditText) find.findViewById(R.id.mobileView)).setText("13800000002");
        AppMain.tap(find.findViewById(R.id.refreshBtn));
        // The code request goes over the network, so the test polls the server store until the
        // code appears.
        com.lorsavio.lib.core.Screens.await("the code sent", () -> issuedCode() != null);
        ((EditText) find.findViewById(R.id.checkNumView)).setText(code == null ? issuedCode() : code);
        AppMain.tap(find.findViewById(R.id.submitBtn));
        return find;
    }

    @Test
    public void theIssuedCodeResetsThePassword() throws Exception {
        submitCode(null);
        // The right code moves on to the reset screen, whose intent awaitNextScreen returns.
        Intent next = AppMain.awaitNextScreen();
        assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());
        Activity reset = AppMain.open(next);
        ((EditText) reset.findViewById(R.id.newPwdView)).setText("new456");
        ((EditText) reset.findViewById(R.id.newPwdView2)).setText("new456");
        AppMain.tap(reset.findViewById(R.id.submitBtn));
        // The test treats the screen's finishing as the sign that the reset request has completed.
        com.lorsavio.lib.core.Screens.await("the reset", reset::isFinishing);
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("重设密码成功"));
        // A code works once: after the reset the server no longer holds it.
        assertNull("the code is used up", issuedCode());
        assertTrue(AppMain.logIn("13800000002", "new456") instanceof YumMainActivity);
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        submitCode("999999x");
        com.lorsavio.lib.core.Screens.await("the refusal", () -> Screens.dialogShows("验证码不正确"));
        // null here means the refused code started no screen.
        assertNull(AppMain.awaitNextScreen());
    }
}
