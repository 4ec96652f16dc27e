/*
 * Exercises the bridge NvWebViewActivity exposes to H5 pages under the name __Native__. Helpers
 * open a page, either the menu's H5 package or a bundled asset, call onPageFinished by hand so the
 * bridge registers its plugins, call the bridge's invoke by reflection as page script would, and
 * poll the last JavaScript evaluated in the WebView for the iTek.__html5_cb call carrying the
 * callback id. The tests parse that call's arguments: callback id first, status second, payload
 * third. openH5App, invoke and awaitCallback are public static and can be called from other test
 * classes.
 */
package com.lorsavio.html.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J36: an H5 page from the menu reaches the native plugins through __Native__ and gets the answers back. */
@RunWith(RobolectricTestRunner.class)
public class NvWebViewActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown stops it and ends the app process so no login or
        // page carries over.
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /** The rep's "H5应用" page, its zip unpacked from the stand-in and the page loaded, with the bridge set up. */
    public static NativeWebView openH5App() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Intent intent = AppMain.tapMenu(main, "H5应用");
        assertNotNull("H5应用 opened nothing", intent);
        assertEquals(NvWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = AppMain.open(intent);
        NativeWebView webView = page.findViewById(R.id.nativewebview);
        if (webView.getVisibility() != android.view.View.VISIBLE) {
            // the package is not unpacked yet: the user taps the prompt to fetch it
            AppMain.tapShown(page.findViewById(R.id.alertView));
            // Polls up to 100 rounds of a 50 ms sleep and 100 ms of looper time until the WebView
            // records a loaded url, that is, until the package has been fetched and unpacked.
            for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        assertNotNull("no page loaded", url);
        assertTrue(url, url.endsWith("/h5app-rep/index.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());
        // the engine reports the page loaded: the bridge registers the plugins in it
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Runs what the bridge posted to the main looper while handling onPageFinished.
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    /** Calls __Native__.invoke as the page's script does. */
    public static Object invoke(NativeWebView webView, String module, String method, String json) throws Exception {
        // ShadowWebView keeps each object passed to addJavascriptInterface under its name, so this
        // is the same object the page's script would call.
        Object bridge = shadowOf(webView).getJavascriptInterface("__Native__");
        Method m = bridge.getClass().getMethod("invoke", String.class, String.class, String.class);
        // Lets the reflective call go through even when the bridge's class is not public.
        m.setAccessible(true);
        // Returns invoke's own result: the tests expect Boolean.TRUE when a call is accepted and
        // null for an unknown module.
        return m.invoke(bridge, module, method, json);
    }

    /** Waits for the page's callback: the script the bridge runs in the page. */
    public static String awaitCallback(NativeWebView webView, String callbackId) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // The comma belongs to the prefix, so waiting for "cb1" does not match a callback for
        // "cb10".
        String prefix = "iTek.__html5_cb(\"" + callbackId + "\",";
        for (int i = 0; i < 100; i++) {
            // Only the most recently evaluated script is looked at in each round.
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no answer for " + callbackId + "; last script: " + shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pageRunsAQueryThroughTheNetPluginAndGetsTheRows() throws Exception {
        NativeWebView webView = openH5App();
        // After onPageFinished the last loaded url contains iTek.__html5_, so the bridge has
        // loaded its own script into the page after index.html.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("iTek.__html5_"));

        JSONObject ajax = new JSONObject();
        ajax.put("code", "query_data");
        ajax.put("serviceCode", "mobi2");
        // data is a JSON string, not an object: it asks the stores table for the row whose guid is
        // store-01.
        ajax.put("data", "{\"key\":\"stores\",\"condition\":[{\"code\":\"guid\",\"op\":\"=\",\"value\":\"store-01\"}]}");
        // callOf puts the query under params.arg_0, checks the call was accepted and returns "cb1"
        // for awaitCallback to wait on.
        String js = awaitCallback(webView, callOf(webView, "net", "get", "cb1", ajax));

        // For a script such as iTek.__html5_cb("cb1","success",[...]); the text between the
        // opening parenthesis and the last ");" wrapped in brackets parses to
        // ["cb1","success",[...]], so index 1 is the status and index 2 the payload.
        JSONArray args = JSON.parseArray("[" + js.substring("iTek.__html5_cb(".length(), js.lastIndexOf(");")) + "]");
        assertEquals("success", args.getString(1));
        // String.valueOf followed by parseArray reads the payload whether it arrives as a nested
        // array or as a JSON string.
        JSONArray rows = JSON.parseArray(String.valueOf(args.get(2)));
        // Exactly the one store the condition names comes back.
        assertEquals(1, rows.size());
        assertEquals("store-01", rows.getJSONObject(0).getString("guid"));
    }

    /** ui.gotoSelectUser: the contacts picker (action yum_contacts_pickmain) opens; the colleague tapped there comes back to the page. */
    @Test
    public void aColleaguePickedInTheContactsPickerComesBackToThePage() throws Exception {
        NativeWebView webView = openH5App();
        Activity page = (Activity) webView.getContext();
        assertEquals(Boolean.TRUE, invoke(webView, "ui", "gotoSelectUser", "{\"callbackId\":\"cb4\",\"params\":{\"arg_1\":{}}}"));
        // The bridge call opens the contacts picker; awaitNextScreen returns the intent it
        // started.
        Intent pick = AppMain.awaitNextScreen();
        Activity picker = AppMain.open(pick);
        ImTestScreens.settle();
        ImTestScreens.tapText(picker, "王经理");
        // The picker's result is handed back to the page by hand, the picker intent standing as
        // the request.
        shadowOf(page).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String js = awaitCallback(webView, "cb4");
        JSONArray args = JSON.parseArray("[" + js.substring("iTek.__html5_cb(".length(), js.lastIndexOf(");")) + "]");
        assertEquals("success", args.getString(1));
        // The payload is the picked colleague as an object; its guid identifies who was tapped.
        assertEquals("emp-manager", JSON.parseObject(String.valueOf(args.get(2))).getString("guid"));
    }

    private static String callOf(NativeWebView webView, String module, String method, String callbackId, JSONObject arg0) throws Exception {
        JSONObject params = new JSONObject();
        params.put("arg_0", arg0);
        JSONObject call = new JSONObject();
        call.put("callbackId", callbackId);
        call.put("params", params);
        // Each call must be accepted (Boolean.TRUE) before any callback is awaited.
        assertEquals(Boolean.TRUE, invoke(webView, module, method, call.toJSONString()));
        return callbackId;
    }

    /** A page opened straight from a bundled url (no package to fetch), the bridge set up. */
    private static NativeWebView openPage() throws Exception {
        // Launched straight with a url extra: no login, no menu and no package to fetch.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NvWebViewActivity.class);
        intent.putExtra("url", "file:///android_asset/html_res/html5_sdk/html5_sdk_m.js");
        Activity page = AppMain.open(intent);
        NativeWebView webView = page.findViewById(R.id.nativewebview);
        // onPageFinished is given whatever url the activity loaded, so the bridge registers as it
        // does for a real page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    @Test
    public void netPutIsRefusedAndAnUnknownModuleGetsNoAnswer() throws Exception {
        NativeWebView webView = openPage();
        String js = awaitCallback(webView, callOf(webView, "net", "put", "cb2", new JSONObject()));
        // The whole script is compared: net.put answers with the error status and a fixed message
        // instead of doing the request.
        assertEquals("iTek.__html5_cb(\"cb2\",\"error\",\"暂未开放\");", js);

        // An unknown module makes invoke return null.
        assertNull(invoke(webView, "nosuch", "get", "{\"callbackId\":\"cb3\",\"params\":{}}"));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the last evaluated script is still cb2's answer, so nothing was sent back
        // for cb3.
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
