/*
 * Walks from the main screen through 门店数据查询 and entry row 1 to the training-progress query list,
 * and checks its paging and search against the StubServer's rows. The list first shows 20 rows
 * starting with train-01. One pull-up brings it to 23. A second pull-up at the end shows 无更多数据！
 * and adds nothing. Typing in the search box narrows the list, to 7 rows for 张江 and 8 for 陆家嘴, and
 * clearing the box brings all 23 back. awaitRows polls the adapter count because loads complete
 * asynchronously, and pullUp fakes the finger drag the refresh layout reacts to.
 */
package com.lorsavio.querymodule.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumStoreDataQueryActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J37: a query-module list shows the stand-in's rows, pages on, and its search narrows it. */
@RunWith(RobolectricTestRunner.class)
public class CommonQueryModuleDataListActivityTest {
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

    /** The rep's 门店数据查询 → 卖点教学记录表: the training-progress query list. */
    private Activity openTrainingList() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        // tapMenu returns the intent the menu tap started; it must lead to the store-data query
        // screen.
        Intent intent = AppMain.tapMenu(main, "门店数据查询");
        assertEquals(YumStoreDataQueryActivity.class.getName(), intent.getComponent().getClassName());
        Activity query = AppMain.open(intent);
        ListView entries = query.findViewById(R.id.panel_listview);
        // Index 1 selects the list. If the order of the entries changes, a different list opens.
        com.lorsavio.lib.core.Screens.tapRow(entries, 1);
        Intent list = AppMain.awaitNextScreen();
        assertNotNull("卖点教学记录表 opened nothing", list);
        assertEquals(CommonQueryModuleDataListActivity.class.getName(), list.getComponent().getClassName());
        return AppMain.open(list);
    }

    private static ListView rows(Activity list) {
        return list.findViewById(R.id.panel_listview);
    }

    private static int awaitRows(ListView listView, int count) throws InterruptedException {
        // Polls up to 100 times, with a 50 ms sleep and 100 ms of looper time each, until the
        // adapter exists and holds exactly count rows.
        for (int i = 0; i < 100 && (listView.getAdapter() == null || listView.getAdapter().getCount() != count); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Returns -1 when no adapter was ever set, otherwise the count reached. On a timeout the
        // caller's assertEquals therefore shows the actual count.
        return listView.getAdapter() == null ? -1 : listView.getAdapter().getCount();
    }

    /** Scrolls the list to its end and pulls it up, as a user does to load the next page. */
    private static void pullUp(Activity activity, ListView listView) {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at 1080 by 1920 so the views have real sizes;
        // without this the heights used below would be zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Selecting the last row scrolls to the end, and the second layout applies that scroll, so
        // the list is at its end when the drag begins.
        listView.setSelection(listView.getAdapter().getCount() - 1);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        SmartRefreshLayout refresh = activity.findViewById(R.id.panel_refresh);
        long t = SystemClock.uptimeMillis();
        // The drag starts at the horizontal centre, 100 px above the bottom. A layout 1080 wide
        // and 1920 tall would give (540, 1820).
        float x = refresh.getWidth() / 2f;
        float y = refresh.getHeight() - 100f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart and each 60 px higher, then the release 600 px above the start at
        // 200 ms: a steady upward drag.
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @Test
    public void listShowsTheRepsRowsPagesOnAndSearchNarrowsIt() throws Exception {
        Activity list = openTrainingList();
        ListView listView = rows(list);
        // The first page holds 20 rows.
        assertEquals(20, awaitRows(listView, 20));
        JSONObject first = (JSONObject) listView.getAdapter().getItem(0);
        assertEquals("train-01", first.getString("guid"));

        pullUp(list, listView);
        // The pull-up adds the next page; 23 in all means that page holds 3 rows.
        assertEquals(23, awaitRows(listView, 23));

        SearchLayoutView search = list.findViewById(R.id.search_layout);
        EditText box = findEdit(search);
        // No submit is tapped: setting the text is enough to filter, and all 7 remaining rows
        // belong to 浦东张江店.
        box.setText("张江");
        assertEquals(7, awaitRows(listView, 7));
        for (int i = 0; i < 7; i++) {
            assertEquals("浦东张江店", ((JSONObject) listView.getAdapter().getItem(i)).getString("store_name"));
        }
    }

    @Test
    public void lastPageSaysNoMoreAndAnEmptySearchShowsEveryRow() throws Exception {
        Activity list = openTrainingList();
        ListView listView = rows(list);
        assertEquals(20, awaitRows(listView, 20));
        pullUp(list, listView);
        assertEquals(23, awaitRows(listView, 23));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the pull settles
        pullUp(list, listView);
        shadowOf(Looper.getMainLooper()).idle();
        // On the last page the pull ends in a toast and the count stays at 23.
        assertNotNull("no toast", ShadowToast.getLatestToast());
        assertTrue(hasText(ShadowToast.getLatestToast().getView(), "无更多数据！"));
        assertEquals(23, listView.getAdapter().getCount());

        EditText box = findEdit(list.findViewById(R.id.search_layout));
        box.setText("陆家嘴");
        assertEquals(8, awaitRows(listView, 8));
        // Clearing the box does not filter for empty text; all 23 rows come back.
        box.setText("");
        assertEquals(23, awaitRows(listView, 23));
    }

    /**
     * Depth-first search for the first EditText, used to reach the box inside SearchLayoutView;
     * returns null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Searches the toast's view tree depth-first. contentEquals compares characters with the
     * CharSequence, so styled text with the same characters also matches.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
