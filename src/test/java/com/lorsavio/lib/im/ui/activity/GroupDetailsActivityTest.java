/*
 * Checks group chats and the contacts picker from end to end, against the server's stored groups
 * and messages. `newChatPicker` opens the picker from the messages tab, and `newGroup` ticks two
 * colleagues there to start a group chat of three. The tests then rename the group, search its
 * history, add and remove members from its details grid, and start a one-to-one chat from a
 * search. Results that a child screen returns are handed back by hand with `receiveResult`, using
 * the intent that started the screen.
 */
package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J29: a group started from the messages tab, renamed in its details, shows in both members' lists; history search; J30, the contacts picker. */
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
        Activity chat = newGroup(main);
        List<JSONObject> groups = server.store().rows("im_groups");
        assertEquals(1, groups.size());
        // Three members: the user who started the group plus the two colleagues ticked.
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
        // The details screen's result reaches the chat through the intent the chat started it
        // with, so the chat picks up the new name.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(details).getResultCode(),
                shadowOf(details).getResultIntent());
        // The test leaves the chat and switches to another tab and back, so the messages list is
        // shown again with the renamed group.
        AppMain.tap(chat.findViewById(R.id.left_layout));
        AppMain.tap(main.findViewById(R.id.radio_contacts));
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(main).toString(), ImTestScreens.texts(main).contains("华东督导群"));

        // A second user, one of the members, sees the same group and the message sent before the
        // rename.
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
        // The history link must be visible before it is tapped.
        AppMain.tapShown(details.findViewById(R.id.look_all_history));
        Activity history = AppMain.open(AppMain.awaitNextScreen());
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(history).toString(), ImTestScreens.texts(history).contains("收到请回复"));
        ((EditText) history.findViewById(R.id.search_edit)).setText("到店");
        // The search runs only when the query button is tapped; typing alone does not filter the
        // history.
        AppMain.tap(history.findViewById(R.id.btn_query));
        ImTestScreens.settle();
        List<String> shown = ImTestScreens.texts(history);
        assertTrue(shown.toString(), shown.contains("明天十点到店检查") && !shown.contains("收到请回复"));
    }

    /**
     * Details of a group → its add cell → the picker: the colleague ticked there joins the group (IM010);
     * one removed in delete mode leaves the others (IM013).
     */
    @Test
    public void aColleagueAddedInTheDetailsJoinsTheGroupAndARemovedOneLeavesTheOthers() throws Exception {
        Activity chat = newGroup(AppMain.logIn("13800000002", "abc123"));
        AppMain.tap(chat.findViewById(R.id.right_layout));
        Activity details = AppMain.open(AppMain.awaitNextScreen());
        // Reading the texts lays the screen out, so the grid's cells exist before they are looked
        // up.
        ImTestScreens.texts(details); // lays the screen out
        GridView grid = details.findViewById(R.id.gridview);
        // The second-to-last grid cell is the add cell; the last cell is tapped later to enter
        // delete mode.
        View add = grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.user_avatar);
        assertTrue("the add cell shows", add.isShown());
        AppMain.tap(add);
        Intent addIntent = AppMain.awaitNextScreen();
        Activity pick = open(addIntent);
        ImTestScreens.tapText(pick, "陈总监");
        ImTestScreens.tapText(pick, "确认");
        shadowOf(details).receiveResult(addIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Ticking one more colleague brings the group to four members.
        assertEquals(4, server.store().rows("im_groups").get(0).getString("members").split(",").length);
        assertTrue(ImTestScreens.texts(details).toString(), ImTestScreens.texts(details).contains("陈总监"));

        AppMain.tap(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.user_avatar));
        // Lays the grid out again after delete mode changes its cells.
        ImTestScreens.texts(details);
        AppMain.tap(memberCell(grid, "王经理").findViewById(R.id.user_avatar));
        ImTestScreens.settle();
        // The three remaining member ids are compared as sets, so their stored order does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("emp-rep", "emp-supervisor", "emp-director")),
                new HashSet<>(Arrays.asList(server.store().rows("im_groups").get(0).getString("members").split(","))));
    }

    /** The details' cell that shows this member. */
    private static View memberCell(GridView grid, String name) {
        // Returns the first cell whose name text equals the given name, and fails the test if no
        // cell matches.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.contentEquals(((android.widget.TextView) cell.findViewById(R.id.user_name)).getText())) return cell;
        }
        throw new AssertionError("no member " + name);
    }

    /** J30: the new chat's picker finds a colleague by the search box; the colleague ticked gets the chat. */
    @Test
    public void aColleagueFoundBySearchGetsTheNewChat() throws Exception {
        Activity pick = newChatPicker(AppMain.logIn("13800000002", "abc123"));
        ((EditText) pick.findViewById(R.id.search_edit)).setText("王");
        // Typing "王" filters the list, so 李督导 is no longer shown.
        assertFalse(ImTestScreens.texts(pick).contains("李督导"));
        ImTestScreens.tapText(pick, "王经理");
        ImTestScreens.send(AppMain.open(ImTestScreens.tapText(pick, "确认")), "周报已交");
        // With one colleague ticked, the chat's messages are addressed to that colleague's id,
        // emp-manager.
        assertEquals("emp-manager", server.store().rows("im_messages").get(0).getString("target"));
    }

    @Test
    public void aNewChatWithNobodyPickedIsRefused() throws Exception {
        Activity pick = newChatPicker(AppMain.logIn("13800000002", "abc123"));
        ImTestScreens.tapText(pick, "确认");
        assertEquals("请选择用户！", Screens.lastToast());
        // Confirming with nobody ticked creates no group and keeps the picker open.
        assertTrue(server.store().rows("im_groups").isEmpty() && !pick.isFinishing());
    }

    /** Messages tab → 发起聊天: the contacts picker, its list loaded. */
    private static Activity newChatPicker(Activity main) throws Exception {
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        // Opens the picker that the 发起聊天 entry starts, with its list loaded.
        return open(ImTestScreens.tapText(main, "发起聊天"));
    }

    /** A new chat with two colleagues (a group of three) and its chat screen. */
    private static Activity newGroup(Activity main) throws Exception {
        Activity pick = newChatPicker(main);
        ImTestScreens.tapText(pick, "李督导");
        ImTestScreens.tapText(pick, "王经理");
        return AppMain.open(ImTestScreens.tapText(pick, "确认"));
    }

    /** Opens the screen that answers the picker's action (yum_contacts_pickmain), as the system does. */
    private static Activity open(Intent intent) throws Exception {
        // Settles after opening so that the picker's contact list is loaded before any tap.
        Activity picker = AppMain.open(intent);
        ImTestScreens.settle();
        return picker;
    }
}
