/*
 * Follows the manager's plan completion down to one day of the rep. A visit is added to the
 * server's store first, so every planned visit of the week is done. The manager then walks from
 * the dashboard through three department levels, the supervisor and the rep, whose name must be
 * blue, into a calendar where today's cell is tapped. The day screen must then show the plan, done
 * and pending counts. tapDept and find are shared with other tests: they force layout on the
 * department list so its rows exist, then tap the clickable ancestor of the named text. tapDay
 * finds today's cell through the calendar library's private fields and sends a down and up touch
 * at its centre.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.haibin.calendarview.CalendarView;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the manager follows this week's plan completion down to the rep's day. */
@RunWith(RobolectricTestRunner.class)
public class YumPlanDeptLevelListActivityTest {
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
    public void theManagersCompletionCountsTheVisitsDone() throws Exception {
        // the rep's plan this week: store-01 and store-02 today, store-03 on Monday; store-01 and
        // store-03 are visited in the seeded data, store-02 is visited now
        JSONObject visit = new JSONObject();
        // Added to the server before login, so every request made afterwards sees the visit.
        visit.put("guid", "visit-now");
        visit.put("tenant_id", "tenant-yum");
        visit.put("emp_guid", "emp-rep");
        visit.put("store_guid", "store-02");
        // Dated today so it counts both for the week and for the day checked at the end.
        visit.put("visit_date", DateUtil.today());
        server.store().insert("visit_records", visit);

        Activity main = AppMain.logIn("13800000004", "abc123");
        AppMain.tapShown(main.findViewById(R.id.panel_deptlevel_layout));
        Activity depts = AppMain.open(AppMain.awaitNextScreen());
        tapDept(depts, "上海核算中心");
        tapDept(depts, "上海营销部");
        tapDept(depts, "浦东业绩中心");

        // The third department tap starts a new screen listing supervisors, not another level in
        // the same list.
        Activity supervisors = AppMain.open(AppMain.awaitNextScreen());
        ListView list = supervisors.findViewById(R.id.panel_listview);
        // Waits until exactly one supervisor row is shown, then reads it.
        Screens.await("the supervisors are listed", () -> Screens.rows(list).size() == 1);
        assertTrue(Screens.rows(list).get(0), Screens.rows(list).get(0).contains("李督导"));
        AppMain.tapShown(Screens.shownRow(list, 0));

        Activity reps = AppMain.open(AppMain.awaitNextScreen());
        ListView repList = reps.findViewById(R.id.panel_listview);
        Screens.await("the team is listed", () -> Screens.rows(repList).size() == 2);
        // The two team rows come in no fixed order, so the rep's index is chosen by his name.
        int rep = Screens.rows(repList).get(0).contains("张业代") ? 0 : 1;
        View repRow = Screens.shownRow(repList, rep);
        // every planned visit of the week is done: completeness 1, shown blue
        assertEquals(reps.getResources().getColor(R.color.text_blue), ((TextView) repRow.findViewById(R.id.name)).getCurrentTextColor());
        AppMain.tapShown(repRow);

        Activity calendar = AppMain.open(AppMain.awaitNextScreen());
        // Lets queued work run so the calendar's month pages are created before tapDay looks for
        // them.
        com.lorsavio.yum.Screens.idle();
        tapDay((CalendarView) calendar.findViewById(R.id.calendarView), DateUtil.today());
        Activity day = AppMain.open(AppMain.awaitNextScreen());
        Screens.await("the day's figures", () -> ((TextView) day.findViewById(R.id.planNumView)).getText().length() > 0);
        // Today's plan has store-01 and store-02, so 2 planned; store-01 was visited in the seeded
        // data and store-02 just now, so 2 done and 2 - 2 = 0 pending.
        assertEquals("计划拜访数: 2", ((TextView) day.findViewById(R.id.planNumView)).getText().toString());
        assertEquals("已拜访数: 2", ((TextView) day.findViewById(R.id.doneNumView)).getText().toString());
        assertEquals("未拜访数: 0", ((TextView) day.findViewById(R.id.todoNumView)).getText().toString());
    }

    /** Taps the department of that name in the drill-down list and waits for the next level. */
    static void tapDept(Activity depts, String name) throws Exception {
        // The same list view is reused for every level; its rows for a new level appear only after
        // the level's data arrives.
        View list = depts.findViewById(R.id.deptListView);
        Screens.await(name + " is listed", () -> {
            // Measured and laid out on every poll, because rows loaded since the last layout have
            // no views until then.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            list.layout(0, 0, 1080, 20000);
            // Also false while the matching text has no clickable ancestor, so the wait goes on.
            return find(list, name) != null;
        });
        AppMain.tap(find(list, name));
        // Lets the next level's load run before the caller's next tapDept or awaitNextScreen.
        com.lorsavio.yum.Screens.idle();
    }

    /** The clickable row holding a TextView with this text. */
    private static View find(View root, String text) {
        // contentEquals compares with the shown CharSequence directly, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on the day's cell (yyyy-MM-dd) of the month page shown. */
    private static void tapDay(CalendarView calendarView, String date) throws Exception {
        // Width is fixed at 700 and height left open, then the view is laid out at the height it
        // measured.
        calendarView.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        calendarView.layout(0, 0, 700, calendarView.getMeasuredHeight());
        List<View> pages = new ArrayList<>();
        // Only month pages already laid out are collected, since the cell position below is
        // computed from the page size.
        collectMonthPages(calendarView, pages);
        // BaseView's days field and measureCells method are private, so reflection is used to read
        // the day grid of each page.
        Class<?> base = Class.forName("com.haibin.calendarview.BaseView");
        Field daysField = base.getDeclaredField("days");
        daysField.setAccessible(true);
        Method measureCells = base.getDeclaredMethod("measureCells");
        measureCells.setAccessible(true);
        for (View page : pages) {
            // Called on every page before its days array is read.
            measureCells.invoke(page);
            com.haibin.calendarview.Calendar[] days = (com.haibin.calendarview.Calendar[]) daysField.get(page);
            for (int i = 0; i < days.length; i++) {
                com.haibin.calendarview.Calendar d = days[i];
                // isCurrentMonth skips the neighbouring months' days shown at the edges of a page,
                // so the date is tapped only on its own month's page.
                if (d.isCurrentMonth() && date.equals(String.format("%04d-%02d-%02d", d.getYear(), d.getMonth(), d.getDay()))) {
                    // A page is a grid of 7 columns and 6 rows; day i sits in column i % 7 and row
                    // i / 7, e.g. with width 700 and no padding w = 100, and i = 10 gives x = 3.5
                    // × 100 = 350 and y = 1.5 × h.
                    float w = (page.getWidth() - page.getPaddingLeft() - page.getPaddingRight()) / 7f;
                    float h = page.getHeight() / 6f;
                    float x = page.getPaddingLeft() + (i % 7 + 0.5f) * w;
                    float y = page.getPaddingTop() + (i / 7 + 0.5f) * h;
                    long t = SystemClock.uptimeMillis();
                    // A down and an up at the same point 50 ms apart reads as a tap on the cell.
                    page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    return;
                }
            }
        }
        // Reached only if no laid-out page shows the date in its own month.
        throw new AssertionError("no cell for " + date);
    }

    private static void collectMonthPages(View v, List<View> out) {
        // Pages with zero width are not laid out and would give wrong cell positions.
        if (v instanceof com.haibin.calendarview.MonthView && v.getWidth() > 0) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectMonthPages(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
