/*
 * Checks the monthly store visit report reached through the store data query menu: its counters of
 * planned visits done and not done, the list of days with visits, and the screen one day's row
 * opens. One extra visit by the rep to store-02 is inserted on another day of the same month, so
 * the day list has more than one row. The day row for today is found by its text prefix and
 * tapped, and the resulting list must contain only today's visits, including a seeded one.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.querymodule.activity.CommonQueryModuleDataListActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: 门店数据查询 → 门店拜访记录表: the month's planned visits done and not, the visits by day, one day's visits only. */
@RunWith(RobolectricTestRunner.class)
public class YumStoreVisitKpiActivityTest {
    /**
     * Fresh per test; setUp starts it and points the app at it before login, tearDown stops it.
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

    @Test
    public void theMonthsVisitsShowByDayAndADayListsItsStores() throws Exception {
        // The other day stays in the current month: yesterday normally, but tomorrow on the 1st,
        // for example the 2nd when today is the 1st.
        LocalDate other = LocalDate.now().getDayOfMonth() == 1 ? LocalDate.now().plusDays(1) : LocalDate.now().minusDays(1);
        // This visit has a date and end time but no plan, so it adds a day row without changing
        // the planned counters.
        JSONObject visit = new JSONObject().fluentPut("tenant_id", "tenant-yum").fluentPut("emp_guid", "emp-rep").fluentPut("store_guid", "store-02")
                .fluentPut("visit_date", other.toString()).fluentPut("visit_time", other + " 16:00:00").fluentPut("end_time", other + " 16:30:00");
        server.store().insert("visit_records", visit);
        Activity main = AppMain.logIn("13800000002", "abc123");
        Intent intent = AppMain.tapMenu(main, "门店数据查询");
        ListView entries = AppMain.open(intent).findViewById(R.id.panel_listview);
        // The first entry of the data query list is the visit record report, as the class check on
        // the next screen confirms.
        Screens.tapRow(entries, 0);
        Intent next = AppMain.awaitNextScreen();
        assertEquals(YumStoreVisitKpiActivity.class.getName(), next.getComponent().getClassName());
        Activity kpi = AppMain.open(next);
        ListView days = kpi.findViewById(R.id.panel_listview);
        // Polls until the day list holds at least one row, since the report loads after the screen
        // opens.
        Screens.await("the visit days", () -> days.getAdapter().getCount() > 0);

        // the seeds: today store-01 and store-02 planned, store-01 visited; Monday store-03 planned and visited;
        // store-02 visited unplanned on the other day
        int total = Integer.parseInt(((TextView) kpi.findViewById(R.id.kpi_total_num)).getText().toString());
        // Total and complete are read, not fixed, because Monday's planned visit falls into the
        // month only on some dates.
        int complete = Integer.parseInt(((TextView) kpi.findViewById(R.id.kpi_complete_num)).getText().toString());
        // Exactly one planned visit is not done, store-02 today.
        assertEquals("1", ((TextView) kpi.findViewById(R.id.kpi_no_complete_num)).getText().toString());
        // Total is therefore always one more than complete, whatever the Monday seed adds.
        assertEquals(complete + 1, total);
        String today = LocalDate.now().toString();
        List<String> dayRows = Screens.rows(days);
        int todayRow = 0;
        // Finds today's row by its leading date and label; if none matches, todayRow ends equal to
        // the row count.
        while (todayRow < dayRows.size() && !dayRows.get(todayRow).startsWith(today + " | 拜访门店")) {
            todayRow++;
        }
        // The check needs today's row and at least one other, the day of the inserted visit.
        assertTrue(dayRows.toString(), todayRow < dayRows.size() && dayRows.size() > 1);

        Screens.tapRow(days, todayRow);
        Intent visits = AppMain.awaitNextScreen();
        assertEquals(CommonQueryModuleDataListActivity.class.getName(), visits.getComponent().getClassName());
        ListView list = AppMain.open(visits).findViewById(R.id.panel_listview);
        Screens.await("the day's visits", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = Screens.rows(list);
        // The seeded visit of S0001 at 09:30 today must be in the day's list.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("S0001") && r.contains(today + " 09:30:00")));
        // Every row must carry today's date, so visits from the other day are not mixed in.
        assertTrue("only the tapped day: " + rows, rows.stream().allMatch(r -> r.contains(today + " ")));
    }
}
