/*
 * Checks against a stub server that the unread count stored for the 问题反馈 menu entry tracks the
 * rep's open feedback. After login the count must reach 2. Then one feedback row is marked handled
 * on the server and the feedback page's screen returns a result to the main screen, after which
 * the count must drop to 1. Each test starts a fresh server and points the app at it, then stops
 * the server and ends the app process, so no state carries between tests.
 */
package com.lorsavio.yum.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the 问题反馈 badge counts the rep's feedback still to handle, and is counted again when its page returns. */
@RunWith(RobolectricTestRunner.class)
public class PassingFeedbackActionTest {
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

    private static int badgeCount() {
        // The default of -1 stands for "not yet written", so the await for 2 cannot pass before
        // the app has stored a count.
        return DbEditor.INSTANCE.getInt("menu_unread_num_yum/passing_feedback", -1);
    }

    /** The unread mark of the work tab's menu entry with this name. */
    private static View unreadIcon(Activity main, String name) {
        RecyclerView grid = main.findViewById(R.id.gridView);
        // The grid is measured 1080 wide and laid out 20000 tall so the RecyclerView creates a
        // child view for every entry; at zero size it would have no children and no entry could be
        // found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, 20000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (name.contentEquals(((TextView) item.findViewById(R.id.tv_item)).getText())) {
                return item.findViewById(R.id.panel_unreadIcon);
            }
        }
        // Reached when no laid-out item's tv_item text equals the name.
        throw new AssertionError("no menu entry " + name);
    }

    @Test
    public void theBadgeFollowsTheToDosWhenThePageReturns() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Screens.await("the to-do count", () -> badgeCount() == 2);
        Intent page = AppMain.tapMenu(main, "问题反馈");
        assertEquals(NaviWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.toString(), String.valueOf(page.getExtras()).contains("feedback-m/index.html"));
        assertEquals(View.VISIBLE, unreadIcon(main, "问题反馈").getVisibility());

        // the page handles one of them on the server, then its screen closes
        server.store().update("bs_feedback", "fb-01", new JSONObject().fluentPut("handle_status", 1));
        // Delivers the page's result to the main screen as if its screen had closed. The server
        // row was already changed, so the recount should find one to-do left.
        shadowOf(main).receiveResult(page, Activity.RESULT_OK, null);
        Screens.await("the to-do count after the page", () -> badgeCount() == 1);
    }
}
