/*
 * Runs the visit-summary flow under Robolectric against a stub server started before each test. A
 * rep placed at store-02's position begins a visit there and writes a summary through the form and
 * its customer and store sub-screens. The tests check the rows stored in visit_summaries and
 * related tables, then the list and detail screens. Other tests cover a supervisor auditing a
 * seeded pending summary, the tabs' fragments after the screen is recreated, and customer edits
 * left with back not being kept. The visit steps come from YumStoreVisitActivityTest and
 * placeDevice; the typeIn, fillCustomer and fillStore helpers here fill form fields and
 * sub-screens.
 */
package com.lorsavio.yum.activity;

import static com.lorsavio.yum.activity.PassingAttendanceClockInNewActivityTest.placeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.LocateFrameView;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.action.YumStoreAddActionTest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J14: a visit summary written in a visit (step 拜访总结) is listed under 拜访总结 and shown in its detail. */
@RunWith(RobolectricTestRunner.class)
public class YumVisitSummaryListActivityTest {
    /**
     * Created for each test; its store() holds the rows the app writes and those the tests seed.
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
    public void aSubmittedSummaryIsListedAndShownInItsDetail() throws Exception {
        placeDevice(31.2398, 121.4999);   // at store-02
        Activity main = AppMain.logIn("13800000002", "abc123");
        // The visit is begun before the summary step, which links the summary to it as checked
        // below.
        Activity plan = YumStoreVisitActivityTest.openPlan(main);
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(YumStoreVisitActivityTest.tapStore(plan, "inVisitFragment", "store-02"));
        YumStoreVisitActivityTest.beginVisit(visit);

        AppMain.tap(YumStoreVisitActivityTest.stepView(visit, "拜访总结"));
        // The intent is kept so the summary's result can be delivered back to the visit screen.
        Intent intent = AppMain.awaitNextScreen();
        Activity summary = AppMain.open(intent);
        com.lorsavio.yum.Screens.idle();
        fillCustomer(summary, "周店长");
        // The store sub-screen is confirmed after locating, with its figures left empty.
        fillStore(summary);
        typeIn(summary.findViewById(R.id.pointView), "缺少冷柜");
        typeIn(summary.findViewById(R.id.improveView), "申请一台冷柜");
        AppMain.tap(summary.findViewById(R.id.submitBtn));
        Screens.await("the summary stored", summary::isFinishing);
        // Hands the summary's result to the visit screen as if it had returned from
        // startActivityForResult.
        shadowOf(visit).receiveResult(intent, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());

        List<JSONObject> rows = server.store().rows("visit_summaries");
        assertEquals(1, rows.size());
        // A new summary waits as 待审核 and is routed to the supervisor.
        assertEquals("待审核", rows.get(0).getString("auditStatus"));
        assertEquals("emp-supervisor", rows.get(0).getString("handleEmpGuid"));
        // the summary names the visit it was written in
        JSONObject begun = server.store().where("visit_records", "store_guid", "store-02").stream()
                .filter(v -> "emp-rep".equals(v.getString("emp_guid")) && v.getString("start_time") != null).findFirst().get();
        assertEquals(begun.getString("guid"), rows.get(0).getString("visitGuid"));
        assertEquals("周店长", server.store().rows("visit_summary_customers").get(0).getString("cusName"));
        // the store's position as located
        assertEquals(31.2398, server.store().rows("visit_summary_sales").get(0).getDoubleValue("lat"), 1e-4);

        Activity list = AppMain.open(AppMain.tapMenu(main, "拜访总结"));
        ListView listView = list.findViewById(R.id.panel_listview);
        // The adapter may be set only after loading, so the wait checks both that it exists and
        // that it holds exactly one row.
        Screens.await("the summary list", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        String row = Screens.rows(listView).get(0);
        assertTrue(row, row.contains("浦东陆家嘴店") && row.contains("待审核"));
        AppMain.tapShown(Screens.shownRow(listView, 0));
        Activity detail = AppMain.open(AppMain.awaitNextScreen());
        List<String> texts = Screens.texts(detail.getWindow().getDecorView());
        // The detail names the handler as 李督导(督导).
        assertTrue(texts.toString(), texts.contains("浦东陆家嘴店") && texts.contains("待审核") && texts.contains("李督导(督导)"));
        assertEquals("缺少冷柜", YumStoreAddActionTest.findEdit(detail.findViewById(R.id.pointView)).getText().toString());
    }

    @Test
    public void theSupervisorApprovesAPendingSummary() throws Exception {
        // Seeds the summary directly, so no visit is needed and the test starts at the supervisor.
        String guid = pendingSummary();

        Activity list = AppMain.open(AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "拜访总结"));
        // The second tab lists the summaries the supervisor has to audit.
        AppMain.tap(list.findViewById(R.id.radiobtn_content2));
        com.lorsavio.yum.Screens.idle();
        // Both tabs' fragments have a panel_listview, so the list is taken from the fragment that
        // is shown.
        ListView listView = visibleList(list);
        Screens.await("the summaries to audit", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        AppMain.tapShown(Screens.shownRow(listView, 0));
        Activity detail = AppMain.open(AppMain.awaitNextScreen());
        // The approve and refuse buttons are shown for an auditor.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnLayout).getVisibility());
        typeIn(detail.findViewById(R.id.commentView), "尽快落实");
        AppMain.tap(detail.findViewById(R.id.agreeBtn));
        Screens.await("the audit stored", detail::isFinishing);
        assertEquals("通过", server.store().get("visit_summaries", guid).getString("auditStatus"));
        assertEquals("尽快落实", server.store().get("visit_summaries", guid).getString("comments"));
    }

    @Test
    public void afterARotationEachTabShowsItsOwnListOnce() throws Exception {
        pendingSummary();
        Intent menu = AppMain.tapMenu(AppMain.logIn("13800000003", "abc123"), "拜访总结");
        // Built with a controller rather than opened, so the same screen can be recreated.
        ActivityController<YumVisitSummaryListActivity> screen = Robolectric.buildActivity(YumVisitSummaryListActivity.class, menu).setup();
        AppMain.tap(screen.get().findViewById(R.id.radiobtn_content2));
        com.lorsavio.yum.Screens.idle();
        // Recreating rebuilds the activity along with its saved fragments, and then the same tab
        // is chosen again.
        screen.recreate();
        AppMain.tap(screen.get().findViewById(R.id.radiobtn_content2));
        com.lorsavio.yum.Screens.idle();
        long shown = screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count();
        // Exactly one visible fragment: restored fragments and new ones must not both show.
        assertEquals(1, shown);
        ListView listView = visibleList(screen.get());
        Screens.await("the summaries to audit", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
    }

    /** A summary by the rep waiting for the supervisor's audit; its guid. */
    private String pendingSummary() {
        JSONObject pending = new JSONObject();
        pending.put("tenantId", "tenant-yum");
        pending.put("storeGuid", "store-02");
        pending.put("storeName", "浦东陆家嘴店");
        pending.put("empGuid", "emp-rep");
        pending.put("empName", "张业代");
        pending.put("painInfo", "缺少冷柜");
        pending.put("saleImprovePlan", "申请一台冷柜");
        // The time is taken in GMT+8 with the fraction of a second dropped, and the T that
        // separates date and time is replaced by a space.
        pending.put("dataTime", java.time.LocalDateTime.now(java.time.ZoneId.of("GMT+8")).withNano(0).toString().replace('T', ' '));
        pending.put("auditStatus", "待审核");
        pending.put("handleEmpGuid", "emp-supervisor");
        // The store assigns the guid on insert; the tests look the row up by it.
        return server.store().insert("visit_summaries", pending).getString("guid");
    }

    /** The list of the tab shown (the hidden tab's fragment keeps its own list). */
    private static ListView visibleList(Activity list) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            // The first fragment that is not hidden and has a view wins; none such fails the test.
            if (!f.isHidden() && f.getView() != null) return f.getView().findViewById(R.id.panel_listview);
        }
        throw new AssertionError("no list shown");
    }

    @Test
    public void customerEditsLeftWithoutConfirmingAreNotKept() throws Exception {
        placeDevice(31.2398, 121.4999);   // at store-02
        Activity plan = YumStoreVisitActivityTest.openPlan(AppMain.logIn("13800000002", "abc123"));
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(YumStoreVisitActivityTest.tapStore(plan, "inVisitFragment", "store-02"));
        YumStoreVisitActivityTest.beginVisit(visit);
        AppMain.tap(YumStoreVisitActivityTest.stepView(visit, "拜访总结"));
        Activity summary = AppMain.open(AppMain.awaitNextScreen());
        com.lorsavio.yum.Screens.idle();
        fillCustomer(summary, "周店长");

        Activity customers = openCustomers(summary);
        // The second name is typed, then the screen is left with back and no confirm.
        typeIn(firstCustomer(customers, R.id.nameView), "王店长");
        customers.onBackPressed();
        Screens.await("the customers left", customers::isFinishing);
        Activity again = openCustomers(summary);
        // Reopening shows the confirmed 周店长, so the unconfirmed 王店长 was dropped.
        assertEquals("周店长", YumStoreAddActionTest.findEdit(firstCustomer(again, R.id.nameView)).getText().toString());
    }

    /** 客户信息: the first customer's name, confirmed. */
    private static void fillCustomer(Activity summary, String name) throws Exception {
        Activity customers = openCustomers(summary);
        typeIn(firstCustomer(customers, R.id.nameView), name);
        // Only confirming keeps the typed name, as the back test shows.
        AppMain.tap(customers.findViewById(R.id.confirmBtn));
        Screens.await("the customers kept", customers::isFinishing);
    }

    private static Activity openCustomers(Activity summary) throws Exception {
        AppMain.tapShown(summary.findViewById(R.id.customerView));
        return AppMain.open(AppMain.awaitNextScreen());
    }

    /** A field of the first customer's form, laid out as on a phone. */
    private static View firstCustomer(Activity customers, int field) {
        RecyclerView recycler = customers.findViewById(R.id.recyclerView);
        // Measured at a phone width of 1080 and laid out tall, so the recycler binds its children
        // before child 0 is read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        recycler.layout(0, 0, 1080, 20000);
        return recycler.getChildAt(0).findViewById(field);
    }

    /** 售点信息: located, the figures left empty, confirmed. */
    private static void fillStore(Activity summary) throws Exception {
        AppMain.tapShown(summary.findViewById(R.id.storeView));
        Activity store = AppMain.open(AppMain.awaitNextScreen());
        LocateFrameView locate = store.findViewById(R.id.locateView);
        // Confirming waits until the locate view no longer needs a position, so the located
        // latitude is saved.
        Screens.await("the store's position", () -> !locate.needsLocate());
        AppMain.tap(store.findViewById(R.id.confirmBtn));
        Screens.await("the store figures kept", store::isFinishing);
    }

    /** Types into the text field of a form view, focused as when the user taps it. */
    private static void typeIn(View field, String text) {
        EditText edit = YumStoreAddActionTest.findEdit(field);
        // Focus comes before the text, as it would when the user taps the field.
        edit.requestFocus();
        edit.setText(text);
    }
}
