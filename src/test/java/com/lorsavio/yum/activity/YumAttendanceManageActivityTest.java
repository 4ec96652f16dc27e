/*
 * Covers clock-in through the day's pairs of entries for the supervisor. The test first rewrites
 * the default attendance rule so that every day is a work day and work starts at 00:00, which
 * makes any clock-in late. It then clocks in with a photo and checks the emp_checks row, the
 * pair's late mark, and the 明细 list. openManage reaches the pairs list through 团队管理 and is called
 * again after submitting, so the screen reloads its state.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceCamera;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8, clock-in by the day's pairs: 团队管理 → 考勤打卡 → YumAttendanceManageActivity → YumAttendanceSubmitActivity; 明细. */
@RunWith(RobolectricTestRunner.class)
public class YumAttendanceManageActivityTest {
    /**
     * A fresh stub server for each test, stopped in tearDown with the app process.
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
    public void aClockInAfterTheRulesStartIsStoredAsLate() throws Exception {
        // the supervisor's rule (the default one): every day a work day, work starts at 00:00
        JSONObject rule = new JSONObject();
        // Sets each weekday's _check flag to "1" so today counts as a work day, whatever day the
        // test runs.
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) rule.put(day + "_check", "1");
        // With work starting at 00:00, any time of day is after the start, so the clock-in has to
        // come out late.
        rule.put("wt_s1", "00:00");
        server.store().update("attendance_rules", "rule-default", rule);
        // Places the device next to store-01, the same point the passing clock-in test uses.
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2356, 121.5056);
        Activity main = AppMain.logIn("13800000003", "abc123");

        ViewGroup pairs = openManage(main);
        // Before clocking in, the first pair shows its time window and the not-yet-clocked-in
        // text.
        assertTrue(Screens.texts(pairs).toString(), Screens.texts(pairs).containsAll(List.of("上班打卡(00:00~18:00)", "未打卡")));
        // The first child of the list is the on-work (上班打卡) entry.
        AppMain.tap(pairs.getChildAt(0));
        Activity submit = AppMain.open(AppMain.awaitNextScreen());
        PassingAttendanceClockInNewActivityTest.idle(20);
        DeviceCamera.addPhoto(submit, submit.findViewById(R.id.panel_image));
        AppMain.tap(submit.findViewById(R.id.panel_submit));
        Screens.await("the clock-in is stored", () -> !server.store().rows("emp_checks").isEmpty());
        JSONObject row = server.store().rows("emp_checks").get(0);
        assertEquals("emp-supervisor", row.getString("user_id"));
        // Both sign_num and sign_status are expected to be 1 for this first, late clock-in by the
        // supervisor.
        assertEquals(1, row.getIntValue("sign_num"));
        assertEquals(1, row.getIntValue("sign_status"));

        // The manage screen is opened again so it loads the stored clock-in, rather than reusing
        // the list from before.
        ViewGroup after = openManage(main);
        Screens.await("the pair shows late", () -> Screens.texts(after.getChildAt(0)).contains("迟到"));
        // 明细 lists it
        AppMain.tap(((Activity) after.getContext()).findViewById(R.id.right_layout));
        Activity records = AppMain.open(AppMain.awaitNextScreen());
        assertTrue(records instanceof PassingAttendanceClockInListActivity);
        android.widget.ListView list = records.findViewById(R.id.panel_listview);
        Screens.await("the clock-in in 明细", () -> Screens.rows(list).size() == 1);
        // The row must show 上班打卡 with a full-width opening parenthesis and end with " 迟到" and an
        // ASCII closing parenthesis.
        assertTrue(Screens.rows(list).toString(), Screens.rows(list).get(0).matches(".*上班打卡（.* 迟到\\)"));
    }

    /** 团队管理's second 考勤打卡 entry; returns the day's list of clock-in pairs once loaded. */
    private static ViewGroup openManage(Activity main) throws Exception {
        // The 团队管理 list holds 考勤打卡 more than once; lastIndexOf picks the last entry, which opens
        // YumAttendanceManageActivity.
        Activity team = AppMain.open(AppMain.tapMenu(main, "团队管理"));
        android.widget.ListView entries = team.findViewById(R.id.panel_listview);
        Screens.tapRow(entries, Screens.rows(entries).lastIndexOf("考勤打卡"));
        Activity manage = AppMain.open(AppMain.awaitNextScreen());
        assertTrue(manage instanceof YumAttendanceManageActivity);
        ViewGroup list = manage.findViewById(R.id.listView);
        // The list counts as loaded once the off-work entry's text shows, because the pairs arrive
        // after the screen opens.
        Screens.await("the day's pairs", () -> Screens.texts(list).toString().contains("下班打卡"));
        return list;
    }
}
