/*
 * Follows a rep's sale report from entry to the figures. Under 销量上报 the rep opens a store's submit
 * screen, types and confirms a device code and submits, and the server must then store one
 * sale_reports row with the rep, store and model. The day's report list shows it among three, and
 * the 销售数据 screen shows its badges and a share notice. The second test checks the refusals:
 * confirming an empty code, submitting with none added, and a code the server already has, after
 * which the stored rows stay at three. tapItem, openSubmitFor and enter are the navigation steps,
 * each waiting for the screen it starts.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the rep reports a device sold at a store, then sees it in the reports list and the day's share. */
@RunWith(RobolectricTestRunner.class)
public class YumSaleSubmitActivityTest {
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
    public void repReportsASaleAndSeesTheDaysTotal() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity menu = AppMain.open(AppMain.tapMenu(main, "销量上报"));
        // This store name is the store whose guid, store-01, is checked on the stored row below.
        YumSaleSubmitActivity submit = openSubmitFor(menu, "浦东世纪大道店");
        enter(submit, "861000000000004");
        // right_layout is the submit action; the code must already be confirmed with enter.
        AppMain.tap(submit.findViewById(R.id.right_layout));
        // Submission reaches the server asynchronously, so the test polls the stored rows.
        Screens.await("the report stored", () -> server.store().where("sale_reports", "imei", "861000000000004").size() == 1);

        JSONObject sale = server.store().where("sale_reports", "imei", "861000000000004").get(0);
        assertEquals("emp-rep", sale.getString("emp_guid"));
        assertEquals("store-01", sale.getString("store_guid"));
        // The test never types a model, so Y2 must be filled in for this code on the way to the
        // server.
        assertEquals("Y2", sale.getString("model"));

        Activity list = AppMain.open(tapItem(menu, "已上报查询"));
        ListView rows = list.findViewById(R.id.panel_listview);
        // Two reports of today from the seeded data plus the new one make three.
        Screens.await("the day's reports", () -> rows.getAdapter().getCount() == 3);
        // listed by time: the seeds' reports are at fixed hours of today, so the new one's place depends on the clock
        List<String> reports = Screens.rows(rows);
        // Matched anywhere in the list, since the new report's position depends on the time of the
        // run.
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r.contains("浦东世纪大道店") && r.contains("串码: 861000000000004") && r.contains("机型: Y2")));

        // the sales share view: the rep's day, 3 devices for 50000 of the group's 70000
        Activity data = AppMain.open(AppMain.tapMenu(main, "销售数据"));
        // the badges: one unread share notice, one customer below safe stock
        ListView items = data.findViewById(R.id.panel_listview);
        // Badge counts are shown as "name | count"; containsAll lets other rows be present too.
        Screens.await("the badges", () -> Screens.rows(items).containsAll(java.util.Arrays.asList("销售份额 | 1", "库存信息 | 1")));
        Activity quota = AppMain.open(tapItem(data, "销售份额"));
        ListView notices = quota.findViewById(R.id.listview_notice_history);
        Screens.await("the share notice", () -> notices.getAdapter().getCount() == 1);
        String notice = Screens.rows(notices).get(0);
        // The share is 50000 / 70000 = 0.714, shown as 71%.
        assertTrue(notice, notice.contains("销量3台，金额50000元，占本组71%"));
    }

    @Test
    public void aDeviceCodeIsNeededAndTheServerRefusesAKnownOne() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        YumSaleSubmitActivity submit = openSubmitFor(AppMain.open(AppMain.tapMenu(main, "销量上报")), "浦东陆家嘴店");
        // Confirming with an empty code field gives the first toast.
        AppMain.tap(submit.findViewById(R.id.confirmBtn));
        assertEquals("请输入设备码！", com.lorsavio.yum.Screens.lastToast());
        // Submitting before any code was added gives the second toast.
        AppMain.tap(submit.findViewById(R.id.right_layout));
        assertEquals("请添加设备码", com.lorsavio.yum.Screens.lastToast());

        enter(submit, "861000000000001");
        AppMain.tap(submit.findViewById(R.id.right_layout));
        // The refusal may show in a dialog or on the screen itself, so the latest dialog is read
        // if there is one, else the activity's own window.
        Screens.await("the refusal", () -> com.lorsavio.yum.Screens.texts(
                org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? submit.getWindow().getDecorView()
                        : org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("串码已上报: 861000000000001"));
        // The refused code adds no row; the count stays at three.
        assertEquals(3, server.store().rows("sale_reports").size());
    }

    /** Taps the list entry with this name on a sub-menu screen and returns the screen it starts. */
    private static Intent tapItem(Activity menu, String name) throws Exception {
        ListView list = menu.findViewById(R.id.panel_listview);
        List<String> rows = Screens.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matched by prefix because a row may carry a badge count after the name.
            if (rows.get(i).startsWith(name)) {
                Screens.tapRow(list, i);
                Intent next = AppMain.awaitNextScreen();
                assertNotNull(name + " started no screen", next);
                return next;
            }
        }
        throw new AssertionError("no entry " + name + " in " + rows);
    }

    /** 销量上报 → the store list → the store's report screen. */
    private static YumSaleSubmitActivity openSubmitFor(Activity menu, String storeName) throws Exception {
        Activity stores = AppMain.open(tapItem(menu, "销量上报"));
        ListView list = stores.findViewById(R.id.out_order_list);
        List<String> rows = Screens.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(storeName)) {
                // The tap goes to the store item inside the row, not to the row view itself.
                AppMain.tapShown(Screens.shownRow(list, i).findViewById(R.id.panel_storeitem));
                return (YumSaleSubmitActivity) AppMain.open(AppMain.awaitNextScreen());
            }
        }
        throw new AssertionError("no store " + storeName + " in " + rows);
    }

    /** Types a device code and confirms it, as the user does before submitting. */
    private static void enter(YumSaleSubmitActivity submit, String imei) {
        ((EditText) submit.findViewById(R.id.barcodeView)).setText(imei);
        // Confirming adds the typed code to the screen; submitting is a separate tap on
        // right_layout.
        AppMain.tap(submit.findViewById(R.id.confirmBtn));
    }
}
