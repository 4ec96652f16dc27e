/*
 * Logs in as the manager, opens 业务经理绩效 under 业绩查询, and checks the team list's per-person sales
 * against a target. It then opens one rep's own view, which shows the same total split by store.
 * The row helper lays out a RecyclerView so its bound rows can be searched by their text.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the manager's achievement view (业绩查询 → 业务经理绩效) sums what the team reported this month. */
@RunWith(RobolectricTestRunner.class)
public class YumAchievementsManagerActivityTest {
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
    public void theManagerSeesTheRepsSalesSummed() throws Exception {
        // This mobile logs in as the manager, whose team list is expected to hold 4 rows.
        Activity main = AppMain.logIn("13800000004", "abc123");
        Activity menu = AppMain.open(AppMain.tapMenu(main, "业绩查询"));
        // tapRow is borrowed from the customer-order test: it waits for the menu row, taps it and
        // returns the intent it starts.
        Activity team = AppMain.open(YumCustomerOrderListActivityTest.tapRow(menu, "业务经理绩效"));
        RecyclerView list = team.findViewById(R.id.panel_recyclerview);
        Screens.await("the team", () -> list.getAdapter().getItemCount() == 4);

        // the rep reported 30000 and 15000 today against a target of 100000
        View rep = row(list, "张业代");
        List<String> texts = Screens.texts(rep);
        // 30000 + 15000 = 45000 sold against a 100000 target gives 45000 / 100000 = 45.00%, and
        // the row must show each of these texts.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("业务代表", "45000", "100000", "45.00%", "27.0")));

        // tapShown goes through the row's own panel_layout, which is what opens the rep's view.
        AppMain.tapShown(rep.findViewById(R.id.panel_layout));
        Activity own = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(YumAchievementsSalerActivity.class, own.getClass());
        RecyclerView stores = own.findViewById(R.id.panel_recyclerview);
        // The rep's two stores, whose sales add up to the 45000 shown as the header total.
        Screens.await("the rep's stores", () -> stores.getAdapter().getItemCount() == 2);
        assertEquals("销量：45000", ((android.widget.TextView) own.findViewById(R.id.salesVolume)).getText().toString());
        assertTrue(Screens.texts(row(stores, "浦东世纪大道店")).contains("30000"));
        assertTrue(Screens.texts(row(stores, "浦东陆家嘴店")).contains("15000"));
    }

    /** The laid-out row of a recycler list whose texts include this one. */
    private static View row(RecyclerView list, String text) {
        // A RecyclerView creates child views only once it is measured and laid out. Here it gets a
        // 1080 px width and a 20000 px height so every row of these short lists is bound as a
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, 20000);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Screens.texts(list.getChildAt(i));
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
            seen.add(texts.toString());
        }
        // The error lists the texts of each child row that was searched, to show what the list
        // held instead.
        throw new AssertionError("no row " + text + " in " + seen);
    }
}
