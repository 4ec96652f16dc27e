package com.lorsavio.lib.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.yum.AppMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the program starts as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void freshInstallLaunchLeadsToLogin() throws Exception {
        Intent next = AppMain.launch();
        assertNotNull("WelcomeActivity started nothing", next);
        assertEquals("com.lorsavio.yum.activity.YumLoginActivity", next.getComponent().getClassName());
        // the last step of the start's init block, which a failure earlier in it skips
        assertEquals("1.0", DbEditor.INSTANCE.getString("{app_curr_versionName}", ""));
    }
}
