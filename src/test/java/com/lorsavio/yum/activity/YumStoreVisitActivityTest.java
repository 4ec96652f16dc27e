/*
 * Covers the rep's store visit from today's plan: beginning it near the store, two form steps and
 * the optional store photo, ending it, and the visited tab listing the store afterwards; far from
 * the store the visit cannot begin, and a low-stock customer is hinted on the dashboard and the
 * visit screen. The static helpers open the plan, find a store in a plan tab through the
 * activity's private fragment fields, and drive the begin and end status screens and each step's
 * form. They are public or package level so other tests can reuse them. Robolectric does not route
 * activity results by itself, so after each child screen finishes its result is handed back to the
 * parent through its shadow.
 */
package com.lorsavio.yum.activity;

import static com.lorsavio.yum.activity.PassingAttendanceClockInNewActivityTest.placeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.CommonTakeImgActivityTest;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.action.YumStoreAddActionTest;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J12: the rep visits a planned store (门店拜访): begin near it, two steps and the store photo, end; far away it can't begin. */
@RunWith(RobolectricTestRunner.class)
public class YumStoreVisitActivityTest {
    /**
     * Fresh per test; setUp starts it and points the app at it before any login, tearDown stops
     * it.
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
    public void aVisitWithTwoStepsIsStoredAndThePlanShowsTheStoreVisited() throws Exception {
        placeDevice(31.2398, 121.4999);   // store-02 is at 31.2397, 121.4998
        Activity plan = openPlan(AppMain.logIn("13800000002", "abc123"));
        // Tapping the store's card in the planned tab returns the intent for the visit screen,
        // which is kept so its result can later be handed back to the plan.
        Intent visitIntent = tapStore(plan, "inVisitFragment", "store-02");
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(visitIntent);
        beginVisit(visit);
        // Each step opens its own form; the lambda fills it by field name before submitStep
        // submits it and returns to the visit screen.
        submitStep(visit, "产品培训", form -> {
            YumStoreAddActionTest.type(form, "train_data", "新品口味讲解");
            YumStoreAddActionTest.type(form, "train_num", "3");
        });
        submitStep(visit, "市场反馈", form -> YumStoreAddActionTest.type(form, "feedback", "竞品降价"));
        // the optional step 门店照片: a photo on the camera screen, then 提交
        AppMain.tap(stepView(visit, "门店照片"));
        // The photo step opens the camera screen instead of a form, so its intent is checked for
        // CommonTakeImgActivity.
        Intent camera = AppMain.awaitNextScreen();
        assertEquals(CommonTakeImgActivity.class.getName(), camera.getComponent().getClassName());
        Activity shot = CommonTakeImgActivityTest.shoot(visit, camera);
        // The camera screen returns the taken file's path as the first entry of RESULT_DATA.
        String photo = shadowOf(shot).getResultIntent().getStringArrayListExtra("RESULT_DATA").get(0);
        tapDialogButton("提交");
        // The photo is saved in the background, so this polls until a row appears in
        // bs_store_image_apply.
        Screens.await("the store photo", () -> !server.store().rows("bs_store_image_apply").isEmpty());
        // The store's image field holds the photo's file name without the .jpg ending, for example
        // abc.jpg is stored as abc.
        assertEquals(new File(photo).getName().replace(".jpg", ""), server.store().get("stores", "store-02").getString("image"));
        endVisit(visit);

        JSONObject row = todaysVisit("store-02");
        assertNotNull(server.store().rows("visit_records").toString(), row);
        // The distance recorded at the start has to be under the tenant's 300 m limit, the same
        // limit the far-away test's prompt names.
        assertTrue(row.getIntValue("start_dist_span") < 300);
        assertNotNull(row.getString("end_time"));
        // The duration must be at least 1, so a visit begun and ended within the same test still
        // records a nonzero length.
        assertTrue(row.getIntValue("visit_duration") >= 1);
        assertTrue(row.getString("visit_steps"), row.getString("visit_steps").contains("产品培训"));
        assertTrue(row.getString("visit_steps"), row.getString("visit_steps").contains("市场反馈"));
        JSONArray steps = row.getJSONArray("step_records");
        // Only the two form steps count as step records; the photo step is not among them.
        assertEquals(steps.toString(), 2, steps.size());
        assertEquals("新品口味讲解", server.store().rows("pssing_visit_cppx").get(0).getString("train_data"));
        // The market feedback row is linked to the visit through visit_guid, the guid of the visit
        // row found above.
        assertEquals(row.getString("guid"), server.store().rows("pssing_visit_scfk").get(0).getString("visit_guid"));

        // the visit screen hands its result back to the plan, whose visited tab now lists the store
        shadowOf(plan).receiveResult(visitIntent, shadowOf(visit).getResultCode(), shadowOf(visit).getResultIntent());
        // The third radio button switches the plan's pager to the visited tab, whose list should
        // now hold store-02.
        AppMain.tap(plan.findViewById(R.id.radiobtn_content3));
        Screens.await("the visited tab", () -> storeGuids(plan, "visitedFragment").contains("store-02"));
    }

    @Test
    public void farFromTheStoreTheVisitCannotBegin() throws Exception {
        placeDevice(31.30, 121.60);   // about 11 km from store-02; the tenant's limit is 300 m
        Activity plan = openPlan(AppMain.logIn("13800000002", "abc123"));
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(tapStore(plan, "inVisitFragment", "store-02"));
        // The start button is tapped only once the visit screen's content panel is visible,
        // meaning the store data has loaded.
        Screens.await("the visit screen", () -> visit.findViewById(R.id.panel_scrollview).getVisibility() == View.VISIBLE);
        AppMain.tap(visit.findViewById(R.id.visit_startbtn));
        Screens.await("the distance prompt", () -> dialogTexts().contains("拜访距离小于300m才能开始拜访!"));
        // A null next screen shows that the start button opened no begin screen, so nothing could
        // start the visit.
        assertNull(AppMain.awaitNextScreen());
        // No visit row with a start time exists for the rep at store-02 afterwards.
        assertNull(todaysVisit("store-02"));
    }

    @Test
    public void aCustomerBelowSafeStockIsHintedOnTheDashboardAndTheVisit() throws Exception {
        // cus-01 (store-02's customer) holds 120 of a safe 200; cus-02 is above its safe stock
        Activity main = AppMain.logIn("13800000002", "abc123");
        // The dashboard's scrolling notice is found by its view class, since it is searched for by
        // type in the window's view tree.
        View marquee = YumLoginActivityTest.find(main.getWindow().getDecorView(), com.sunfusheng.marqueeview.MarqueeView.class);
        // Exactly one customer is below safe stock in the seeded data: cus-01 is, cus-02 is not.
        assertTrue(Screens.texts(marquee).contains("有1个客户低库存 请注意查看"));
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(tapStore(openPlan(main), "inVisitFragment", "store-02"));
        TextView remark = visit.findViewById(R.id.content_remark);
        // The visit screen of store-02, whose customer is cus-01, shows the low-stock remark once
        // its data has loaded.
        Screens.await("the remark", () -> "有库存低于下限，请补足库存".contentEquals(remark.getText()));
    }

    /** Opens 门店拜访 (today's plan) from the main screen. */
    public static Activity openPlan(Activity main) throws Exception {
        Intent intent = AppMain.tapMenu(main, "门店拜访");
        assertEquals(YumVisitPlanActivity.class.getName(), intent.getComponent().getClassName());
        Activity plan = AppMain.open(intent);
        // The plan is ready only when the planned tab lists at least one store; storeGuids returns
        // an empty list until then, so this poll never throws.
        Screens.await("today's plan", () -> storeGuids(plan, "inVisitFragment").size() > 0);
        return plan;
    }

    /** The stores a tab of the plan lists (field inVisitFragment, outVisitFragment or visitedFragment). */
    static List<String> storeGuids(Activity plan, String tab) {
        // Returns an empty list when the tab's list or its adapter does not exist yet, so callers
        // can poll on its size.
        List<String> out = new ArrayList<>();
        ListView list = tabList(plan, tab);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // The adapter's items are YumStoreInfo objects, and each row's store is identified by
            // its guid.
            out.add(((YumStoreInfo) list.getAdapter().getItem(i)).getGuid());
        }
        return out;
    }

    private static ListView tabList(Activity plan, String tab) {
        // the pager makes its pages when it is laid out, as on the screen
        View pager = plan.findViewById(R.id.visit_plan_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        try {
            // The tab argument must be the exact name of a field in YumVisitPlanActivity; it is
            // read by reflection because the field is not public.
            java.lang.reflect.Field f = YumVisitPlanActivity.class.getDeclaredField(tab);
            f.setAccessible(true);
            Fragment fragment = (Fragment) f.get(plan);
            // Returns null while the fragment or its view does not exist yet; storeGuids turns
            // that into an empty list.
            return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.out_plan_list);
        } catch (ReflectiveOperationException e) {
            // A wrong field name surfaces as a test failure carrying the reflection error, not as
            // an exception the test must declare.
            throw new AssertionError(e);
        }
    }

    /** Taps a store's card in a tab of the plan; returns the visit screen it starts. */
    public static Intent tapStore(Activity plan, String tab, String guid) throws Exception {
        ListView list = tabList(plan, tab);
        int i = storeGuids(plan, tab).indexOf(guid);
        // indexOf gives -1 when the store is not in that tab, which fails here with the tab's name
        // in the message.
        assertTrue(guid + " not in " + tab, i >= 0);
        // The tap goes to the card view inside the shown row, not to the row itself, because the
        // card is what starts the visit screen.
        AppMain.tapShown(Screens.shownRow(list, i).findViewById(R.id.panel_storeitem));
        Intent next = AppMain.awaitNextScreen();
        assertEquals(YumStoreVisitActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Begins the visit: the start button, then the begin screen (position, no photo) confirmed. */
    public static void beginVisit(YumStoreVisitActivity visit) throws Exception {
        Screens.await("the visit screen", () -> visit.findViewById(R.id.panel_scrollview).getVisibility() == View.VISIBLE);
        // Before the visit begins the end button must be hidden, so a visit can be begun only
        // through the start button.
        assertFalse("结束拜访 shows before the visit", visit.findViewById(R.id.visit_endbtn).isShown());
        AppMain.tap(visit.findViewById(R.id.visit_startbtn));
        confirmStatus(visit, "开始拜访");
        // The end button's layout turning visible is the sign that the begin step was stored and
        // the visit is running.
        Screens.await("the visit in progress", () -> visit.findViewById(R.id.visit_endbtn_layout).getVisibility() == View.VISIBLE);
    }

    /** Ends the visit from its end button and the end screen. */
    static void endVisit(YumStoreVisitActivity visit) throws Exception {
        // During the visit the start button must be hidden, the mirror image of the check in
        // beginVisit.
        assertFalse("开始拜访 shows during the visit", visit.findViewById(R.id.visit_startbtn).isShown());
        AppMain.tap(visit.findViewById(R.id.visit_endbtn));
        confirmStatus(visit, "结束拜访");
        // The visit screen finishing after the end step is what makes its result available to the
        // plan in the first test.
        Screens.await("the visit screen closing", visit::isFinishing);
    }

    /**
     * Both begin and end go through YumVisitStatusSubmitActivity; the title text distinguishes
     * them. After the status screen finishes, its result is handed to the visit screen by hand,
     * since that is how the visit screen learns the step is done.
     */
    private static void confirmStatus(YumStoreVisitActivity visit, String title) throws Exception {
        Intent intent = AppMain.awaitNextScreen();
        assertEquals(YumVisitStatusSubmitActivity.class.getName(), intent.getComponent().getClassName());
        Activity status = AppMain.open(intent);
        assertTrue(Screens.texts(status.getWindow().getDecorView()).contains(title));
        com.lorsavio.yum.Screens.idle();
        AppMain.tap(status.findViewById(R.id.visipic_confirm));
        Screens.await(title + " stored", status::isFinishing);
        // Passing the original intent lets the visit screen match the result to the request it
        // made.
        shadowOf(visit).receiveResult(intent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
    }

    /** Taps a visit step, fills its form and submits it; the step's result goes back to the visit screen. */
    static void submitStep(YumStoreVisitActivity visit, String title, Consumer<FormView> fill) throws Exception {
        // Order matters: tap the step, open its form, fill, submit, confirm the dialog, wait for
        // the form to finish, then give its result to the visit screen.
        AppMain.tap(stepView(visit, title));
        Intent intent = AppMain.awaitNextScreen();
        assertNotNull(title + " opened nothing", intent);
        YumCommonFormSubmitActivity form = (YumCommonFormSubmitActivity) AppMain.open(intent);
        fill.accept(form.findViewById(R.id.panel_form));
        AppMain.tap(form.findViewById(R.id.btn_submit));
        // Submitting a step form asks for confirmation in a dialog, and the form only finishes
        // after 确定 is tapped.
        tapDialogButton("确定");
        Screens.await(title + " submitted", form::isFinishing);
        shadowOf(visit).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        com.lorsavio.yum.Screens.idle();
    }

    /**
     * Collects every step layout under the scroll view and returns the first whose title text
     * equals the given title exactly; if none matches it fails the test.
     */
    static View stepView(Activity visit, String title) {
        List<View> found = new ArrayList<>();
        find(visit.findViewById(R.id.scroll_view), R.id.visit_steps_layout, found);
        for (View v : found) {
            if (title.contentEquals(((TextView) v.findViewById(R.id.visit_steps_title)).getText())) return v;
        }
        throw new AssertionError("no step " + title);
    }

    /**
     * Depth-first walk that includes the starting view itself, adding every view with the id in
     * the order met.
     */
    private static void find(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Searches only the latest dialog Robolectric saw, and taps the first visible Button whose
     * text equals the given text exactly.
     */
    public static void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        List<View> buttons = new ArrayList<>();
        collectButtons(dialog.getWindow().getDecorView(), buttons);
        for (View b : buttons) {
            if (text.contentEquals(((Button) b).getText()) && b.getVisibility() == View.VISIBLE) {
                AppMain.tap(b);
                return;
            }
        }
        // When no button matches, the failure lists every text in the dialog so the wrong label
        // can be seen.
        throw new AssertionError("no button " + text + " in " + Screens.texts(dialog.getWindow().getDecorView()));
    }

    private static void collectButtons(View v, List<View> out) {
        // Any Button subclass counts, and the walk goes on into ViewGroups so buttons nested in
        // layouts are found.
        if (v instanceof Button) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog has been shown yet, so a poll for a prompt can keep going
        // instead of failing.
        return dialog == null ? new ArrayList<>() : Screens.texts(dialog.getWindow().getDecorView());
    }

    /** The rep's visit of the store today held by the stand-in (the seeded visits have no begin data). */
    private JSONObject todaysVisit(String store) {
        // Returns the first of the store's visit rows that belongs to emp-rep and has a start
        // time; null when there is none, which the far-away test relies on.
        for (JSONObject v : server.store().where("visit_records", "store_guid", store)) {
            if ("emp-rep".equals(v.getString("emp_guid")) && v.getString("start_time") != null) return v;
        }
        return null;
    }
}
