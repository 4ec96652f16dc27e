package com.lorsavio.yum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorsavio.lib.component.view.ImageOperateView;

import java.io.OutputStream;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's camera app for a test (it is not part of this program). With the Passing project on,
 * a photo row (ImageOperateView) starts android.media.action.IMAGE_CAPTURE with EXTRA_OUTPUT, a
 * FileProvider uri of the file it will read; the camera app writes its JPEG to that uri through the
 * ContentResolver (the app's provider) and returns RESULT_OK without data.
 */
public final class DeviceCamera {
    private DeviceCamera() {
    }

    /**
     * Taps the photo row's add cell as a user does (and 拍照 when it offers the album too), lets the
     * camera app take a picture, and waits until the row holds one more photo.
     */
    public static void addPhoto(Activity screen, ImageOperateView row) throws InterruptedException {
        int before = row.getAllFileList1().size();
        ViewGroup grid = row.findViewById(R.id.gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, 1000);
        AppMain.tap(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.img));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) {
            ListView items = menu.getContentView().findViewById(R.id.menu_item_listview);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if ("拍照".equals(items.getAdapter().getItem(i))) com.lorsavio.lib.core.Screens.tapRow(items, i);
            }
        }
        takePicture(screen);
        for (int i = 0; i < 100 && row.getAllFileList1().size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals("the photo shows in the row", before + 1, row.getAllFileList1().size());
    }

    /** Answers the camera start the screen made last: a JPEG to its EXTRA_OUTPUT, then RESULT_OK. */
    public static void takePicture(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no camera was started", asked);
        // the start is also on the app's list of started screens: the camera app takes it from there
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent listed = app.peekNextStartedActivity();
        if (listed != null && listed.filterEquals(asked.intent)) app.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("no EXTRA_OUTPUT", output);
        assertEquals("content", output.getScheme());
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            assertTrue(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out));
        } catch (java.io.IOException e) {
            throw new AssertionError("the camera could not write " + output, e);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
