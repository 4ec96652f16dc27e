package com.lorsavio.workflow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorsavio.lib.common.activity.DeptUserSelectActivity;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;

import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.AppMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33, starting an application: what the screen refuses before anything is sent; J30, the approver picker's department page. */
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
        WorkflowFlow.pickApprover(start, "王经理");
        AppMain.tap(start.findViewById(R.id.tv_submit));
        WorkflowFlow.settle();
        assertEquals("申请事项不能为空！", WorkflowFlow.toast());
        assertTrue(server.store().rows("wf_processes").isEmpty());
    }

    /** J30: the approver picked on the picker's department page, in the department's own list (DeptUserSelectActivity). */
    @Test
    public void anApproverPickedInADepartmentsListIsSentWithTheApplication() throws Exception {
        Activity start = WorkflowFlow.openCommonApply(AppMain.logIn("13800000003", "abc123"));
        WorkflowFlow.editTexts(start.findViewById(R.id.container)).get(0).setText("采购打印机");
        ViewGroup cells = start.findViewById(R.id.approver_view).findViewById(R.id.horizontalListView);
        AppMain.tap(((ViewGroup) cells.getChildAt(0)).getChildAt(0).findViewById(R.id.head_image));
        Intent pick = AppMain.awaitNextScreen();
        FragmentActivity picker = (FragmentActivity) AppMain.open(pick);
        AppMain.tap(picker.findViewById(R.id.radiobtn_content2));
        WorkflowFlow.settle();
        Fragment depts = picker.getSupportFragmentManager().getFragments().get(1);
        ((EditText) depts.getView().findViewById(R.id.search_edit)).setText("上海核算");
        Intent deptList = ImTestScreens.tapText(picker, "上海核算中心");
        assertEquals(DeptUserSelectActivity.class.getName(), deptList.getComponent().getClassName());
        Activity users = AppMain.open(deptList);
        ImTestScreens.tapText(users, "王经理");
        shadowOf(picker).receiveResult(deptList, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        shadowOf(start).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppMain.tap(start.findViewById(R.id.tv_submit));
        WorkflowFlow.waitFor(start::isFinishing);
        assertEquals("emp-manager", server.store().rows("wf_tasks").get(0).getString("assignee"));
    }
}
