/*
 * Follows a store visit's 门店问题反馈 step from the plan screen to the report screen and checks the
 * bs_feedback rows it writes. An empty problem must add nothing, and a written one is stored
 * against the visited store with the rep as submitter and the supervisor as handler. Location,
 * plan, visit and step helpers come from the clock-in and store-visit tests.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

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

/** J17: the rep reports a store's problems (the visit's 门店问题反馈 step); each becomes a to-do of the rep's leader. */
@RunWith(RobolectricTestRunner.class)
public class PassingStoreQuestionFeedbackActivityTest {
    /**
     * A fresh stub server for each test, stopped in tearDown together with the app process.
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
    public void eachProblemBecomesAToDoOfTheLeader() throws Exception {
        // a visit's step 门店问题反馈 (PassingStoreQuestionFeedbackVisitStepAction)
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2398, 121.4999);   // at store-02
        // The rep logs in. The store has to be picked from the plan's inVisitFragment tab, and the
        // visit must be begun before its steps can be tapped.
        Activity plan = YumStoreVisitActivityTest.openPlan(AppMain.logIn("13800000002", "abc123"));
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(YumStoreVisitActivityTest.tapStore(plan, "inVisitFragment", "store-02"));
        YumStoreVisitActivityTest.beginVisit(visit);
        AppMain.tap(YumStoreVisitActivityTest.stepView(visit, "门店问题反馈"));
        Activity report = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(PassingStoreQuestionFeedbackActivity.class, report.getClass());
        // The report screen fills its first problem row after it opens, so the test waits for its
        // text field.
        Screens.await("the first problem", () -> report.findViewById(R.id.text_value) != null);
        AppMain.tap(report.findViewById(R.id.submitBtn));
        // 3 is the number of rows the table already holds before this test sends anything, so an
        // unchanged count means nothing was sent for the empty problem.
        assertEquals("an empty problem is not sent", 3, server.store().rows("bs_feedback").size());

        ((EditText) report.findViewById(R.id.text_value)).setText("堆头倒塌");
        AppMain.tap(report.findViewById(R.id.submitBtn));
        Screens.await("the problems are sent", report::isFinishing);
        // Of store-02's rows, the last one is taken as the one just sent, so this relies on the
        // store returning rows in insertion order.
        List<JSONObject> rows = server.store().where("bs_feedback", "store_guid", "store-02");
        JSONObject sent = rows.get(rows.size() - 1);
        assertEquals("堆头倒塌", sent.getString("content"));
        assertEquals("emp-rep", sent.getString("submitter_guid"));
        assertEquals("emp-supervisor", sent.getString("handler_guid"));
        // A new to-do starts with handle_status 0.
        assertEquals(0, sent.getIntValue("handle_status"));
    }
}
