/*
 * Exercises the in-store leave form. applyLeave opens it from the menu and picks the store on a
 * separate picker screen. It then sets start and end one and three hours from now on the wheel
 * pickers, types a reason and submits. The first test checks that the server then holds one leave
 * row with audit_status "1", one workflow process in 审批中 whose business_id is that leave's guid,
 * and a task for the supervisor. The second begins a visit at the same store before applying and
 * checks that the visit screen refuses to start the unapproved leave.
 */
package com.lorsavio.yum.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.lorsavio.yum.action.YumStoreAddActionTest.placeDevice;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumCommonFormSubmitActivity;
import com.lorsavio.yum.activity.YumStoreVisitActivity;
import com.lorsavio.yum.activity.YumStoreVisitActivityTest;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: a leave asked from 店内请假 becomes an application the rep's leader has to approve. */
@RunWith(RobolectricTestRunner.class)
public class YumDWQJActionTest {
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
    public void aLeaveBecomesAPendingApplication() throws Exception {
        applyLeave(AppMain.logIn("13800000002", "abc123"), "浦东陆家嘴店");   // store-02

        List<JSONObject> leaves = server.store().rows("bs_emp_rest");
        // The message prints every stored row, so a count other than one shows what was stored.
        assertEquals(leaves.toString(), 1, leaves.size());
        JSONObject leave = leaves.get(0);
        assertEquals("store-02", leave.getString("store_guid"));
        assertEquals("emp-rep", leave.getString("emp_guid"));
        assertEquals("1", leave.getString("audit_status"));
        List<JSONObject> processes = server.store().rows("wf_processes");
        assertEquals(1, processes.size());
        assertEquals("审批中", processes.get(0).getString("state"));
        assertEquals("emp-rep", processes.get(0).getString("promoter"));
        // The process points at the leave through its guid; a second leave or process would
        // already have failed the size checks above.
        assertEquals(leave.getString("guid"), processes.get(0).getString("business_id"));
        assertEquals("bs_workflow_3", processes.get(0).getString("biz_param"));
        // Looks up the process's tasks by its guid; only the first is checked, and its assignee
        // must be the supervisor.
        List<JSONObject> tasks = server.store().where("wf_tasks", "process_guid", processes.get(0).getString("guid"));
        assertEquals("emp-supervisor", tasks.get(0).getString("assignee"));
        assertEquals("已创建", tasks.get(0).getString("state"));
    }

    @Test
    public void aLeaveNotYetApprovedCannotBeTakenInTheVisit() throws Exception {
        // The position is set before logging in and beginning the visit, so it is already in place
        // when the visit begins.
        placeDevice(31.2398, 121.4999);   // at store-02
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity plan = YumStoreVisitActivityTest.openPlan(main);
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(YumStoreVisitActivityTest.tapStore(plan, "inVisitFragment", "store-02"));
        YumStoreVisitActivityTest.beginVisit(visit);
        // The leave is applied from the main screen while the visit screen stays open, and nothing
        // approves it before the tap below.
        applyLeave(main, "浦东陆家嘴店");

        AppMain.tap(visit.findViewById(R.id.leave_startbtn));
        Screens.await("the leave check", () -> com.lorsavio.yum.Screens.lastToast().contains("请假暂未审批！"));
        // The start button is still visible, so the visit did not switch into a leave.
        assertEquals(View.VISIBLE, visit.findViewById(R.id.leave_startbtn).getVisibility());
    }

    /** From the main screen: 店内请假, the store picked, two hours from now, a reason; submitted. */
    private void applyLeave(Activity main, String store) throws Exception {
        Intent intent = AppMain.tapMenu(main, "店内请假");
        assertEquals(YumCommonFormSubmitActivity.class.getName(), intent.getComponent().getClassName());
        Activity form = AppMain.open(intent);
        FormView view = form.findViewById(R.id.panel_form);
        // the store picked in the store picker
        AppMain.tap(view.getRow("store_guid").getView());
        Intent toPicker = AppMain.awaitNextScreen();
        assertNotNull("the store row opened no picker", toPicker);
        Activity picker = AppMain.open(toPicker);
        ListView stores = picker.findViewById(R.id.out_order_list);
        int i = 0;
        while (!Screens.texts(stores.getAdapter().getView(i, null, stores)).contains(store)) i++;
        AppMain.tapShown(Screens.shownRow(stores, i).findViewById(R.id.panel_storeitem));
        Screens.await("the store picked", picker::isFinishing);
        // After the picker finishes, its result code and intent are handed to the form by hand, as
        // the system would do when the picker closes.
        shadowOf(form).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        long hour = 3600_000L;
        com.lorsavio.yum.Screens.pickTime(view.getRow("start_date").getView(), new Date(System.currentTimeMillis() + hour));
        // With hour = 3,600,000 ms, start is now + 1 h and end is now + 3 h. Each Date is read
        // when its line runs, and pickTime sets the wheels to the year, month, day, hour and
        // minute of each.
        com.lorsavio.yum.Screens.pickTime(view.getRow("end_date").getView(), new Date(System.currentTimeMillis() + 3 * hour));
        YumStoreAddActionTest.type(view, "reason", "去医院复诊");
        AppMain.tap(form.findViewById(R.id.btn_submit));
        // Submitting asks for confirmation first, and the leave is sent only after 确定.
        YumStoreVisitActivityTest.tapDialogButton("确定");
        // The form finishing is taken as the sign the leave was stored.
        Screens.await("the leave stored", form::isFinishing);
    }
}
