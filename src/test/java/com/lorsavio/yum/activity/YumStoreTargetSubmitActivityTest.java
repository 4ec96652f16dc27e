/*
 * Drives the supervisor's store target flow: a configured query list of the team's stores, a
 * submit screen where a monthly count is typed for each store, and the list again to see the new
 * value. Both tests log in as the supervisor and open the submit screen from the list's right-hand
 * header button. The first types 120 for the first store, checks the row written to
 * bs_store_target and the refreshed list, while the second submits nothing and expects a toast
 * with no rows stored. Each test gets its own server, started and pointed at before login and
 * stopped afterwards.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.querymodule.activity.CommonQueryModuleDataListActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the supervisor's 门店目标 list → 任务分配 (YumStoreTargetSubmitActivity) → the list shows the month's target. */
@RunWith(RobolectricTestRunner.class)
public class YumStoreTargetSubmitActivityTest {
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
     * The 门店目标 menu opens the shared query list activity rather than a dedicated screen, so the
     * class check is against CommonQueryModuleDataListActivity.
     */
    private static Activity openTargetList(Activity main) throws Exception {
        Intent intent = AppMain.tapMenu(main, "门店目标");
        assertEquals(CommonQueryModuleDataListActivity.class.getName(), intent.getComponent().getClassName());
        return AppMain.open(intent);
    }

    private static ListView awaitRows(Activity list) throws InterruptedException {
        ListView rows = list.findViewById(R.id.panel_listview);
        // Polls until the list's adapter holds at least one store, because the rows arrive after
        // the screen opens.
        Screens.await("the team's stores", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows;
    }

    /**
     * The submit screen uses a RecyclerView, which creates no child views until it is measured and
     * laid out. Robolectric does not do this by itself, so each poll lays the whole window out at
     * 1080×1920 before counting children.
     */
    private static RecyclerView awaitTargetRows(Activity submit) throws InterruptedException {
        RecyclerView rows = submit.findViewById(R.id.panel_listview);
        Screens.await("the stores to give targets", () -> {
            View root = submit.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return rows.getChildCount() > 0;
        });
        return rows;
    }

    @Test
    public void aSubmittedTargetShowsInTheList() throws Exception {
        Activity main = AppMain.logIn("13800000003", "abc123");
        Activity list = openTargetList(main);
        String first = Screens.rows(awaitRows(list)).get(0);
        // Before any submit, the first store's row shows a monthly target of 0, so the later check
        // for 120 can only pass through this submit.
        assertTrue(first, first.contains("浦东世纪大道店") && first.contains("当月任务: 0"));

        // The list's right header button opens the target entry screen; the intent is taken from
        // awaitNextScreen and opened by hand.
        AppMain.tap(list.findViewById(R.id.right_layout));
        Activity submit = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(YumStoreTargetSubmitActivity.class, submit.getClass());
        RecyclerView rows = awaitTargetRows(submit);
        // Child 0 is the first store's row, the same store the list showed first, 浦东世纪大道店, stored
        // as store-01.
        EditText count = rows.getChildAt(0).findViewById(R.id.countView);
        count.requestFocus(); // the user taps the field, then types
        count.setText("120");
        AppMain.tap(submit.findViewById(R.id.right_layout));
        // The submit screen finishing is the sign that the save went through.
        Screens.await("the submit", submit::isFinishing);

        List<JSONObject> targets = server.store().rows("bs_store_target");
        // get() throws if no target row for store-01 exists, which fails the test just as an
        // assertion would.
        JSONObject target = targets.stream().filter(t -> "store-01".equals(t.getString("store_guid"))).findFirst().get();
        assertEquals("120", target.getString("target"));
        // The target is recorded under the logged-in supervisor's employee guid, not the store's
        // rep.
        assertEquals("emp-supervisor", target.getString("emp_guid"));

        // A fresh list is opened from the main screen so the rows are reloaded from the server and
        // show the new target.
        String again = Screens.rows(awaitRows(openTargetList(main))).get(0);
        assertTrue(again, again.contains("浦东世纪大道店") && again.contains("当月任务: 120"));
    }

    @Test
    public void allTargetsLeftEmptyAreRefused() throws Exception {
        Activity main = AppMain.logIn("13800000003", "abc123");
        AppMain.tap(openTargetList(main).findViewById(R.id.right_layout));
        Activity submit = AppMain.open(AppMain.awaitNextScreen());
        awaitTargetRows(submit);
        AppMain.tap(submit.findViewById(R.id.right_layout));
        // With no count typed in any row, the submit is refused with this toast, read through the
        // app's own Screens helper rather than the library one.
        assertEquals("请填写门店目标数据！", com.lorsavio.yum.Screens.lastToast());
        // The refusal must also leave the target table empty, so no partial submit reached the
        // server.
        assertTrue(server.store().rows("bs_store_target").isEmpty());
    }
}
