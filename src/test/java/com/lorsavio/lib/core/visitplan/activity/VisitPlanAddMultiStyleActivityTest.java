/*
 * Exercises the weekly visit plan from the supervisor's menu entry. setUp logs in once, and
 * openPlan opens a fresh plan screen from that main screen each time. planDay drives one day: it
 * opens the day's store screen, picks each store in the store list, hands the result back and
 * confirms. loaded and storeNames read the day screen's state. The tests save two days and read
 * them back by cell colour and store names, then activate the plan. Another checks that the path
 * map keeps its markers across recreation, and a third that an empty plan refuses to start.
 */
package com.lorsavio.lib.core.visitplan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J26: the generic visit plan, from the supervisor's menu entry: plan two days, read them back. */
@RunWith(RobolectricTestRunner.class)
public class VisitPlanAddMultiStyleActivityTest {
    private StubServer server;
    /**
     * The supervisor's main screen from setUp, from which openPlan taps the menu each time.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        main = AppMain.logIn("13800000003", "abc123");
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    private Activity openPlan() throws Exception {
        Intent intent = AppMain.tapMenu(main, "制定拜访计划");
        assertEquals(VisitPlanAddMultiStyleActivity.class.getName(), intent.getComponent().getClassName());
        Activity plan = AppMain.open(intent);
        return plan;
    }

    /** The day view of the first week's panel (1 = Monday). */
    private static TextView day(Activity plan, int day) {
        // The week panel's second child holds the day cells in order, so day 1 maps to child 0 and
        // day 2 to child 1.
        ViewGroup week = plan.findViewById(R.id.panel_first_week);
        return (TextView) ((ViewGroup) week.getChildAt(1)).getChildAt(day - 1);
    }

    /** Opens the day's stores from the week panel. */
    private Activity openDay(Activity plan, int day) throws Exception {
        AppMain.tap(day(plan, day));
        Intent intent = AppMain.awaitNextScreen();
        assertEquals(VisitPlanSelectedStoreActivity.class.getName(), intent.getComponent().getClassName());
        return AppMain.open(intent);
    }

    /** Whether the day screen has its answer from the server. */
    private static boolean loaded(Activity dayScreen) {
        try {
            // dataLoaded is private, so it is read by reflection. A missing field becomes an
            // AssertionError, which fails the test instead of leaving the wait polling.
            java.lang.reflect.Field f = VisitPlanSelectedStoreActivity.class.getDeclaredField("dataLoaded");
            f.setAccessible(true);
            return f.getBoolean(dayScreen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> storeNames(Activity dayScreen) {
        RecyclerView list = dayScreen.findViewById(R.id.recyclerView);
        // Robolectric lays nothing out by itself. Measuring at 1080 wide with unbounded height and
        // laying out 20000 tall lets the RecyclerView create every row the test reads, so child
        // order is list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameView)).getText().toString());
        }
        return names;
    }

    /** Plans the stores for one day of the first week: pick them in the store list, then save. */
    private void planDay(Activity plan, int day, String... storeGuids) throws Exception {
        Activity dayScreen = openDay(plan, day);
        Screens.await("the day's stores", () -> loaded(dayScreen));
        // Each store takes its own trip to the store list, in the order given, and that order is
        // what the day screen later shows.
        for (String guid : storeGuids) {
            AppMain.tap(dayScreen.findViewById(R.id.storeSelectBtn));
            Intent selectIntent = AppMain.awaitNextScreen();
            Activity select = AppMain.open(selectIntent);
            ListView list = select.findViewById(R.id.panel_listview);
            Screens.await("the stores", () -> list.getAdapter().getCount() > 0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The adapter's items are JSONObjects, and the row whose guid matches is tapped.
                if (guid.equals(((JSONObject) list.getAdapter().getItem(i)).getString("guid"))) {
                    AppMain.tapShown(Screens.shownRow(list, i));
                }
            }
            // The top bar's right_layout confirms the selection.
            AppMain.tap(select.findViewById(R.id.panel_top).findViewById(R.id.right_layout));
            // The day screen is handed RESULT_OK with the intent that opened the store list, as if
            // that screen had returned.
            shadowOf(dayScreen).receiveResult(selectIntent, Activity.RESULT_OK, null);
        }
        AppMain.tap(dayScreen.findViewById(R.id.confirmBtn));
        // A save ends with the day screen finishing, which is what the test waits on.
        Screens.await("the save", dayScreen::isFinishing);
    }

    @Test
    public void aPlanSavedForTwoDaysReadsBackTheSameStoresPerDay() throws Exception {
        Activity plan = openPlan();
        planDay(plan, 1, "store-01", "store-02");
        planDay(plan, 2, "store-03", "store-01");
        // Two stores on each of two days make four rows. store-01 is planned on both days and
        // counts twice.
        assertEquals(4, server.store().where("generic_visit_plans", "emp_guid", "emp-supervisor").size());

        Activity again = openPlan();
        // Days with a plan are drawn in white once the saved plan has loaded, so the test waits on
        // Monday's colour and then checks Tuesday and Wednesday.
        Screens.await("the planned days", () -> day(again, 1).getCurrentTextColor() == Color.WHITE);
        assertEquals(Color.WHITE, day(again, 2).getCurrentTextColor());
        assertTrue(day(again, 3).getCurrentTextColor() != Color.WHITE);
        Activity monday = openDay(again, 1);
        Screens.await("Monday's stores", () -> loaded(monday));
        // Monday shows store-01 then store-02, in pick order, and Tuesday below shows store-03
        // then store-01.
        assertEquals(Arrays.asList("浦东世纪大道店", "浦东陆家嘴店"), storeNames(monday));
        Activity tuesday = openDay(again, 2);
        Screens.await("Tuesday's stores", () -> loaded(tuesday));
        assertEquals(Arrays.asList("浦东张江店", "浦东世纪大道店"), storeNames(tuesday));

        // the single-week plan becomes the active one
        AppMain.tapShown(again.findViewById(R.id.panel_start_execution));
        // Tapping start stores an active-plan record for the supervisor, and the test waits for it
        // to appear.
        Screens.await("the activation", () -> server.store().get("generic_visit_plan_active", "emp-supervisor") != null);
        assertEquals(1, server.store().get("generic_visit_plan_active", "emp-supervisor").getIntValue("plan_type"));
    }

    @Test
    public void theDaysPathMapKeepsItsStoresWhenTurned() throws Exception {
        planDay(openPlan(), 1, "store-01", "store-02");
        // The plan is saved first, and the day is then opened from a second, freshly opened plan
        // screen.
        Activity monday = openDay(openPlan(), 1);
        Screens.await("Monday's stores", () -> loaded(monday));
        AppMain.tap(monday.findViewById(R.id.pathMapBtn));
        ActivityController<VisitPlanPathMapActivity> path =
                Robolectric.buildActivity(VisitPlanPathMapActivity.class, AppMain.awaitNextScreen()).setup();
        path.recreate();
        MapView map = path.get().findViewById(R.id.mapView);
        // The map gets a full-screen size and the main thread is idled before markers are read, so
        // the map has drawn them.
        map.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1080, 1920);
        com.lorsavio.yum.Screens.idle();
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMap().getMapScreenMarkers()) titles.add(marker.getTitle());
        assertTrue(titles.toString(), titles.contains("浦东世纪大道店") && titles.contains("浦东陆家嘴店"));
    }

    @Test
    public void anEmptyPlanCannotStart() throws Exception {
        Activity plan = openPlan();
        // With nothing planned, start shows a dialog saying 暂无计划, and no active-plan record is
        // stored.
        AppMain.tapShown(plan.findViewById(R.id.panel_start_execution));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("暂无计划"));
        assertEquals(null, server.store().get("generic_visit_plan_active", "emp-supervisor"));
    }
}
