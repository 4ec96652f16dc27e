/*
 * Follows one piece of feedback through two users on the same stub server: the rep sends it from a
 * visit's 问题反馈 step, the supervisor replies from 意见反馈, and the rep then reads the reply. Each
 * switch of user is a fresh login through feedbackList, which first drains the started-screen
 * queue so that the new session's screens are the ones found next. The rows of sfa_emp_feedback
 * show each state as it changes: one row is stored, then audit_status becomes 1 after a reply. A
 * second test checks that an empty feedback and an empty reply are each refused with a toast.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17: the rep's feedback on a store is replied to by the supervisor (意见反馈 → 待审阅) and the rep reads the reply. */
@RunWith(RobolectricTestRunner.class)
public class YumFeedbackReplyActivityTest {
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

    /** A visit's step 问题反馈 (Passing12WTFKVisitStepAction), after the required steps before it. */
    private static Activity openFeedback(Activity main) throws Exception {
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2398, 121.4999);   // at store-02
        Activity plan = YumStoreVisitActivityTest.openPlan(main);
        YumStoreVisitActivity visit = (YumStoreVisitActivity) AppMain.open(YumStoreVisitActivityTest.tapStore(plan, "inVisitFragment", "store-02"));
        YumStoreVisitActivityTest.beginVisit(visit);
        YumStoreVisitActivityTest.submitStep(visit, "产品培训", form -> {
            YumStoreAddActionTest.type(form, "train_data", "新品讲解");
            YumStoreAddActionTest.type(form, "train_num", "3");
        });
        YumStoreVisitActivityTest.submitStep(visit, "市场反馈", form -> YumStoreAddActionTest.type(form, "feedback", "竞品降价"));
        AppMain.tap(YumStoreVisitActivityTest.stepView(visit, "问题反馈"));
        Intent next = AppMain.awaitNextScreen();
        assertEquals(YumFeedbackSubmitActivity.class.getName(), next.getComponent().getClassName());
        return AppMain.open(next);
    }

    /** Logs in and opens 意见反馈; returns its list once it shows rows. */
    private static ListView feedbackList(String mobile) throws Exception {
        // getNextStartedActivity removes one queued intent each call. The loop empties the queue
        // so that the screens left by the previous user cannot be mistaken for this login's
        // screens.
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue; // screens the last user's session started
        }
        // Each call logs in as the given mobile and opens that user's 意见反馈 list.
        ListView rows = AppMain.open(AppMain.tapMenu(AppMain.logIn(mobile, "abc123"), "意见反馈")).findViewById(R.id.panel_listview);
        // The rows arrive after loading, so the wait checks for a set adapter with at least one
        // row.
        Screens.await("the feedback rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return rows;
    }

    /**
     * Taps the shown row view at this position and opens the screen that the tap starts.
     */
    private static Activity tapRow(ListView rows, int position) throws Exception {
        AppMain.tapShown(Screens.shownRow(rows, position));
        return AppMain.open(AppMain.awaitNextScreen());
    }

    /**
     * Sets the text in the field nested under remarkView and taps submit; the same ids serve the
     * feedback screen and the reply screen.
     */
    private static void write(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.remarkView).findViewById(R.id.panel_content)).setText(text);
        AppMain.tap(screen.findViewById(R.id.submitBtn));
    }

    @Test
    public void theSupervisorsReplyReachesTheAuthor() throws Exception {
        Activity feedback = openFeedback(AppMain.logIn("13800000002", "abc123"));
        write(feedback, "门店冰柜故障");
        Screens.await("the feedback is sent", feedback::isFinishing);
        List<JSONObject> stored = server.store().rows("sfa_emp_feedback");
        assertEquals(1, stored.size());
        assertEquals("emp-rep", stored.get(0).getString("emp_guid"));
        assertEquals("store-02", stored.get(0).getString("store_guid"));
        // Right after sending, the rep's row starts with the submitted state 已提交.
        assertTrue(Screens.rows(feedbackList("13800000002")).get(0).startsWith("已提交"));

        ListView supervisorRows = feedbackList("13800000003");
        String row = Screens.rows(supervisorRows).get(0);
        // The supervisor sees the same row as awaiting review, with the rep's name and the text.
        assertTrue(row, row.startsWith("待审阅") && row.contains("张业代") && row.contains("门店冰柜故障"));
        Activity reply = tapRow(supervisorRows, 0);
        assertEquals(YumFeedbackReplyActivity.class, reply.getClass());
        write(reply, "已报修，明天上门");
        Screens.await("the reply is sent", reply::isFinishing);
        // A stored reply sets audit_status to 1 on the single feedback row.
        assertEquals(1, server.store().rows("sfa_emp_feedback").get(0).getIntValue("audit_status"));

        ListView repRows = feedbackList("13800000002");
        // After the reply, the rep's row starts with 已回复, and tapping it opens the detail screen.
        assertTrue(Screens.rows(repRows).get(0).startsWith("已回复"));
        Activity detail = tapRow(repRows, 0);
        assertEquals(YumFeedbackDetailActivity.class, detail.getClass());
        // Texts are read from the whole window's decor view, so the store name and each labelled
        // line are found wherever they sit.
        List<String> texts = Screens.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(
                "浦东陆家嘴店", "问题描述: 门店冰柜故障", "回复人员: 李督导", "回复内容: 已报修，明天上门")));
    }

    @Test
    public void emptyFeedbackAndEmptyReplyAreRefused() throws Exception {
        Activity feedback = openFeedback(AppMain.logIn("13800000002", "abc123"));
        // The empty text is refused with a toast, the screen stays open, and nothing is stored.
        write(feedback, "");
        assertEquals("请填写问题描述", com.lorsavio.yum.Screens.lastToast());
        assertTrue(server.store().rows("sfa_emp_feedback").isEmpty());

        // The same screen is used again, since the refused submit did not close it.
        write(feedback, "价签缺失");
        Screens.await("the feedback is sent", feedback::isFinishing);
        Activity reply = tapRow(feedbackList("13800000003"), 0);
        write(reply, "");
        assertEquals("请填写回复内容", com.lorsavio.yum.Screens.lastToast());
        // The refused empty reply leaves audit_status at 0.
        assertEquals(0, server.store().rows("sfa_emp_feedback").get(0).getIntValue("audit_status"));
    }
}
