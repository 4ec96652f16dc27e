/*
 * Drives the server-configured form end to end against a stub server: each test logs in, opens the
 * form from the menu or through the launch helpers, types into rows found by their field code,
 * taps submit, and then checks either the rows the server stored or the refusal toast. Rows are
 * reached through the ScrollFormView's FormModuleView, and the text goes into the first visible
 * EditText of the row. Loading and submitting run asynchronously, so checks go through await,
 * which alternates short real sleeps with advancing the main looper until the condition holds or
 * the rounds run out.
 */
package com.lorsavio.form.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.R;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.form.view.ScrollFormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J34: a server-configured form (猎人计划, opened from its menu entry) is filled, checked and submitted. */
@RunWith(RobolectricTestRunner.class)
public class CommonFormActivityTest {
    /**
     * Form id passed to launchFormWithLogic and launchFormWithOptions when a stored record is
     * reopened; openHunterForm reaches the form through its menu entry and does not use it.
     */
    private static final String HUNTER_FORM = "2af068a8ea894450b544112748afa1ca";
    private StubServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so every test starts from the server's seeded tables;
        // tearDown stops it and ends the app process so no login or screen carries over.
        server = AppMain.startServer();
        AppMain.pointAt(server);
        // The logged-in account supplies the user_guid the first test expects on the stored row
        // ("emp-supervisor"), since no row of the form holds it.
        main = AppMain.logIn("13800000003", "abc123");
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void fillAndSubmitFromMenuThenViewShowsIt() throws Exception {
        CommonFormActivity form = openHunterForm();
        type(form, "name", "刘猎人");
        type(form, "phone", "13912345678");
        type(form, "age", "30");
        type(form, "remark", "周末可面谈");
        AppMain.tap(form.findViewById(R.id.submitBtn));
        // The submit finishes asynchronously, so wait for the first stored row before reading
        // index 0; the form must not have stored anything before this test.
        await(() -> !server.store().rows("hunter_plans").isEmpty());
        JSONObject stored = server.store().rows("hunter_plans").get(0);
        assertEquals("刘猎人", stored.getString("name"));
        assertEquals("13912345678", stored.getString("phone"));
        assertEquals("30", stored.getString("age"));
        assertEquals("周末可面谈", stored.getString("remark"));
        assertEquals("emp-supervisor", stored.getString("user_guid"));
        // A successful submit closes the form; the toast is checked only after that, when it has
        // been raised.
        await(form::isFinishing);
        assertTrue(toast().contains("上报成功"));

        // the view form fetches the record and shows it read-only
        CommonFormActivity.launchFormWithLogic(main, "猎人计划", HUNTER_FORM, null, null, stored.getString("guid"),
                true, false, null, false);
        // The launch helper starts the screen from main; awaitNextScreen picks up the started
        // intent and open builds the activity from it.
        CommonFormActivity view = (CommonFormActivity) AppMain.open(AppMain.awaitNextScreen());
        await(() -> texts(view.findViewById(R.id.formView)).contains("刘猎人"));
        assertTrue(texts(view.findViewById(R.id.formView)).contains("13912345678"));
        // With the read-only flag set, the submit button is hidden, so the record cannot be sent
        // again from here.
        assertEquals(View.GONE, view.findViewById(R.id.submitBtn).getVisibility());

        // an H5 form record is read through h5-form/biz/fetch
        CommonFormActivity.launchFormWithLogic(main, "猎人计划", HUNTER_FORM, null, null, stored.getString("guid"),
                true, false, null, true);
        CommonFormActivity h5View = (CommonFormActivity) AppMain.open(AppMain.awaitNextScreen());
        await(() -> texts(h5View.findViewById(R.id.formView)).contains("刘猎人"));
    }

    @Test
    public void editUpdatesTheRecord() throws Exception {
        // Seeds a record straight into the store so the edit path has something to load; its guid
        // "hp-1" is what MODIFY_GUID_KEY names below.
        JSONObject row = new JSONObject();
        row.put("guid", "hp-1");
        row.put("name", "旧名字");
        row.put("phone", "13900000000");
        row.put("age", "30");
        server.store().insert("hunter_plans", row);
        // With MODIFY_GUID_KEY in the data passed to the form, the launch edits hp-1 instead of
        // creating a record.
        row.put(CommonFormActivity.MODIFY_GUID_KEY, "hp-1");
        // as the hunter-plan list's edit button does
        CommonFormActivity.launchFormWithOptions(main, "猎人计划", HUNTER_FORM, row, false, 99);
        CommonFormActivity form = (CommonFormActivity) AppMain.open(AppMain.awaitNextScreen());
        // Waits for the old value to appear in the name row, not just for the row, so the text
        // typed next is not replaced by the record loading late.
        await(() -> rows(form).findRow("name") != null && "旧名字".equals(input(form, "name").getText().toString()));
        type(form, "name", "新名字");
        AppMain.tap(form.findViewById(R.id.submitBtn));
        await(() -> "新名字".equals(server.store().get("hunter_plans", "hp-1").getString("name")));
        // Still one row: the submit updated hp-1 rather than inserting a second record.
        assertEquals(1, server.store().rows("hunter_plans").size());
    }

    @Test
    public void lengthRangeRuleRefusesWithItsMessage() throws Exception {
        CommonFormActivity form = openHunterForm();
        // A single character, shorter than the range the expected message names.
        type(form, "name", "刘");
        type(form, "phone", "13912345678");
        assertRefused(form, "姓名长度应为2到10个字");
    }

    @Test
    public void betweenRuleRefusesWithItsMessage() throws Exception {
        CommonFormActivity form = openHunterForm();
        type(form, "name", "刘猎人");
        type(form, "phone", "13912345678");
        // Age 70 lies above the range the expected message names; name and phone are valid, so
        // only this rule can refuse.
        type(form, "age", "70");
        assertRefused(form, "年龄应在18到60岁之间");
    }

    @Test
    public void requiredRowLeftEmptyIsRefused() throws Exception {
        CommonFormActivity form = openHunterForm();
        // The name row is left untouched, so its required check is the one that fires.
        type(form, "phone", "13912345678");
        assertRefused(form, "姓名不能为空！");
    }

    private CommonFormActivity openHunterForm() throws Exception {
        // tapMenu returns the intent the menu tap started; it must target CommonFormActivity
        // before the screen is built from it.
        Intent intent = AppMain.tapMenu(main, "猎人计划");
        assertNotNull(intent);
        assertEquals(CommonFormActivity.class.getName(), intent.getComponent().getClassName());
        CommonFormActivity form = (CommonFormActivity) AppMain.open(intent);
        // The rows come from the server's form config, so wait until the name row exists; the
        // phone label check shows further rows were rendered too.
        await(() -> rows(form).findRow("name") != null);
        assertTrue(texts(form.findViewById(R.id.formView)).contains("电话号码"));
        return form;
    }

    private void assertRefused(CommonFormActivity form, String message) {
        AppMain.tap(form.findViewById(R.id.submitBtn));
        // Advances the looper by one second so the refusal toast, and any submit it might have
        // started, are processed before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toast().toString(), toast().contains(message));
        assertFalse(form.isFinishing());
        assertTrue(server.store().rows("hunter_plans").isEmpty());
    }

    private static List<String> toast() {
        assertNotNull("no toast", ShadowToast.getLatestToast());
        // The toast's text is read from the TextViews of its view, so contains(message) needs one
        // TextView whose whole text equals the message.
        return texts(ShadowToast.getLatestToast().getView());
    }

    private static FormModuleView rows(Activity form) {
        return ((ScrollFormView) form.findViewById(R.id.formView)).getFormView();
    }

    private static EditText input(Activity form, String code) {
        FormRow row = rows(form).findRow(code);
        assertNotNull("no row " + code, row);
        List<EditText> edits = new ArrayList<>();
        collect(row.getView(), EditText.class, edits);
        // Hidden fields are dropped, so a row holding several EditTexts yields its first visible
        // one.
        edits.removeIf(e -> !e.isShown());
        assertFalse("row " + code + " has no text field", edits.isEmpty());
        return edits.get(0);
    }

    private static void type(Activity form, String code, String text) {
        input(form, code).setText(text);
    }

    /**
     * Depth-first, parent before children, so the list follows the layout order of the view tree.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (TextView t : views) out.add(t.getText().toString());
        return out;
    }

    /** Lets the app run (main looper and network) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 50 ms real sleep and 200 ms of looper time, about 5 s real and
        // 20 s looper time, before giving up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Checked once more after the loop, so a timeout fails here with this message instead of
        // letting the test run on.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
