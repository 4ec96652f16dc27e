/*
 * Runs an avatar change from the me tab through to the server. One device photo is prepared, and
 * row 0 of the avatar's popup menu starts PhotoWallActivity for a result;
 * PhotoWallActivityTest.pick returns the photo. The app then starts the CROP action with an output
 * URI. The test plays the crop app by writing a JPEG to that URI and sending RESULT_OK, then waits
 * until the employee's icon on the server is an http URL. That URL must be the avatar view's tag
 * and end with the id of the single im_files row sent by emp-rep.
 */
package com.lorsavio.lib.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.component.pickimg.PhotoWallActivityTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * J6: me tab → the avatar → 选择本地图片 → a photo picked on the photo wall → (the system crop app
 * answers) → the picture goes up with im-send-byte and becomes the user's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutMeFragmentTest {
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
     * Writes a 64 by 64 single-colour JPEG at quality 90 to the given path, creating parent
     * folders first. The app then finds a real image where the crop app would have saved one.
     */
    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Depth-first search for the first ListView under v; returns null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void aPickedPictureBecomesTheAvatar() throws Exception {
        // One photo on the device, so index 0 on the wall is the only choice.
        PhotoWallActivityTest.devicePhotos(1);
        Activity main = AppMain.logIn("13800000002", "abc123");
        // Camera and storage permissions are granted before the avatar tap, so the picking flow
        // runs with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        AppMain.tap(main.findViewById(R.id.radio_me));
        Screens.idle();
        View avatar = main.findViewById(R.id.user_avatar);
        AppMain.tap(avatar);
        Screens.idle();
        // The avatar opens a popup window, not a dialog, so its menu is the ListView found inside
        // the popup's content view.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        com.lorsavio.lib.core.Screens.tapRow(menu, 0);

        ShadowActivity shadow = shadowOf(main);
        // Both the wall and the crop are started for a result from the main activity, so they are
        // read from its shadow in that order.
        ShadowActivity.IntentForResult wall = shadow.getNextStartedActivityForResult();
        assertEquals(PhotoWallActivity.class.getName(), wall.intent.getComponent().getClassName());
        PhotoWallActivityTest.pick(main, wall.intent, 0);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // No crop app runs; the file it would write is created at the EXTRA_OUTPUT path the app
        // chose.
        picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result intent is empty; the picture exists only in the file at the output path.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // String.valueOf turns a missing icon into "null". The check then stays false until the
        // upload is done, instead of throwing.
        com.lorsavio.lib.core.Screens.await("the new icon", () ->
                String.valueOf(server.store().get("employees", "emp-rep").getString("icon")).startsWith("http"));
        String icon = server.store().get("employees", "emp-rep").getString("icon");
        assertEquals(icon, avatar.getTag());
        List<JSONObject> files = server.store().rows("im_files");
        assertEquals(1, files.size());
        assertEquals("emp-rep", files.get(0).getString("from_user"));
        // The icon URL names the uploaded file by its guid: a guid g1, for example, gives a URL
        // ending in id=g1.
        assertTrue(icon.endsWith("id=" + files.get(0).getString("guid")));
    }
}
