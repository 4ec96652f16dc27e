package com.lorsavio.workflow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.AppMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33, starting an application: what the screen refuses before anything is sent. */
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
        WorkflowFlow.settle();
        assertEquals("请选择审批人！", WorkflowFlow.toast());
        assertFalse(start.isFinishing());
        assertTrue(server.store().rows("wf_processes").isEmpty());
    }

    @Test
    public void aRequiredFieldLeftEmptyIsRefused() throws Exception {
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        WorkflowFlow.pickApprover(start, "emp-manager", "王经理", "13800000004");
        AppMain.tap(start.findViewById(R.id.tv_submit));
        WorkflowFlow.settle();
        assertEquals("申请事项不能为空！", WorkflowFlow.toast());
        assertTrue(server.store().rows("wf_processes").isEmpty());
    }
}
