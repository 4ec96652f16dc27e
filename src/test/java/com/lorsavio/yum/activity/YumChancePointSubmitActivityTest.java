/*
 * Drives the rep's 机会点上报 screen: an employee is picked in the picker it starts for a result, a
 * text is written, and then the row in bs_chance_point and the history list are checked. A second
 * test checks that each missing field is refused with its own toast before anything is stored. The
 * shared helpers open the screen, pick the person, and write and submit.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J16: the rep's 机会点上报 names a person and the chance point; 历史 (the list) shows it. */
@RunWith(RobolectricTestRunner.class)
public class YumChancePointSubmitActivityTest {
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

    /**
     * Checks that the menu entry targets YumChancePointSubmitActivity before opening it, so a
     * wrong menu mapping fails here and not later.
     */
    private static Activity openSubmit(Activity main) throws Exception {
        Intent intent = AppMain.tapMenu(main, "机会点上报");
        assertEquals(YumChancePointSubmitActivity.class.getName(), intent.getComponent().getClassName());
        return AppMain.open(intent);
    }

    /** Taps 人员姓名 and picks the rep's one person (his people but the 导购) in the employee picker it opens. */
    private static void pickPerson(Activity submit) throws Exception {
        // Tapping the person field starts the picker for a result; getNextStartedActivityForResult
        // returns that intent together with its request.
        AppMain.tap(submit.findViewById(R.id.empView));
        ShadowActivity.IntentForResult toPicker = shadowOf(submit).getNextStartedActivityForResult();
        Activity picker = AppMain.open(toPicker.intent);
        assertEquals(YumEmpSelectActivity.class, picker.getClass());
        ListView people = picker.findViewById(R.id.panel_listview);
        Screens.await("the rep's people", () -> people.getCount() > 0);
        // The rep is expected to have exactly one selectable person, and tapping row 0 chooses
        // them.
        assertEquals(1, people.getCount());
        assertTrue(Screens.rows(people).toString(), Screens.rows(people).get(0).contains("钱促销"));
        Screens.tapRow(people, 0);
        // Passes the picker's result back by hand, since Robolectric does not deliver it, so the
        // submit screen records the chosen person.
        shadowOf(submit).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Writes into the text field nested in remarkView and taps submit in one go, so the tests can
     * send both a valid and an empty text.
     */
    private static void write(Activity submit, String text) {
        ((EditText) submit.findViewById(R.id.remarkView).findViewById(R.id.panel_content)).setText(text);
        AppMain.tap(submit.findViewById(R.id.submitBtn));
    }

    @Test
    public void aChancePointIsStoredAndListed() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity submit = openSubmit(main);
        pickPerson(submit);
        write(submit, "张江新商场下月开业");
        Screens.await("the submit", submit::isFinishing);
        List<JSONObject> rows = server.store().rows("bs_chance_point");
        assertEquals(1, rows.size());
        // target_emp_guid is the picked person, while emp_guid is the rep who logged in.
        assertEquals("emp-promoter", rows.get(0).getString("target_emp_guid"));
        assertEquals("emp-rep", rows.get(0).getString("emp_guid"));

        // The submit screen is opened a second time because the first one closed after storing the
        // chance point.
        Activity again = openSubmit(main);
        // The right_layout in the top bar opens the history list.
        AppMain.tap(again.findViewById(R.id.topBar).findViewById(R.id.right_layout));
        ListView list = AppMain.open(AppMain.awaitNextScreen()).findViewById(R.id.panel_listview);
        // The history list gets its adapter only after loading, so the wait checks for null before
        // reading the count.
        Screens.await("the chance points", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        String row = Screens.rows(list).get(0);
        // The single history row must show the person's name, their post, and the text that was
        // written.
        assertTrue(row, row.contains("人员姓名: 钱促销") && row.contains("人员岗位: 促销员") && row.contains("市场机会点: 张江新商场下月开业"));
    }

    @Test
    public void aPersonAndTheTextAreRequired() throws Exception {
        Activity submit = openSubmit(AppMain.logIn("13800000002", "abc123"));
        // Submitting before a person is picked must give the person toast; then, with a person
        // picked, an empty text must give the text toast.
        write(submit, "张江新商场下月开业");
        assertEquals("请选择人员", com.lorsavio.yum.Screens.lastToast());
        pickPerson(submit);
        write(submit, "");
        assertEquals("请填写市场机会点", com.lorsavio.yum.Screens.lastToast());
        // Neither refused submit may store a row.
        assertTrue(server.store().rows("bs_chance_point").isEmpty());
    }
}
