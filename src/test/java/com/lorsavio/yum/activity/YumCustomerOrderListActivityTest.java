/*
 * Opens a customer's orders in two ways, from the 客户管理 menu and directly the way the report pages
 * do, and checks the rows and the detail each order leads to. In the menu path, tapping an order
 * starts NaviWebViewActivity with a url; in the direct path, it opens a native detail screen.
 * tapRow is the shared step that waits for a list row holding a text, taps it and returns the
 * intent it starts; other tests in this package use it too.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J19: a customer's orders (客户管理 → 客户订单查询) and an order's details. */
@RunWith(RobolectricTestRunner.class)
public class YumCustomerOrderListActivityTest {
    /**
     * A fresh stub server for each test, stopped in tearDown with the app process.
     */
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
    public void aCustomersOrdersShowTheSeededOrder() throws Exception {
        // The rep logs in; 浦东食品经销公司 must be among the customers this login can see.
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity module = AppMain.open(AppMain.tapMenu(main, "客户管理"));
        Activity customers = AppMain.open(tapRow(module, "客户订单查询"));
        Activity orders = AppMain.open(tapRow(customers, "浦东食品经销公司"));
        ListView list = orders.findViewById(R.id.panel_listview);
        // The list's adapter is set only after loading, so the wait checks for null before the
        // count; exactly one seeded order is expected.
        Screens.await("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        String order = Screens.rows(list).get(0);
        assertTrue(order, order.contains("订单编码：SO-C0001-0001") && order.contains("台数：12") && order.contains("订单总额（元）：36000"));

        // The intent is only inspected, not opened, because it leads to a web view whose content
        // comes from the url.
        Intent detail = tapRow(orders, "订单编码：SO-C0001-0001");
        assertEquals(NaviWebViewActivity.class.getName(), detail.getComponent().getClassName());
        String url = detail.getStringExtra("url");
        // The url must carry the fixed id string, the order's guid and its code.
        assertTrue(url, url.contains("aff053f4c5e24291a35571fc65dd69ff") && url.contains("ord-01") && url.contains("SO-C0001-0001"));
    }

    @Test
    public void theMonthsOrdersOpenAnOrdersDetails() throws Exception {
        // The manager logs in; the returned screen is not needed because the order list is built
        // directly below.
        AppMain.logIn("13800000004", "abc123");
        // as the report pages open it: the orders of a customer in a month
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), YumOrderListActivity.class);
        // Takes the first seven characters of the seeded order's order_time, for example "yyyy-MM"
        // from a value written as "yyyy-MM-dd HH:mm:ss", so the queried month always matches that
        // order.
        String month = String.valueOf(server.store().get("customer_orders", "ord-02").get("order_time")).substring(0, 7);
        // EXTRA_HTMLPARAM carries a JSON object naming the target type, the customer and the
        // month.
        intent.putExtra("EXTRA_HTMLPARAM", "{\"target_type\":\"customer\",\"target_id\":\"cus-02\",\"stat_month\":\"" + month + "\"}");
        // setup() creates, starts and resumes the activity, so its list starts loading at once.
        Activity orders = Robolectric.buildActivity(YumOrderListActivity.class, intent).setup().get();
        ListView list = orders.findViewById(R.id.panel_listview);
        Screens.await("the orders", () -> list.getAdapter().getCount() == 1);

        // Here tapping an order opens a native detail screen whose texts are read from
        // panel_container.
        Activity detail = AppMain.open(tapRow(orders, "SO-C0002-0001"));
        List<String> texts = Screens.texts(detail.findViewById(R.id.panel_container));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("订单编号：SO-C0002-0001",
                "客户名称：张江餐饮供应公司", "订单状态：已签收", "件数：5", "总额：15000")));
    }

    /** Waits for a row holding this text on a list screen, taps it and returns the screen it starts. */
    static Intent tapRow(Activity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.panel_listview);
        Screens.await("a row " + text, () -> list.getAdapter() != null && String.join("\n", Screens.rows(list)).contains(text));
        List<String> rows = Screens.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                android.view.View row = Screens.shownRow(list, i);
                if (row.hasOnClickListeners()) {
                    AppMain.tapShown(row);
                } else {
                    Screens.tapRow(list, i);
                }
                Intent next = AppMain.awaitNextScreen();
                assertNotNull(text + " started no screen", next);
                return next;
            }
        }
        // Reached only if no single row contains the text, for example when the match appeared
        // only across two joined rows.
        throw new AssertionError("no row " + text + " in " + rows);
    }
}
