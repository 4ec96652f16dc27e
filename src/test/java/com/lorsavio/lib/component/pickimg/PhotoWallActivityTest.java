/*
 * Fakes the device gallery for the photo wall. devicePhotos writes small JPEGs into the app's
 * external DCIM directory, then registers a content provider under MediaStore's authority whose
 * query returns their paths in one DATA column. One test picks two photos from a chat and checks
 * the done counter, the returned paths and the two stored messages. It also checks that tapping a
 * sent photo opens ZoomableImgShowActivity paging over two. The other starts the wall from a web
 * page with maxCount 1 and checks that a second pick is refused and only one image reaches the
 * page. find locates the wall's GridView by walking the decor view.
 */
package com.lorsavio.lib.component.pickimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.html.view.NvWebViewActivityTest;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** J38: photos picked on the photo wall (up to its max count); a photo shown in the chat opens the zoomable viewer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallActivityTest {
    private StubServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and setUp fills it with
     * three paths.
     */
    private final List<String> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        photos.addAll(devicePhotos(3));
    }

    /**
     * The device's media store holds this many new photos (the wall lists them), and the user allows
     * reading them; returns their paths.
     */
    public static List<String> devicePhotos(int count) throws Exception {
        // Both the newer media permission and the older storage permissions are granted, so
        // whichever the wall checks is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> photos = new ArrayList<>();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
        for (int i = 0; i < count; i++) {
            File photo = new File(dir, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A 40×30 bitmap compressed as JPEG at quality 90 makes a real, decodable photo,
                // which later tests can base64-encode.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(photo.getPath());
        }
        // The provider ignores the uri, projection, selection and order, and returns every photo
        // for any query; its insert, delete, update and getType do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // One DATA column with the paths in creation order IMG_0 … IMG_{count-1}; the
                // wall's cells follow this order, as the picked-path asserts show.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                for (String path : photos) cursor.addRow(new Object[]{path});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return photos;
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    private static GridView wallOf(Activity wall) throws InterruptedException {
        GridView grid = find(wall.getWindow().getDecorView());
        // Waits for exactly three cells, matching the three photos setUp creates; pick below waits
        // only for the first cell, so it suits any count.
        com.lorsavio.lib.core.Screens.await("the photos", () -> grid.getCount() == 3);
        return grid;
    }

    /**
     * Opens the photo wall the caller started, picks the photos in these cells, taps 完成 and hands
     * the wall's answer back to the caller.
     */
    public static Activity pick(Activity caller, Intent toWall, int... cells) throws Exception {
        Activity wall = AppMain.open(toWall);
        GridView grid = find(wall.getWindow().getDecorView());
        com.lorsavio.lib.core.Screens.await("the photos", () -> grid.getCount() > 0);
        // Cells are tapped in the given order, and the wall returns paths in that order.
        for (int cell : cells) com.lorsavio.lib.core.Screens.tapRow(grid, cell);
        // right_layout is the top bar's done button; tapping it sets the wall's result, which is
        // then forwarded to the caller.
        AppMain.tap(wall.findViewById(R.id.right_layout));
        shadowOf(caller).receiveResult(toWall, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
        return wall;
    }

    private static GridView find(android.view.View v) {
        // Depth-first search that returns the first GridView found, or null when the tree has
        // none.
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                GridView g = find(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void photosPickedInTheChatAreSentAndOpenInTheViewer() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.tapMore(chat, com.lorsavio.yum.R.id.btn_picture);
        Intent toWall = AppMain.awaitNextScreen();
        Activity wall = AppMain.open(toWall);
        GridView grid = wallOf(wall);
        com.lorsavio.lib.core.Screens.tapRow(grid, 0);
        com.lorsavio.lib.core.Screens.tapRow(grid, 2);
        TextView done = wall.findViewById(R.id.right_text);
        // The label counts picks against the wall's maximum: two chosen out of ten allowed when
        // started from the chat.
        assertEquals("完成(2/10)", done.getText().toString());
        AppMain.tap(wall.findViewById(R.id.right_layout));
        ArrayList<String> picked = shadowOf(wall).getResultIntent().getStringArrayListExtra("RESULT_DATA");
        // Cells 0 and 2 return the paths of photos 0 and 2, in tap order.
        assertEquals(List.of(photos.get(0), photos.get(2)), picked);

        shadowOf(chat).receiveResult(toWall, Activity.RESULT_OK, shadowOf(wall).getResultIntent());
        ImTestScreens.settle();
        // Each picked photo is sent as its own message, so two photos make two im_messages rows.
        assertEquals(2, server.store().rows("im_messages").size());

        AppMain.tap(chat.findViewById(com.lorsavio.yum.R.id.iv_sendPicture));
        Intent toViewer = AppMain.awaitNextScreen();
        assertEquals(ZoomableImgShowActivity.class.getName(), toViewer.getComponent().getClassName());
        Activity viewer = AppMain.open(toViewer);
        // the viewer pages through the chat's two photos
        String count = ((TextView) viewer.findViewById(R.id.content_imagecount)).getText().toString();
        // Accepts 1/2 or 2/2, since the viewer may open on either of the chat's two photos.
        assertTrue(count, count.matches("[12]/2"));
    }

    @Test
    public void anH5PagePicksNoMoreThanItsMaxCount() throws Exception {
        NativeWebView webView = NvWebViewActivityTest.openH5App();
        JSONObject fromAlbum = new JSONObject();
        // captureType 2 with maxCount 1 starts the photo wall instead of the camera screen, and
        // limits the pick to one photo.
        fromAlbum.put("captureType", 2);
        fromAlbum.put("maxCount", 1);
        JSONObject params = new JSONObject();
        params.put("arg_0", new JSONObject());
        params.put("arg_1", fromAlbum);
        JSONObject call = new JSONObject();
        call.put("callbackId", "album");
        call.put("params", params);
        NvWebViewActivityTest.invoke(webView, "camera", "captureImage", call.toJSONString());
        Intent toWall = AppMain.awaitNextScreen();
        Activity wall = AppMain.open(toWall);
        GridView grid = wallOf(wall);
        // The tap on cell 1 is accepted and the tap on cell 2 is refused with the toast, so only
        // photo 1 is returned.
        com.lorsavio.lib.core.Screens.tapRow(grid, 1);
        com.lorsavio.lib.core.Screens.tapRow(grid, 2);
        assertTrue(Screens.lastToast(), Screens.lastToast().contains("最多只能选择1张图片"));
        AppMain.tap(wall.findViewById(R.id.right_layout));
        assertEquals(List.of(photos.get(1)), shadowOf(wall).getResultIntent().getStringArrayListExtra("RESULT_DATA"));

        shadowOf((Activity) webView.getContext()).receiveResult(toWall, Activity.RESULT_OK, shadowOf(wall).getResultIntent());
        String answer = NvWebViewActivityTest.awaitCallback(webView, "album");
        assertTrue(answer, answer.contains("\"success\"") && answer.contains("data:image/jpg;base64,"));
        // With "base64," known to be present from the check above, equal first and last positions
        // mean it occurs once, so exactly one image was sent.
        assertEquals("one photo", answer.indexOf("base64,"), answer.lastIndexOf("base64,"));
    }
}
