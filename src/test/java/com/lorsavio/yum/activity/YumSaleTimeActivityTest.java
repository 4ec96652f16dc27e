/*
 * Checks the store sale-time flow as a two-step rule on the server. The rep's first choice for
 * store-01 is stored with audit_status 1 and starts no workflow. A second choice adds a row with
 * audit_status 0, a process in 审批中 tied to it by business_id, and a task assigned to the
 * supervisor. Between the two, the stores screen is handed the first screen's result by hand
 * before store-01 is opened again. Last, the queue of started intents is emptied and the
 * supervisor logs in to find the application in the to-do tab with the store and the new hours.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.activity.WorkflowFlow;
import com.lorsavio.workflow.fragment.ApproveListFragment;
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

/** J16: 营业时间 → a store → its best sale hours; a first value is stored as valid, a change goes to the leader's approval. */
@RunWith(RobolectricTestRunner.class)
public class YumSaleTimeActivityTest {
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
    public void aChangedSaleTimeBecomesAPendingApplication() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Intent intent = AppMain.tapMenu(main, "营业时间");
        assertEquals(YumPlanSelectDataActivity.class.getName(), intent.getComponent().getClassName());
        Activity stores = AppMain.open(intent);

        Activity first = tapStore(stores, "store-01");
        // The positions map to the stored ranges: 0 to 07:00~10:00, 2 to 13:00~16:00, and 4 below
        // to 19:00~22:00.
        pickAndSubmit(first, 0, 2);
        List<JSONObject> rows = server.store().rows("bs_store_sale_time");
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("store-01", rows.get(0).getString("store_guid"));
        assertEquals("07:00~10:00", rows.get(0).getString("sale_time_1"));
        assertEquals("13:00~16:00", rows.get(0).getString("sale_time_2"));
        // A first value is stored as valid right away, with no workflow, as the next line checks.
        assertEquals("1", rows.get(0).getString("audit_status"));
        assertTrue(server.store().rows("wf_processes").isEmpty());
        // The first sale-time screen's result is not delivered back to the stores screen on its
        // own, so receiveResult passes its result intent to the stores screen before store-01 is
        // tapped again.
        shadowOf(stores).receiveResult(first.getIntent(), Activity.RESULT_OK, shadowOf(first).getResultIntent());

        pickAndSubmit(tapStore(stores, "store-01"), 4);
        rows = server.store().rows("bs_store_sale_time");
        // The change is added as a second row; the first, valid one stays in place.
        JSONObject change = rows.get(1);
        assertEquals("19:00~22:00", change.getString("sale_time_1"));
        assertEquals("0", change.getString("audit_status"));
        List<JSONObject> processes = server.store().rows("wf_processes");
        assertEquals(1, processes.size());
        assertEquals("审批中", processes.get(0).getString("state"));
        // The process points at the new row's guid, and biz_param selects the workflow.
        assertEquals(change.getString("guid"), processes.get(0).getString("business_id"));
        assertEquals("bs_workflow_3", processes.get(0).getString("biz_param"));
        List<JSONObject> tasks = server.store().where("wf_tasks", "process_guid", processes.get(0).getString("guid"));
        // The first task of the process must go to the rep's supervisor.
        assertEquals("emp-supervisor", tasks.get(0).getString("assignee"));

        // the leader sees the application with the store and the new hours
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        Activity list = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "请假审批"));
        // Tab index 1, the need-do button, is the to-do list where the pending application
        // appears.
        ApproveListFragment todo = WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do);
        Activity detail = WorkflowFlow.openRow(list, todo, 0);
        TextView store = detail.findViewById(R.id.storeView);
        Screens.await("the application's store", () -> store.getText().length() > 0);
        assertEquals("浦东世纪大道店", store.getText().toString());
        // The expected hours carry a trailing space.
        assertEquals("19:00~22:00 ", ((TextView) detail.findViewById(R.id.timeView)).getText().toString());
    }

    /** Taps the store's row in the store list and opens the sale time screen it starts. */
    @SuppressWarnings("unchecked")
    private static Activity tapStore(Activity stores, String guid) throws Exception {
        ListView list = stores.findViewById(R.id.lv_plan_select_data);
        int i = 0;
        while (!guid.equals(((Map<String, String>) list.getAdapter().getItem(i)).get("guid"))) i++;
        AppMain.tapShown(Screens.shownRow(list, i).findViewById(R.id.panel_storeitem));
        Intent next = AppMain.awaitNextScreen();
        assertEquals(YumSaleTimeActivity.class.getName(), next.getComponent().getClassName());
        return AppMain.open(next);
    }

    /** Ticks the slots at these positions and confirms. */
    private static void pickAndSubmit(Activity sale, int... slots) throws Exception {
        View root = sale.getWindow().getDecorView();
        // The activity is never laid out otherwise; an exact 1080 by 1920 layout gives the slot
        // list its children.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView times = sale.findViewById(R.id.recyclerView);
        // getChildAt(slot) equals the slot position only while every slot up to it has a laid-out
        // view, which the large layout above provides.
        for (int slot : slots) AppMain.tapShown(times.getChildAt(slot).findViewById(R.id.item_frame));
        AppMain.tap(sale.findViewById(R.id.plan_sale_time_confirm));
        // The screen finishes once the submission is accepted, so waiting on isFinishing waits for
        // the server's reply.
        Screens.await("the sale time submitted", sale::isFinishing);
    }
}
