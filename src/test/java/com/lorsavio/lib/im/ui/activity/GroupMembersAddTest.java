package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumContactsPickMainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: colleagues added from the group details join the members the group has; a member removed there leaves the others. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersAddTest {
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

    /** The contacts picker the Passing paths start by action. */
    private static Activity picker(Activity from, Intent intent) throws Exception {
        assertEquals("yum_contacts_pickmain", intent.getAction());
        Activity pick = AppMain.open(new Intent(intent).setClass(from, YumContactsPickMainActivity.class));
        ImTestScreens.settle();
        return pick;
    }

    private HashSet<String> members() {
        return new HashSet<>(Arrays.asList(server.store().rows("im_groups").get(0).getString("members").split(",")));
    }

    @Test
    public void colleaguesAddedFromTheDetailsJoinTheGroupAndARemovedOneLeavesTheOthers() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity pick = picker(main, ImTestScreens.tapText(main, "发起聊天"));
        ImTestScreens.tapText(pick, "李督导");
        ImTestScreens.tapText(pick, "王经理");
        AppMain.tap(pick.findViewById(R.id.topBar).findViewById(R.id.right_layout));
        Activity chat = AppMain.open(AppMain.awaitNextScreen());
        AppMain.tap(chat.findViewById(R.id.right_layout));
        Activity details = AppMain.open(AppMain.awaitNextScreen());

        GridView grid = details.findViewById(R.id.gridview);
        ListAdapter cells = grid.getAdapter();
        AppMain.tap(cells.getView(cells.getCount() - 2, null, grid).findViewById(R.id.user_avatar));
        Activity add = picker(details, shadowOf(details).getNextStartedActivityForResult().intent);
        ImTestScreens.tapText(add, "陈总监");
        AppMain.tap(add.findViewById(R.id.topBar).findViewById(R.id.right_layout));
        ImTestScreens.settle();
        assertEquals(new HashSet<>(Arrays.asList("emp-rep", "emp-supervisor", "emp-manager", "emp-director")), members());

        AppMain.tap(cells.getView(cells.getCount() - 1, null, grid).findViewById(R.id.user_avatar));
        AppMain.tap(cell(grid, "王经理").findViewById(R.id.user_avatar));
        ImTestScreens.settle();
        assertEquals(new HashSet<>(Arrays.asList("emp-rep", "emp-supervisor", "emp-director")), members());
    }

    /** The details' cell that shows this member. */
    private static View cell(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if (name.contentEquals(((TextView) v.findViewById(R.id.user_name)).getText())) return v;
        }
        throw new AssertionError("no member " + name);
    }
}
