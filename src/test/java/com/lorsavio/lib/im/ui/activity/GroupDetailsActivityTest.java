package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.activity.DeptUserMultiSelectActivity;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J29: a group started from the messages tab, renamed in its details, shows in both members' lists; history search; J30 department pick. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsActivityTest {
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
    public void aNewGroupRenamedShowsInBothMembersLists() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity pick = AppMain.open(ImTestScreens.tapText(main, "发起聊天"));
        ImTestScreens.settle();
        ImTestScreens.tapText(pick, "李督导");
        ImTestScreens.tapText(pick, "王经理");
        AppMain.tap(pick.findViewById(R.id.right_layout));
        Activity chat = AppMain.open(AppMain.awaitNextScreen());
        List<JSONObject> groups = server.store().rows("im_groups");
        assertEquals(1, groups.size());
        assertEquals(3, groups.get(0).getString("members").split(",").length);
        ImTestScreens.send(chat, "本周例会改到周五");

        AppMain.tap(chat.findViewById(R.id.right_layout));
        Activity details = AppMain.open(AppMain.awaitNextScreen());
        AppMain.tap(details.findViewById(R.id.rl_change_group_name));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.clear_days)).setText("华东督导群");
        AppMain.tap(dialog.findViewById(R.id.tv_confirm));
        ImTestScreens.settle();
        assertEquals("华东督导群", server.store().rows("im_groups").get(0).getString("name"));
        AppMain.tap(details.findViewById(R.id.left_layout));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(details).getResultCode(),
                shadowOf(details).getResultIntent());
        AppMain.tap(chat.findViewById(R.id.left_layout));
        AppMain.tap(main.findViewById(R.id.radio_contacts));
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(main).toString(), ImTestScreens.texts(main).contains("华东督导群"));

        Activity mainB = ImTestScreens.logInOnAnotherPhone(server, "13800000003");
        AppMain.tap(mainB.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        List<String> list = ImTestScreens.texts(mainB);
        assertTrue(list.toString(), list.contains("华东督导群"));
        Activity chatB = AppMain.open(ImTestScreens.tapText(mainB, "华东督导群"));
        assertTrue(ImTestScreens.texts(chatB).contains("本周例会改到周五"));
    }

    @Test
    public void aHistorySearchByKeywordFindsTheText() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.send(chat, "明天十点到店检查");
        ImTestScreens.send(chat, "收到请回复");
        AppMain.tap(chat.findViewById(R.id.right_layout));
        Activity details = AppMain.open(AppMain.awaitNextScreen());
        AppMain.tap(details.findViewById(R.id.look_all_history));
        Activity history = AppMain.open(AppMain.awaitNextScreen());
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(history).toString(), ImTestScreens.texts(history).contains("收到请回复"));
        ((EditText) history.findViewById(R.id.search_edit)).setText("到店");
        AppMain.tap(history.findViewById(R.id.btn_query));
        ImTestScreens.settle();
        List<String> shown = ImTestScreens.texts(history);
        assertTrue(shown.toString(), shown.contains("明天十点到店检查") && !shown.contains("收到请回复"));
    }

    /** J30: the people of a department picked in DeptUserMultiSelectActivity come back to the new chat's picker. */
    @Test
    public void aColleaguePickedInADepartmentsListGetsTheNewChat() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        FragmentActivity pick = (FragmentActivity) AppMain.open(ImTestScreens.tapText(main, "发起聊天"));
        AppMain.tap(pick.findViewById(R.id.radiobtn_content2));
        ImTestScreens.settle();
        Fragment depts = pick.getSupportFragmentManager().getFragments().get(1);
        ((EditText) depts.getView().findViewById(R.id.search_edit)).setText("上海核算");
        Intent deptList = ImTestScreens.tapText(pick, "上海核算中心");
        assertEquals(DeptUserMultiSelectActivity.class.getName(), deptList.getComponent().getClassName());
        Activity users = AppMain.open(deptList);
        ImTestScreens.tapText(users, "王经理");
        AppMain.tap(users.findViewById(R.id.right_layout));
        shadowOf(pick).receiveResult(deptList, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        AppMain.tap(pick.findViewById(R.id.right_layout));
        ImTestScreens.send(AppMain.open(AppMain.awaitNextScreen()), "周报已交");
        assertEquals("emp-manager", server.store().rows("im_messages").get(0).getString("target"));
    }

    @Test
    public void aNewChatWithNobodyPickedIsRefused() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity pick = AppMain.open(ImTestScreens.tapText(main, "发起聊天"));
        ImTestScreens.settle();
        AppMain.tap(pick.findViewById(R.id.right_layout));
        assertEquals("请选择用户！", Screens.lastToast());
        assertTrue(server.store().rows("im_groups").isEmpty() && !pick.isFinishing());
    }
}
