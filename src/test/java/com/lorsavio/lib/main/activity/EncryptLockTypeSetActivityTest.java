/*
 * Sets each app-lock type from the settings screen and checks that the next launch demands it,
 * against a stub server started fresh for each test. chooseLockType logs in, opens the lock-type
 * list and taps a type. type taps keypad digits, and draw replays touch events over a 3x3 gesture
 * grid. Setting a number or pattern needs two matching entries; a mismatch leaves the lock type at
 * 0. On the next launch the lock screen comes before the login screen, and a wrong entry starts no
 * screen.
 */
package com.lorsavio.lib.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.lib.main.R;
import com.lorsavio.lib.tool.util.EncryptLockMgr;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;
import com.lorsavio.yum.activity.YumLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: set a number lock from the settings screen; the next start asks for it and refuses a wrong
 * number (the product switches the app lock on: project_enable_encryptlock).
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptLockTypeSetActivityTest {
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

    /** Logs the rep in, opens settings → the lock types and taps this type; answers the lock-type screen. */
    private static Activity chooseLockType(int lockView) throws Exception {
        // Settings are reached through a fresh login, so each call starts a new session.
        Activity settings = Screens.openSettings(AppMain.logIn("13800000002", "abc123"));
        AppMain.tap(settings.findViewById(R.id.encryptLockSetView));
        Activity types = AppMain.open(AppMain.awaitNextScreen());
        // Tapping a type opens that type's setup screen, which the caller picks up from
        // awaitNextScreen; the fingerprint type asks the sensor instead.
        AppMain.tap(types.findViewById(lockView));
        return types;
    }

    /** Types digits on the number lock's keypad. */
    private static void type(Activity lock, String digits) {
        // Runs pending main-thread work first, so the keypad is in place before its keys are
        // searched.
        Screens.idle();
        RecyclerView pad = lock.findViewById(R.id.numberLockView);
        for (char c : digits.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                // Each digit is compared with every key's label and taps the matching key; a digit
                // with no matching key taps nothing and fails silently.
                TextView key = pad.getChildAt(i).findViewById(R.id.numContentView);
                if (key.getText().toString().equals(String.valueOf(c))) AppMain.tapShown(key);
            }
        }
    }

    /** Draws a pattern through these cells (0..8, row by row) on the gesture lock. */
    private static void draw(Activity lock, int... cells) {
        Screens.idle();
        com.github.ihsg.patternlocker.PatternLockerView view = lock.findViewById(R.id.gestureLockView);
        // A fixed 900x900 layout makes each grid cell 300 px wide, so a touch at the cell's centre
        // lands on it.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 900, 900);
        for (int i = 0; i < cells.length; i++) {
            // The first point presses down and later points move, so the cells join into one
            // stroke.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            // Cell n has column n % 3 and row n / 3; for example, cell 5 gives x = 150 + 300·2 =
            // 750 and y = 150 + 300·1 = 450.
            float x = 150 + 300 * (cells[i] % 3), y = 150 + 300 * (cells[i] / 3);
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, action, x, y, 0));
            if (i == cells.length - 1) {
                // Lifting at the last point ends the stroke so the lock checks the pattern.
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String alert(Activity lock) {
        return ((TextView) lock.findViewById(R.id.lockAlertView)).getText().toString();
    }

    @Test
    public void numberLockSetInSettingsIsAskedForAtTheNextStart() throws Exception {
        chooseLockType(R.id.numberLockView);
        Activity set = AppMain.open(AppMain.awaitNextScreen());
        type(set, "1357");
        // The first entry is only held; the screen asks for the same number again.
        assertEquals("请再次输入数字密码", alert(set));
        type(set, "1357");
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("设置成功"));
        // Type 2 is the number lock, as this test reads it; the gesture and fingerprint tests
        // expect 1 and 3.
        assertEquals(2, EncryptLockMgr.getLockType());

        // the next start asks for the number before the login screen
        Intent next = AppMain.launch();
        assertEquals(EncryptLockSetActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = AppMain.open(next);
        type(lock, "2468");
        assertEquals("密码输入错误，请重新输入", alert(lock));
        // A wrong number shows the alert and opens nothing.
        assertNull(AppMain.awaitNextScreen());
        type(lock, "1357");
        next = AppMain.awaitNextScreen();
        assertNotNull(next);
        assertEquals(YumLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gestureLockSetInSettingsIsAskedForAtTheNextStart() throws Exception {
        chooseLockType(R.id.gestureLockView);
        Activity set = AppMain.open(AppMain.awaitNextScreen());
        // Top row left to right, then down the right column.
        draw(set, 0, 1, 2, 5, 8);
        assertEquals("请再次绘制解锁图案", gestureAlert(set));
        draw(set, 0, 1, 2, 5, 8);
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("设置成功"));
        assertEquals(1, EncryptLockMgr.getLockType());

        Intent next = AppMain.launch();
        assertEquals(EncryptLockSetActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = AppMain.open(next);
        // Down the left column and along the bottom, a different pattern ending on the same cell.
        draw(lock, 0, 3, 6, 7, 8);
        assertEquals("图案绘制错误，请重新绘制", gestureAlert(lock));
        assertNull(AppMain.awaitNextScreen());
        draw(lock, 0, 1, 2, 5, 8);
        next = AppMain.awaitNextScreen();
        assertNotNull(next);
        assertEquals(YumLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String gestureAlert(Activity lock) {
        return ((TextView) lock.findViewById(R.id.lockAlertView2)).getText().toString();
    }

    @Test
    public void fingerprintLockSetInSettingsIsAskedForAtTheNextStart() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The device must report a fingerprint feature, detected hardware and an enrolled print
        // for the fingerprint type to be offered.
        org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Activity types = chooseLockType(R.id.fingerprintLockView);
        Screens.idle();
        // A successful scan sets the lock type to 3 and closes the type list.
        sensor.authenticationSucceeds();
        Screens.idle();
        assertEquals(3, EncryptLockMgr.getLockType());
        assertTrue(types.isFinishing());

        Intent next = AppMain.launch();
        assertEquals(EncryptLockSetActivity.class.getName(), next.getComponent().getClassName());
        AppMain.open(next);
        Screens.idle();
        // A failed scan leaves the lock screen in place.
        sensor.authenticationFails();
        assertNull(AppMain.awaitNextScreen());
        sensor.authenticationSucceeds();
        next = AppMain.awaitNextScreen();
        assertNotNull(next);
        assertEquals(YumLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDifferentConfirmationSetsNoLock() throws Exception {
        chooseLockType(R.id.numberLockView);
        Activity set = AppMain.open(AppMain.awaitNextScreen());
        type(set, "1357");
        // The confirmation differs in its last digit, so nothing is saved.
        type(set, "1358");
        assertEquals("与上次输入不一致，请重新输入", alert(set));
        // The lock type stays at 0 after a mismatch, so the next start needs no lock.
        assertEquals(0, EncryptLockMgr.getLockType());
    }
}
