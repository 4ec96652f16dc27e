/*
 * Checks that a store saved straight into the server's store table appears in the rep's nearby
 * store list only when it is close to the device, and that tapping its row opens a detail form for
 * that store. Each test starts a fresh server and points the app at it before logging in, then
 * stops the server and ends the app process afterwards. collect builds the store row and returns
 * the guid the server assigns, which is later compared with the detail screen's extra.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: a collected store shows in the rep's 门店列表 (stores near the device) and opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class YumStoreListActivityTest {
    /**
     * A new server for each test: setUp creates it and tearDown stops it, so rows inserted by
     * collect never reach another test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        // The app must be pointed at this server before logIn, or the login and every later
        // request would go elsewhere.
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /** A store as 门店采集 stores it (YumStoreAddActionTest drives that form). */
    private String collect(String name, String code, String lat, String lon) {
        JSONObject store = new JSONObject();
        store.put("tenant_id", "tenant-yum");
        store.put("name", name);
        store.put("code", code);
        store.put("lat", lat);
        store.put("lon", lon);
        store.put("full_addr", name + "路1号");
        store.put("agency_guid", "cus-01");
        store.put("dsr_guid", "emp-rep");
        // The guid comes from the server's insert, not from the row built here, so it is the only
        // way to know which id the detail intent should carry.
        return server.store().insert("sfa_store_info_001", store).getString("guid");
    }

    @Test
    public void aCollectedStoreNearbyIsListedAndItsDetailShows() throws Exception {
        // With the device at 31.2, 121.5, this store is about 0.001° off in each axis, roughly 150
        // m, while the Beijing store is hundreds of kilometres away.
        String near = collect("徐汇新店", "XH-0099", "31.2010", "121.5010");
        collect("北京王府井店", "BJ-0001", "39.9100", "116.4100");
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2, 121.5);
        Activity main = AppMain.logIn("13800000002", "abc123");
        Intent intent = AppMain.tapMenu(main, "门店列表");
        assertEquals(YumStoreListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = AppMain.open(intent);
        ListView rows = list.findViewById(R.id.panel_listview);
        // Rows load after the screen opens, so this polls until the adapter exists and holds a
        // row; counting at once could see an empty list.
        Screens.await("the nearby stores", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // Exactly one row means the far store was filtered out by distance and only the near one
        // is listed.
        assertEquals(1, rows.getAdapter().getCount());
        String row = Screens.rows(rows).get(0);
        assertTrue(row, row.contains("徐汇新店") && row.contains("地址: 徐汇新店路1号"));

        AppMain.tapShown(Screens.shownRow(rows, 0));
        Intent detailIntent = AppMain.awaitNextScreen();
        assertNotNull("the row opened nothing", detailIntent);
        // The row hands the detail screen the store's guid as EXTRA_DATA, the same value collect
        // returned.
        assertEquals(near, detailIntent.getStringExtra("EXTRA_DATA"));
        Activity detail = AppMain.open(detailIntent);
        View form = detail.findViewById(R.id.formView);
        // Waiting for the store code signals that the detail data has arrived and been written
        // into the form.
        Screens.await("the store's details", () -> Screens.texts(form).contains("XH-0099"));
        // Only the name was written by collect; the other values have to come from other records
        // the server holds, reached through the row's agency_guid and dsr_guid.
        assertTrue(Screens.texts(form).toString(), Screens.texts(form).containsAll(
                java.util.Arrays.asList("徐汇新店", "张业代", "浦东食品经销公司", "C0001")));
    }
}
