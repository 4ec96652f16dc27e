/*
 * Checks the client-side refusals on the 通用申请 screen, where a missing approver or an empty
 * required field stops submission with a toast. In both cases the screen stays open and no process
 * reaches the server. A third test covers the approver row's picker: a duplicate pick is refused,
 * and a picked approver is removed after confirmation.
 */
package com.lorsavio.workflow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorsavio.lib.im.ui.fragment.ImTestScreens;

import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.AppMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33, starting an application: what the screen refuses before anything is sent; J30, the approver row and its picker. */
@RunWith(RobolectricTestRunner.class)
public class ApproveStartActivityTest {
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
    public void anApplicationWithoutApproverIsRefused() throws Exception {
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        WorkflowFlow.editTexts(start.findViewById(R.id.container)).get(0).setText("采购打印机");
        AppMain.tap(start.findViewById(R.id.tv_submit));
        // settle rather than waitFor, since nothing is expected to finish. It runs the app for a
        // fixed eight rounds.
        WorkflowFlow.settle();
        assertEquals("请选择审批人！", WorkflowFlow.toast());
        assertFalse(start.isFinishing());
        // An empty wf_processes table shows the refusal happened before any request.
        assertTrue(server.store().rows("wf_processes").isEmpty());
    }

    @Test
    public void aRequiredFieldLeftEmptyIsRefused() throws Exception {
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        // Only the approver is picked, so the first edit text (申请事项) stays empty.
        WorkflowFlow.pickApprover(start, "王经理");
        AppMain.tap(start.findViewById(R.id.tv_submit));
        WorkflowFlow.settle();
        assertEquals("申请事项不能为空！", WorkflowFlow.toast());
        assertTrue(server.store().rows("wf_processes").isEmpty());
    }

    /** The approver row: a colleague picked twice is refused; a tapped approver is taken off once confirmed. */
    @Test
    public void anApproverPickedTwiceIsRefusedAndATappedOneIsTakenOff() throws Exception {
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        WorkflowFlow.pickApprover(start, "王经理");
        // The second pick still passes pickApprover's own check, because the first pick's cell
        // already shows that name. The refusal is seen only in the toast.
        WorkflowFlow.pickApprover(start, "王经理");
        assertEquals("不能重复选择！", WorkflowFlow.toast());
        // Tapping the approver's head image asks for confirmation before removal.
        AppMain.tap(WorkflowFlow.approverCell(start, "王经理"));
        ImTestScreens.tapInDialog("确定");
        assertNull(WorkflowFlow.approverCell(start, "王经理"));
        // Once the only approver is gone, the 添加 cell stays visible for a new pick.
        assertNotNull(WorkflowFlow.approverCell(start, "添加"));
    }
}
