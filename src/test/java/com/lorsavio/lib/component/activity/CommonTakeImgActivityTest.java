/*
 * Runs a web page's location-then-camera flow end to end on Robolectric. The page asks the
 * location plugin for a position, then the camera plugin starts CommonTakeImgActivity, where a
 * shot is taken and confirmed. The test then checks the watermark text drawn on the photo, the
 * result intent's file path, the page callback, and the upload and read-back through the stub
 * server. TextCanvas is a Canvas shadow registered in @Config that records every drawText string.
 * setUp points the app at a fresh StubServer, grants camera, storage and location permissions, and
 * registers a back camera; tearDown stops both the server and the app process.
 */
package com.lorsavio.lib.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.html.view.NvWebViewActivityTest;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceGeocoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** J38: an H5 page locates, then takes a photo on the camera screen; the photo carries the time and the place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, CommonTakeImgActivityTest.TextCanvas.class})
public class CommonTakeImgActivityTest {
    // The geocoder returns this text for the device position, and the watermark must reproduce it,
    // possibly wrapped over several lines.
    private static final String PLACE = "上海市黄浦区南京东路100号";
    private StubServer server;

    /** The texts the code draws on bitmaps. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so every Canvas shadow appends to one shared list; the test clears it just
         * before the capture so that earlier draws don't count.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Records the text and then delegates, so the legacy shadow keeps its own drawing
            // behaviour.
            drawn.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        // Robolectric reports no cameras by default; registering a back-facing CameraInfo under id
        // 0 gives the camera screen one to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /**
     * The phone's back camera: opens the camera screen the caller started, shoots, confirms the shot
     * and hands the screen's answer back to the caller.
     */
    public static Activity shoot(Activity caller, Intent toCamera) throws Exception {
        // Grants permissions and registers the camera again, so this public static helper also
        // works from a test whose own setup did neither.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity camera = AppMain.open(toCamera);
        AppMain.tap(camera.findViewById(R.id.btn_capture));
        // The single-image view turning visible is the sign that the shot is taken and shown for
        // review; only then is confirm tapped.
        Screens.await("the shot", () -> camera.findViewById(R.id.image_single).getVisibility() == View.VISIBLE);
        AppMain.tap(camera.findViewById(R.id.btn_confirm));
        // Waits until the screen is finishing, so its result code and intent are set before they
        // are read below.
        Screens.await("the camera screen closing", camera::isFinishing);
        // Robolectric does not deliver activity results by itself; receiveResult hands the
        // camera's code and intent to the caller, matched through the intent that started it.
        shadowOf(caller).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return camera;
    }

    /** Calls a plugin as the page's script does, with its first and second argument. */
    private static String call(NativeWebView webView, String module, String method, String callbackId,
            JSONObject arg0, JSONObject arg1) throws Exception {
        // Builds {"callbackId": id, "params": {"arg_0": arg0, "arg_1": arg1}}, the shape the
        // plugin bridge receives from the page.
        JSONObject params = new JSONObject();
        params.put("arg_0", arg0);
        params.put("arg_1", arg1);
        JSONObject call = new JSONObject();
        call.put("callbackId", callbackId);
        call.put("params", params);
        // invoke must answer TRUE, meaning the bridge accepted the call; the callback id is
        // returned so it can go straight into awaitCallback.
        assertEquals(Boolean.TRUE, NvWebViewActivityTest.invoke(webView, module, method, call.toJSONString()));
        return callbackId;
    }

    @Test
    public void photoCarriesTheTimeAndThePlace() throws Exception {
        // The position and the geocoder entry share the same coordinates, so looking up the device
        // position yields PLACE.
        ForegroundServiceTest.setPosition(31.2397, 121.4900);
        DeviceGeocoder.addPlace("南京东路", PLACE, 31.2397, 121.4900);
        NativeWebView webView = NvWebViewActivityTest.openH5App();
        String located = NvWebViewActivityTest.awaitCallback(webView, call(webView, "location", "startLocate", "loc", new JSONObject(), null));
        assertTrue(located, located.contains(PLACE));

        JSONObject one = new JSONObject();
        one.put("captureType", 1);
        one.put("maxCount", 1);
        // With captureType 1 and maxCount 1 as the second argument, the plugin starts
        // CommonTakeImgActivity, as the assert below checks.
        call(webView, "camera", "captureImage", "img", new JSONObject(), one);
        Intent toCamera = AppMain.awaitNextScreen();
        assertEquals(CommonTakeImgActivity.class.getName(), toCamera.getComponent().getClassName());
        // Builds the screen from the captured intent and runs setup (create, start, resume), so
        // its buttons exist before they are tapped.
        Activity camera = Robolectric.buildActivity(CommonTakeImgActivity.class, toCamera).setup().get();
        TextCanvas.drawn.clear();
        AppMain.tap(camera.findViewById(R.id.btn_capture));
        Screens.await("the shot", () -> camera.findViewById(R.id.image_single).getVisibility() == View.VISIBLE);
        AppMain.tap(camera.findViewById(R.id.btn_confirm));

        // the watermark: the time on the first line, the place in lines of 16 characters below it
        // (drawn from the bottom line up)
        List<String> lines = new ArrayList<>(TextCanvas.drawn);
        // The lines are drawn from the bottom up, so reversing puts the time first. For example, a
        // place wrapped as chars 1–16 and 17–20 is drawn as [17–20, 1–16, time] and reads [time,
        // 1–16, 17–20] after reversal.
        Collections.reverse(lines);
        assertTrue(lines.toString(), lines.size() >= 2);
        // Requires a four-digit year, then two-digit month and day joined by dashes, a space, and
        // two-digit hour, minute and second joined by colons.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Joining without separators rebuilds the place however it was wrapped, so the test does
        // not depend on where the 16-character breaks fall.
        assertEquals(PLACE, String.join("", lines.subList(1, lines.size())));

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        ArrayList<String> paths = result.getStringArrayListExtra("RESULT_DATA");
        // maxCount 1 means exactly one path in RESULT_DATA, and that file must be non-empty.
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).length() > 0);
        // The page's activity is the webView's context; forwarding the camera's result there lets
        // the plugin answer the "img" callback.
        shadowOf((Activity) webView.getContext()).receiveResult(toCamera, Activity.RESULT_OK, result);
        String answer = NvWebViewActivityTest.awaitCallback(webView, "img");
        assertTrue(answer, answer.contains("\"success\"") && answer.contains("data:image/jpg;base64,"));

        // the page submits a record with the photo: the photo goes to the file service, and is served back
        String imgName = new File(paths.get(0)).getName().replace(".jpg", "");
        // The image name is the file name with ".jpg" removed, for example a.jpg gives a; it
        // serves both as the row's photo value and as the upload key.
        JSONObject post = new JSONObject();
        post.put("cloudUrl", "data-service/persist/v1/insert");
        // "data" is itself a JSON string rather than a nested object, naming table store_photos
        // and its photo column.
        post.put("data", "{\"tableName\":\"store_photos\",\"values\":{\"photo\":\"" + imgName + "\"}}");
        // "images" lists the names whose local files are to be uploaded with the post.
        post.put("images", new JSONArray().fluentAdd(imgName));
        NvWebViewActivityTest.awaitCallback(webView, call(webView, "cloud", "post", "save", post, null));
        // The upload can land after the callback returns, so the test waits for the uploaded_files
        // row rather than checking at once.
        Screens.await("the upload", () -> !server.store().rows("uploaded_files").isEmpty());
        assertEquals("IMG_STORE", server.store().rows("uploaded_files").get(0).getString("category"));
        assertEquals(imgName, server.store().rows("store_photos").get(0).getString("photo"));
        byte[] photo = java.nio.file.Files.readAllBytes(new File(paths.get(0)).toPath());
        // Reads the image back by key under commform/tenant-yum/<name>.jpg; byte equality with the
        // local file shows the photo was stored and served unchanged.
        java.net.HttpURLConnection show = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
                + "data-service/comm-form/show-image?key=commform/tenant-yum/" + imgName + ".jpg").openConnection();
        try (java.io.InputStream in = show.getInputStream()) {
            assertTrue(java.util.Arrays.equals(photo, in.readAllBytes()));
        }
    }
}
