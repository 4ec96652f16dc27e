/*
 * Drives the store collection form opened from the 门店采集 menu entry against a stub server. The
 * first test fills name, code, agency, master and address, then submits and checks the stored row
 * and the 门店列表 screen. The agency is chosen on a separate selection screen whose result is handed
 * back by hand. The second test submits with only a name and checks that a dialog asks for the
 * code and that nothing is stored. The static helpers placeDevice and type are also used by the
 * leave test.
 */
package com.lorsavio.yum.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J35: the store collection form (menu 门店采集 → FormActivity with YumStoreAddFormCreator). */
@RunWith(RobolectricTestRunner.class)
public class YumStoreAddActionTest {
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

    @Test
    public void repCollectsAStoreAndTheServerHoldsIt() throws Exception {
        // Set before login; the stored lat checked below comes from this position.
        placeDevice(31.2, 121.5);
        Activity main = AppMain.logIn("13800000002", "abc123");
        FormActivity form = openStoreForm(main);
        FormView view = form.findViewById(com.lorsavio.lib.component.R.id.form_view);
        type(view, "name", "南京西路 新店");
        type(view, "code", "XH-0099");
        Intent toSelect = com.lorsavio.lib.component.activity.SelectInfoActivityTest.tapRow(view, "agency_guid");
        Activity select = AppMain.open(toSelect);
        ListView customers = select.findViewById(com.lorsavio.lib.component.R.id.info_listview);
        // The customer list fills in later; tapping before the name appears would make indexOf
        // give -1.
        Screens.await("the customers", () -> Screens.rows(customers).contains("浦东食品经销公司"));
        Screens.tapRow(customers, Screens.rows(customers).indexOf("浦东食品经销公司"));
        // The selection screen's result goes back to the form by hand so the agency row takes the
        // chosen customer's guid.
        shadowOf(form).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        type(view, "master", "周店长");
        // The spaces and the % sign, in this address and in the name, check that encoded values
        // arrive as typed, both on the server and in the list below.
        type(view, "full_addr", "南京西路1号 100%");
        tapSubmit(form);

        List<JSONObject> rows = server.store().rows("sfa_store_info_001");
        assertEquals(rows.toString(), 1, rows.size());
        JSONObject store = rows.get(0);
        // text fields go out URL-encoded (TextEditRow.fillFromJson); the server stores them as typed
        assertEquals("南京西路 新店", store.get("name"));
        assertEquals("XH-0099", store.get("code"));
        assertEquals("cus-01", store.get("agency_guid"));
        assertEquals("周店长", store.get("master"));
        // String.valueOf gives "31.2" whether the store kept the value as a number or as text.
        assertEquals("31.2", String.valueOf(store.get("lat")));
        // A successful submit closes the form screen.
        assertTrue(form.isFinishing());

        // the rep's 门店列表 reads the store back as typed
        ListView list = AppMain.open(AppMain.tapMenu(main, "门店列表")).findViewById(R.id.panel_listview);
        // Waits for an adapter to be set and for at least one row before reading the first row.
        Screens.await("the nearby stores", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        String row = Screens.rows(list).get(0);
        assertTrue(row, row.contains("南京西路 新店") && row.contains("地址: 南京西路1号 100%"));
    }

    @Test
    public void anEmptyRequiredFieldIsRefused() throws Exception {
        FormActivity form = openStoreForm();
        FormView view = form.findViewById(com.lorsavio.lib.component.R.id.form_view);
        type(view, "name", "徐汇新店");
        tapSubmit(form);

        // dialogTexts fails if no dialog was shown; the message lists every text in it.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("请填写售点编码"));
        assertTrue(server.store().rows("sfa_store_info_001").isEmpty());
    }

    /** Logs in as the rep at a known place and opens the store collection form from its menu entry. */
    public static FormActivity openStoreForm() throws Exception {
        placeDevice(31.2, 121.5);
        return openStoreForm(AppMain.logIn("13800000002", "abc123"));
    }

    /**
     * Taps the menu entry, checks that it starts FormActivity before the cast, opens it, and gives
     * it one idle round to set up.
     */
    static FormActivity openStoreForm(Activity main) throws Exception {
        Intent next = AppMain.tapMenu(main, "门店采集");
        assertNotNull("门店采集 started no screen", next);
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        FormActivity form = (FormActivity) AppMain.open(next);
        idle();
        return form;
    }

    /**
     * Gives both GPS and network providers the same last known location, stamped with the current
     * time, so a read from either provider finds it.
     */
    static void placeDevice(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    public static void type(FormView view, String key, String text) {
        // Takes the first EditText found depth-first under the row's view and fails, naming the
        // key, when the row has none.
        EditText edit = findEdit(view.getRow(key).getView());
        assertNotNull("no text field for " + key, edit);
        edit.setText(text);
    }

    /**
     * Searches depth-first in child order and returns the first EditText; returns null when the
     * tree holds none.
     */
    public static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapSubmit(FormActivity form) throws Exception {
        AppMain.tap(form.findViewById(com.lorsavio.lib.component.R.id.right_layout));
        // Forty rounds of idle sleep about 2 s of real time and advance the main looper 8 s in
        // total: 40 × 50 ms and 40 × 200 ms. The sleeps give work on other threads time to finish
        // between rounds.
        for (int i = 0; i < 40; i++) idle();
    }

    static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    static List<String> dialogTexts() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        List<String> out = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        // Buttons and edit texts are TextViews too, so their texts are collected, visible or not,
        // in tree order.
        if (view instanceof android.widget.TextView) out.add(String.valueOf(((android.widget.TextView) view).getText()));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
