/*
 * Runs the visit-plan screens end to end under Robolectric, against a stub server that is started
 * before each test and stopped after it. A rep or a supervisor logs in and fills next week's days
 * through a chain of screens: the day's add button, then the select list, then the time segment.
 * After submitting, the tests read back what the server stored. They also cover the supervisor's
 * pass and refuse flow, the local reminder alarms and the validation dialogs. Some tests need
 * waiting plans, so submitted seeds day rows straight into bs_visit_plan. pick hands each screen's
 * result back explicitly with receiveResult and callOnActivityResult, and openWeekPlan, plan, pick
 * and submissionRecord are static so other test classes can call them.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.utils.YumTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J9 and J10: the rep makes next week's visit plan (its visits are reminded: YumAlertReceiver), the supervisor approves it. */
@RunWith(RobolectricTestRunner.class)
public class YumVisitPlanAddActivityTest {
    /**
     * A new server is made for each test; its store() is both where the tests seed rows and where
     * they read what the app wrote.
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
        // Ending the process after stopping the server keeps one test's login and screens from
        // reaching the next test.
        AppMain.endProcess();
    }

    @Test
    public void theRepSubmitsAWeekPlanWithItsStores() throws Exception {
        // The 13800000002 account is the one whose rows the asserts below expect to carry emp-rep.
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity week = openWeekPlan(main);
        // Across the three calls, the plan covers store-01, store-02 and store-03; the refusal
        // test shows that leaving any of them out is rejected.
        plan(week, R.id.monDayPlanView, "store-01", 9, 11);
        plan(week, R.id.monDayPlanView, "store-02", 13, 15);
        plan(week, R.id.tueDayPlanView, "store-03", 9, 11);
        AppMain.tap(week.findViewById(R.id.right_layout));
        // The week screen finishes once the submission went through, so waiting on isFinishing
        // comes before any query of the server's rows.
        Screens.await("the plan is stored", week::isFinishing);

        // Element 0 of the next-week dates is the date the Monday view writes, as the query relies
        // on.
        String monday = YumTimeUtil.getNextWeekDates().get(0);
        List<JSONObject> mondays = server.store().where("bs_visit_plan", "visit_date", monday);
        // Both Monday visits land in a single day row, as entries of its value array.
        assertEquals(1, mondays.size());
        JSONObject day = mondays.get(0);
        assertEquals("emp-rep", day.getString("emp_guid"));
        assertEquals("未审核", day.getString("status"));
        JSONArray stores = day.getJSONArray("value");
        assertEquals("store-01", stores.getJSONObject(0).getString("store_guid"));
        // The UI stores zero-padded times, so hours 9 and 11 become "09:00~11:00".
        assertEquals("09:00~11:00", stores.getJSONObject(0).getString("visit_time"));
        assertEquals("store-02", stores.getJSONObject(1).getString("store_guid"));
        // The seed already holds 3 rows (the refused-plan test still counts 3 after nothing is
        // stored), so the submission adds 7 rows even though only Monday and Tuesday carry visits.
        assertEquals(7, server.store().rows("bs_visit_plan").size() - 3);

        String row = submissionRecord(main);
        // The row text is all the record's rows joined with " / ", so the check passes if any row
        // names the Monday date and 未审核.
        assertTrue(row, row.contains("计划日期：" + monday) && row.contains("审批结果：未审核"));
    }

    @Test
    public void theSupervisorPlansVisitsToHisPeople() throws Exception {
        Activity week = openWeekPlan(AppMain.logIn("13800000003", "abc123"));
        // The supervisor's select list is keyed by empId and its row is tapped on panel_layout
        // rather than on the store item.
        pick(week, R.id.monDayPlanView, "empId", "emp-rep", R.id.panel_layout, 9, 11);
        pick(week, R.id.tueDayPlanView, "empId", "emp-guide", R.id.panel_layout, 14, 16);
        pick(week, R.id.wedDayPlanView, "empId", "emp-promoter", R.id.panel_layout, 9, 10);
        AppMain.tap(week.findViewById(R.id.right_layout));
        Screens.await("the plan is stored", week::isFinishing);
        JSONObject monday = server.store().where("bs_visit_plan", "visit_date", YumTimeUtil.getNextWeekDates().get(0)).get(0);
        assertEquals("emp-supervisor", monday.getString("emp_guid"));
        JSONObject visit = monday.getJSONArray("value").getJSONObject(0);
        // A visit to an employee keeps the employee's guid in store_guid; visit_type is what tells
        // it apart from a store visit.
        assertEquals("emp-rep", visit.getString("store_guid"));
        assertEquals("SFA_EMPLOYEE", visit.getString("visit_type"));
    }

    @Test
    public void theSupervisorApprovesTheWeekAndTheRepSeesItApproved() throws Exception {
        List<String> next = YumTimeUtil.getNextWeekDates();
        // The two days are seeded directly as the rep's waiting plan, so the test starts at the
        // supervisor's side.
        submitted("plan-next-1", next.get(0), "store-01", "store-02");
        submitted("plan-next-2", next.get(1), "store-03");
        Activity detail = openWaitingWeek(next.subList(0, 2));
        ListView days = detail.findViewById(R.id.panel_listview);
        Screens.await("the days are shown", () -> Screens.rows(days).size() == 2);
        // Day 0 holds store-02, whose name is 浦东陆家嘴店 (see the reminder test, where store-02's
        // alarm carries that name).
        assertTrue(Screens.rows(days).get(0), Screens.rows(days).get(0).contains("门店名称：浦东陆家嘴店"));
        AppMain.tapShown(Screens.shownRow(days, 0).findViewById(R.id.item_pass));
        // Submitting with only day 0 passed is refused, and the toast names the day still not
        // judged.
        AppMain.tap(detail.findViewById(R.id.right_layout));
        String toast = com.lorsavio.yum.Screens.lastToast();
        assertTrue(toast, toast.contains(next.get(1) + " 的计划未审核"));
        AppMain.tapShown(Screens.shownRow(days, 1).findViewById(R.id.item_pass));
        AppMain.tap(detail.findViewById(R.id.right_layout));
        // The wait is on plan-next-2 because it was judged last; once it reads 通过, the whole week
        // was stored.
        Screens.await("the week is approved", () -> "通过".equals(server.store().get("bs_visit_plan", "plan-next-2").getString("status")));
        assertEquals("李督导", server.store().get("bs_visit_plan", "plan-next-1").getString("approval_name"));

        // Logging in as the rep again, the record shows the two days merged into one range,
        // first~last, together with the result and the approver.
        String record = submissionRecord(AppMain.logIn("13800000002", "abc123"));
        assertTrue(record, record.contains("计划日期：" + next.get(0) + "~" + next.get(1)) && record.contains("审批结果：通过 | 审批人：李督导"));
    }

    @Test
    public void aRefusalNeedsANoteAndCarriesIt() throws Exception {
        List<String> next = YumTimeUtil.getNextWeekDates();
        submitted("plan-next-1", next.get(0), "store-01", "store-02", "store-03");
        Activity detail = openWaitingWeek(next.subList(0, 1));
        ListView days = detail.findViewById(R.id.panel_listview);
        // Refusing a day opens a note dialog instead of marking the day right away.
        AppMain.tapShown(Screens.shownRow(days, 0).findViewById(R.id.item_refuse));
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AppMain.tap(note.findViewById(R.id.submit));
        // Submitting an empty note only toasts a request for the reason; the note dialog stays, so
        // it can be filled and submitted again.
        assertTrue(com.lorsavio.yum.Screens.lastToast(), com.lorsavio.yum.Screens.lastToast().contains("请填写拒绝原因"));
        ((com.lorsavio.lib.component.view.RemarkView) note.findViewById(R.id.message)).setContent("周一门店盘点");
        AppMain.tap(note.findViewById(R.id.submit));
        AppMain.tap(detail.findViewById(R.id.right_layout));
        // The page's own submit is still needed after the note; the day's status only changes on
        // the server then.
        Screens.await("the day is refused", () -> "拒绝".equals(server.store().get("bs_visit_plan", "plan-next-1").getString("status")));
        assertEquals("周一门店盘点", server.store().get("bs_visit_plan", "plan-next-1").getString("describe_message"));
    }

    @Test
    public void aPlannedVisitIsRemindedTenMinutesBeforeItAndTheFiredReminderIsDropped() throws Exception {
        Activity week = openWeekPlan(AppMain.logIn("13800000002", "abc123"));
        plan(week, R.id.monDayPlanView, "store-01", 9, 11);
        plan(week, R.id.monDayPlanView, "store-02", 13, 15);
        plan(week, R.id.tueDayPlanView, "store-03", 9, 11);
        AppMain.tap(week.findViewById(R.id.right_layout));
        // The shadow records every alarm the app sets through AlarmManager, so the test can read
        // and fire them without waiting.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) week.getSystemService(Context.ALARM_SERVICE));
        Screens.await("the reminders are armed", () -> reminder(alarms, "浦东陆家嘴店") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms, "浦东陆家嘴店");
        // store-02's visit starts at 13:00 on Monday, so its reminder is armed ten minutes
        // earlier, at 12:50 on that date.
        assertEquals(YumTimeUtil.getNextWeekDates().get(0) + " 12:50", DateUtil.formatMillis(alarm.getTriggerAtMs(), "yyyy-MM-dd HH:mm"));
        String stored = "select * from yum_weekplan_alarm_info where storeid = 'store-02'";
        // The local table stores each reminder's trigger time as the millis value written as a
        // string.
        assertEquals(String.valueOf(alarm.getTriggerAtMs()), DbOperations.queryMaps(stored, null).get(0).get("alarmtime"));
        // Three rows, one for each planned visit.
        assertEquals(3, DbOperations.queryMaps("select * from yum_weekplan_alarm_info", null).size());

        // Firing delivers the alarm's intent; handling it deletes store-02's row and leaves the
        // other two.
        alarms.fireAlarm(alarm);
        Screens.await("the fired reminder is dropped", () -> DbOperations.queryMaps(stored, null).isEmpty());
        assertEquals(2, DbOperations.queryMaps("select * from yum_weekplan_alarm_info", null).size());
    }

    /** The armed start-visit reminder (YumAlertReceiver's action) of the store, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms, String storeName) {
        // Alarms without a PendingIntent have no saved intent to match and are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            // The first alarm whose intent has the start-visit action and this store name is
            // taken.
            if (i != null && "com.lorsavio.yum.alert.startvisit".equals(i.getAction()) && storeName.equals(i.getStringExtra("storeName"))) return a;
        }
        return null;
    }

    /** The supervisor's 团队管理 → 计划审批: the rep's week from the first to the last of days waits; opens it. */
    private static Activity openWaitingWeek(List<String> days) throws Exception {
        // Logs in as the supervisor, then reaches 计划审批 by finding that row's text in the 团队管理
        // list.
        Activity team = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "团队管理"));
        ListView entries = team.findViewById(R.id.panel_listview);
        Screens.tapRow(entries, Screens.rows(entries).indexOf("计划审批"));
        Activity approvals = AppMain.open(AppMain.awaitNextScreen());
        ListView waiting = approvals.findViewById(R.id.listview);
        // Exactly one waiting entry is expected: all of the rep's seeded days form one week.
        Screens.await("the rep's week waits", () -> Screens.rows(waiting).size() == 1);
        String row = Screens.rows(waiting).get(0);
        // The entry names the rep (张业代) and the range from the first to the last of the given
        // days.
        assertTrue(row, row.contains("张业代") && row.contains(days.get(0) + "~" + days.get(days.size() - 1)));
        AppMain.tapShown(Screens.shownRow(waiting, 0));
        return AppMain.open(AppMain.awaitNextScreen());
    }

    /** A day of the rep's plan as the week screen submits it. */
    private void submitted(String guid, String date, String... stores) {
        JSONObject day = new JSONObject();
        day.put("guid", guid);
        day.put("tenant_id", "tenant-yum");
        day.put("emp_guid", "emp-rep");
        day.put("visit_date", date);
        day.put("status", "未审核");
        JSONArray value = new JSONArray();
        for (int i = 0; i < stores.length; i++) {
            // Times come from the index: i=0 gives "9:00~11:00", i=1 gives "12:00~14:00", i=2
            // gives "15:00~17:00".
            value.add(JSONObject.parseObject("{\"store_guid\":\"" + stores[i] + "\",\"visit_type\":\"SFA_STORE\",\"visit_time\":\"" + (9 + 3 * i) + ":00~" + (11 + 3 * i) + ":00\"}"));
        }
        day.put("value", value);
        // The guid passed in is the key that later server.store().get calls use to find this row.
        server.store().insert("bs_visit_plan", day);
    }

    /** From the rep's main screen: 拜访计划's 记录, the rows of the submission record. */
    static String submissionRecord(Activity main) throws Exception {
        Activity plans = AppMain.open(AppMain.tapMenu(main, "拜访计划"));
        // The record screen opens from the top bar's second right-hand text view, not from a
        // button in the page.
        AppMain.tap(((com.lorsavio.lib.component.view.TopBar) plans.findViewById(R.id.visit_plan_topbar)).getRightTextView2());
        Activity record = AppMain.open(AppMain.awaitNextScreen());
        ListView list = record.findViewById(R.id.panel_listview);
        // The wait ends only when there are at least two rows.
        Screens.await("the submissions are listed", () -> Screens.rows(list).size() > 1);
        return String.join(" / ", Screens.rows(list));
    }

    @Test
    public void aPlanLeavingAStoreOutOrWithOverlappingTimesIsRefused() throws Exception {
        Activity week = openWeekPlan(AppMain.logIn("13800000002", "abc123"));
        plan(week, R.id.monDayPlanView, "store-01", 9, 11);
        plan(week, R.id.tueDayPlanView, "store-02", 10, 12);
        AppMain.tap(week.findViewById(R.id.right_layout));
        // Idling lets the validation dialog be shown before latestDialog reads it.
        com.lorsavio.yum.Screens.idle();
        assertTrue(Screens.texts(latestDialog()).toString(), Screens.texts(latestDialog()).contains("有门店未安排计划"));
        // store-03 at 11–13 starts inside store-02's 10–12 on Tuesday, so now every store is
        // planned but two times overlap.
        plan(week, R.id.tueDayPlanView, "store-03", 11, 13);
        AppMain.tap(week.findViewById(R.id.right_layout));
        com.lorsavio.yum.Screens.idle();
        assertTrue(Screens.texts(latestDialog()).toString(), Screens.texts(latestDialog()).contains("计划时间有重叠！"));
        // Still the seed's 3 rows: neither refused submission stored anything.
        assertEquals(3, server.store().rows("bs_visit_plan").size());
    }

    /** From the rep's main screen: 拜访计划, then its week plan screen. */
    static Activity openWeekPlan(Activity main) throws Exception {
        Intent intent = AppMain.tapMenu(main, "拜访计划");
        // tapMenu gives null when the entry opens no screen.
        assertNotNull(intent);
        Activity plans = AppMain.open(intent);
        AppMain.tap(plans.findViewById(R.id.visit_plan_submit));
        Activity week = AppMain.open(AppMain.awaitNextScreen());
        // The Monday add button being shown is the sign that the week is laid out and ready for
        // taps.
        Screens.await("the week is shown", () -> week.findViewById(R.id.monDayPlanView).findViewById(R.id.btn_add).isShown());
        return week;
    }

    /** The day's 添加 → the store list → the store → its time segment, each screen's answer handed back. */
    static void plan(Activity week, int day, String storeGuid, int fromHour, int toHour) throws Exception {
        // Store rows are keyed by guid and tapped on panel_storeitem.
        pick(week, day, "guid", storeGuid, R.id.panel_storeitem, fromHour, toHour);
    }

    /** As plan, for a row of the list keyed by key and tapped on its view clickId. */
    static void pick(Activity week, int day, String key, String guid, int clickId, int fromHour, int toHour) throws Exception {
        AppMain.tap(week.findViewById(day).findViewById(R.id.btn_add));
        android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Adding may first show a choice dialog; its first option leads to the select list, while
        // without that dialog the list opens directly.
        if (choice != null && choice.isShowing() && choice.findViewById(R.id.contentBtn1) != null) {
            AppMain.tap(choice.findViewById(R.id.contentBtn1));
        }
        Activity select = AppMain.open(AppMain.awaitNextScreen());
        ListView list = select.findViewById(R.id.lv_plan_select_data);
        // Waits until the adapter holds the row, since the list is filled after the screen opens.
        Screens.await(guid + " is listed", () -> indexOf(list, key, guid) >= 0);
        AppMain.tapShown(Screens.shownRow(list, indexOf(list, key, guid)).findViewById(clickId));
        // The time screen's intent is kept so it can be named as the request answered in
        // receiveResult.
        Intent timeIntent = AppMain.awaitNextScreen();
        Activity time = AppMain.open(timeIntent);
        // at() gives today's date at the hour; the start and end are set through their text_value
        // fields.
        com.lorsavio.yum.Screens.pickTime(time.findViewById(R.id.startView).findViewById(R.id.text_value), at(fromHour));
        com.lorsavio.yum.Screens.pickTime(time.findViewById(R.id.endView).findViewById(R.id.text_value), at(toHour));
        AppMain.tap(time.findViewById(R.id.plan_select_time_seg_confirm));
        Intent chosen = shadowOf(time).getResultIntent();
        // A null result means the time screen refused the segment; its last toast becomes the
        // failure message.
        assertNotNull(com.lorsavio.yum.Screens.lastToast(), chosen);
        // The time result is delivered to the select screen first; the select screen's own result
        // is then passed to the week screen with request code 1000.
        shadowOf(select).receiveResult(timeIntent, Activity.RESULT_OK, chosen);
        shadowOf(week).callOnActivityResult(1000, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Idling lets the week screen redraw with the new visit before the next call.
        com.lorsavio.yum.Screens.idle();
    }

    private static int indexOf(ListView list, String key, String guid) {
        // A linear scan over adapter items, which must be Maps; it returns -1 when the guid is
        // absent, so the await keeps polling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (guid.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get(key))) return i;
        }
        return -1;
    }

    static java.util.Date at(int hour) {
        Calendar c = Calendar.getInstance();
        // Minutes and seconds are set to zero; milliseconds are left as they are.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    static View latestDialog() {
        // Requires a dialog to have been shown; the decor view lets Screens.texts collect every
        // text in it.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
