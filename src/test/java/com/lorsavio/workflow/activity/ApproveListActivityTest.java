/*
 * Drives the approval journey end to end against a fresh stub server that each test starts and
 * stops. The supervisor account submits a 通用申请 naming the manager, and the approver account then
 * acts on it from its list screens. Each check logs in again and reopens the list so that the list
 * loads afresh from the server. Results are read both from the server's stored rows and from the
 * list tabs' "type state" rows.
 */
package com.lorsavio.workflow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.im.push.PushMessageMqttReceiverTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.fragment.ApproveListFragment;
import com.lorsavio.yum.AppMain;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33: an application names an approver, who approves or sends it back from the approval list. */
@RunWith(RobolectricTestRunner.class)
public class ApproveListActivityTest {
    /**
     * Replaced by the badge test, so tearDown always stops whichever server is current.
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

    /** The supervisor applies (流程审批 → 通用申请) naming the manager as approver. */
    private void supervisorApplies(String title) throws Exception {
        // The 13800000003 account is the applicant here; later steps read the result under
        // 13800000004 as approver.
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        WorkflowFlow.editTexts(start.findViewById(R.id.container)).get(0).setText(title);
        WorkflowFlow.pickApprover(start, "王经理");
        AppMain.tap(start.findViewById(R.id.tv_submit));
        // Submitting is asynchronous: the screen finishes only after the server accepts, and
        // waitFor fails with "timed out" if that never happens.
        WorkflowFlow.waitFor(start::isFinishing);
        assertEquals("上报成功", WorkflowFlow.toast());
    }

    /**
     * The loop empties the application's list of started screens. The awaitNextScreen call inside
     * logIn then returns the screen that this log-in starts, not one started earlier.
     */
    private Activity approvalList(String mobile, String menu) throws Exception {
        // screens the last user's session started and the test did not open
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return AppMain.open(AppMain.tapMenu(AppMain.logIn(mobile, "abc123"), menu));
    }

    @Test
    public void approverApprovesFromToDo() throws Exception {
        supervisorApplies("采购打印机");
        // get(0) is the new process, since each test starts with a freshly seeded server and no
        // process row yet.
        JSONObject process = server.store().rows("wf_processes").get(0);
        assertEquals("emp-supervisor", process.getString("promoter"));
        // The form key is compared as stored, without interpreting it.
        assertEquals("the Passing form key", "03C1947B93444F6D9895C2A01D89A906", process.getString("biz_key"));
        assertEquals("采购打印机", server.store().get("comm_form_data", process.getString("business_id")).getString("title"));

        Activity list = approvalList("13800000004", "审批");
        // Index 1 must match the to-do radio button; tab fails if the pager shows another page.
        ApproveListFragment todo = WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do);
        assertEquals(Collections.singletonList("通用申请 审批中"), WorkflowFlow.rows(todo));
        Activity detail = WorkflowFlow.openRow(list, todo, 0);
        // The approve/return bar shows for the approver of a running task.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_agress).getVisibility());
        AppMain.tap(detail.findViewById(R.id.tv_agress));
        WorkflowFlow.waitFor(detail::isFinishing);
        assertEquals("审批成功", WorkflowFlow.toast());

        // Opening the list again after approving shows the task leaving 待办 (index 1) and appearing
        // under 已办 (index 2) as completed.
        list = approvalList("13800000004", "审批");
        assertEquals(Collections.emptyList(), WorkflowFlow.rows(WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do)));
        assertEquals(Collections.singletonList("通用申请 已完成"), WorkflowFlow.rows(WorkflowFlow.tab(list, 2, R.id.radiobtn_done)));

        // The applicant's own tab (index 0) under 请假审批 reports the same final state.
        list = approvalList("13800000003", "请假审批");
        assertEquals(Collections.singletonList("通用申请 已完成"), WorkflowFlow.rows(WorkflowFlow.tab(list, 0, R.id.radiobtn_start)));
    }

    /** J31 + J33: the approver's WF push, handed over at log-in, opens the to-do list; the task shows the application. */
    @Test
    public void theApproversPushOpensToDoWithTheApplication() throws Exception {
        supervisorApplies("采购打印机");
        Activity main = AppMain.logIn("13800000004", "abc123");
        // The notification is found by its title and text. The intent it yields must open the
        // approval list itself.
        Activity list = AppMain.open(PushMessageMqttReceiverTest.tapNotification(main, "流程审批", "李督导的通用申请待审批"));
        assertEquals(ApproveListActivity.class, list.getClass());
        ApproveListFragment todo = WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do);
        assertEquals(Collections.singletonList("通用申请 审批中"), WorkflowFlow.rows(todo));
        Activity detail = WorkflowFlow.openRow(list, todo, 0);
        // The detail's form loads after its steps, so the title is polled for rather than read at
        // once.
        WorkflowFlow.waitFor(() -> WorkflowFlow.findText(detail.findViewById(R.id.container), "采购打印机") != null);
    }

    /** 流程审批's 人事流程 badge: the HR address in res/raw/config.json counts the running tasks of the user's mobile. */
    @Test
    public void theHrProcessBadgeCountsTheRunningTasksOfTheUsersMobile() throws Exception {
        // The setUp server listens on a free port, but the badge address in config.json names a
        // fixed one. That server is stopped first so it does not run alongside this one.
        server.stop();
        server = AppMain.startServer(18080); // where config.json points the HR address
        AppMain.pointAt(server);
        Activity sub = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000004", "abc123"), "流程审批"));
        android.widget.ListView entries = sub.findViewById(R.id.panel_listview);
        com.lorsavio.lib.core.Screens.await("the 人事流程 badge", () -> com.lorsavio.lib.core.Screens.rows(entries).contains("人事流程 | 1"));
    }

    @Test
    public void sendingBackAnUntouchedApplicationTakesItOffToDo() throws Exception {
        supervisorApplies("申请加班");
        Activity list = approvalList("13800000004", "审批");
        ApproveListFragment todo = WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do);
        Activity detail = WorkflowFlow.openRow(list, todo, 0);
        // Sending back uses the disagree button of the same bar that holds the approve button.
        AppMain.tap(detail.findViewById(R.id.tv_disagree));
        WorkflowFlow.waitFor(detail::isFinishing);
        assertEquals("撤回成功", WorkflowFlow.toast());

        list = approvalList("13800000004", "审批");
        assertEquals(Collections.emptyList(), WorkflowFlow.rows(WorkflowFlow.tab(list, 1, R.id.radiobtn_need_do)));
        list = approvalList("13800000003", "请假审批");
        // After it is sent back, the applicant sees the application as 已撤回 rather than completed.
        assertEquals(Collections.singletonList("通用申请 已撤回"), WorkflowFlow.rows(WorkflowFlow.tab(list, 0, R.id.radiobtn_start)));
    }
}
