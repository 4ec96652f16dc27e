/*
 * Checks how pushes reach the app through the push service's broadcast and what each kind of push
 * does once it arrives. Each test starts a fresh server, logs in and delivers pushes, each of them
 * a JSON envelope whose content field holds the push as a JSON string. The tests then check three
 * things: the receipts the server records, the system notifications and the screens their taps
 * start, and what the notice centre lists. `deliver` and `tapNotification` let the tests act as
 * the push service and as the user tapping the status bar.
 */
package com.lorsavio.lib.im.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.core.activity.WorkSubmitApproveActivity;
import com.lorsavio.lib.im.ui.activity.NotificationActivity;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.workflow.activity.ApproveListActivity;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;
import com.lorsavio.yum.activity.PassingVisitPlanApproveListActivity;
import com.lorsavio.yum.activity.YumSaleQuotaActivity;
import com.lorsavio.yum.activity.YumStockInfoActivity;
import com.lorsavio.yum.activity.YumVisitPlanAddActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31 with the product's switches (project_passing on): a push reaches the app as the push service's
 * broadcast, is acknowledged (push-receive), and takes the Passing paths: only pages (HtmlPage) are
 * kept for the notice centre, and the system notification of other pushes opens the screen its action names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageMqttReceiverTest {
    /**
     * A new server for each test, which is stopped in tearDown so that no stored rows carry over
     * to the next test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        // The app must be pointed at this server before any log-in, or its requests would not
        // reach the rows the tests insert and read.
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // Ends the app's process state so that the next test logs in from a clean start.
        AppMain.endProcess();
    }

    /**
     * Builds the push itself; the result is later put into an envelope by `deliver` or stored in a
     * held row.
     */
    private static JSONObject push(String type, String action, String title, JSONObject content) {
        JSONObject info = new JSONObject();
        info.put("type", type);
        info.put("action", action);
        info.put("title", title);
        // The content is kept as a JSON string nested inside the push rather than as an object, so
        // the app parses twice: once for the push and once for its content.
        info.put("content", content.toJSONString());
        return info;
    }

    private static JSONObject notice(String title, String text) {
        // The guid is taken from the title, so `notice("库存", …)` gets the guid "n-库存"; two notices
        // with the same title would share a guid.
        return new JSONObject().fluentPut("guid", "n-" + title).fluentPut("title", title).fluentPut("content", text);
    }

    /** The push service hands a push to the app, as its broadcast com.mpush.MESSAGE_RECEIVED. */
    private static void deliver(Context app, String msgId, JSONObject info) throws InterruptedException {
        // The envelope carries the same msgType, 3, as the held row in the first test, with the
        // push again as a nested JSON string.
        JSONObject pkg = new JSONObject().fluentPut("msgId", msgId).fluentPut("msgType", 3).fluentPut("content", info.toJSONString());
        app.sendBroadcast(new Intent("com.mpush.MESSAGE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("push_message", pkg.toJSONString()));
        // Lets the receiver and any request it makes finish before the caller reads receipts or
        // notifications.
        ImTestScreens.settle();
    }

    /** Taps the system notification with this title and text; returns the intent it starts. */
    public static Intent tapNotification(Context app, String title, String text) throws InterruptedException {
        // Drains every activity already started, so the one read after the tap is the one the
        // notification started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue; // screens started before the tap
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // A notification matches only when both title and text are equal, because several
            // pushes in a test share the title "通知公告".
            if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    && text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                try {
                    // Sends the notification's pending intent the same way a tap would; if the
                    // intent has been cancelled, the test fails.
                    n.contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                return AppMain.awaitNextScreen();
            }
        }
        // Reached when no posted notification has this title and text.
        throw new AssertionError("no notification " + title + ": " + text);
    }

    @Test
    public void aPageTheServerHoldsArrivesAtLogInAndOpensFromTheNoticeCentreOnce() throws Exception {
        // The page's URL is on the test server, so the link the notice centre opens can be checked
        // by its prefix.
        String url = server.getBaseUrl() + "sfa/notice/showContent.mvc?guid=n-1";
        JSONObject page = new JSONObject().fluentPut("title", "五月促销政策调整").fluentPut("info", "促销力度加大").fluentPut("url", url);
        // A push held on the server for this user, in the same shape that `deliver` sends, waiting
        // to be fetched at log-in.
        JSONObject held = new JSONObject().fluentPut("user", "emp-rep").fluentPut("msg_id", "m-1").fluentPut("msg_type", 3)
                .fluentPut("content", push("HtmlPage", null, "五月促销政策调整", page).toJSONString());
        server.store().insert("push_messages", held);

        Activity main = AppMain.logIn("13800000002", "abc123");
        ImTestScreens.settle();
        // Logging in fetches the held push and acknowledges it, so the first receipt is for m-1.
        assertEquals("m-1", server.store().rows("push_receipts").get(0).getString("msg_id"));
        deliver(main.getApplicationContext(), "m-1", push("HtmlPage", null, "五月促销政策调整", page));
        // Delivering the same m-1 again through the broadcast adds a second receipt, which makes
        // two in all.
        assertEquals(2, server.store().rows("push_receipts").size());

        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Intent centre = ImTestScreens.tapText(main, "通知公告");
        Activity notices = AppMain.open(centre);
        assertEquals(NotificationActivity.class, notices.getClass());
        List<String> shown = ImTestScreens.texts(notices);
        // Even though m-1 arrived twice, the page is listed only once.
        assertEquals(shown.toString(), 1, shown.stream().filter("五月促销政策调整"::equals).count());
        Intent opened = ImTestScreens.tapText(notices, "五月促销政策调整");
        assertEquals(NaviWebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The opened URL only needs to start with the page's URL, since the app may append to it.
        assertTrue(opened.getStringExtra("url"), opened.getStringExtra("url").startsWith(url));
    }

    @Test
    public void aNotificationOpensTheScreenItsPushNamesAndTheCentreListsOnlyPages() throws Exception {
        Context app = AppMain.logIn("13800000002", "abc123").getApplicationContext();
        deliver(app, "s-1", push("NOTIFY", "NOTIFY_STOCK_INFO", "库存", notice("库存", "三家客户库存偏低")));
        deliver(app, "s-2", push("NOTIFY", "NOTIFY_SALES_QUOTA", "份额", notice("份额", "本月份额已更新")));
        deliver(app, "s-3", push("NOTIFY", "passing_visit_plan_approve", "计划", notice("计划", "张业代提交了拜访计划")));
        deliver(app, "s-4", push("NOTIFY", "passing_visit_plan_approve_dt", "结果", notice("结果", "拜访计划已审批")));
        // A WF push carries its workflow keys as JSON in the notice text.
        deliver(app, "s-5", push("WF", null, "流程", notice("流程", "{\"bizKey\":\"k-1\",\"taskId\":\"t-1\"}")));
        deliver(app, "s-6", push("GOTOWFINDEX", "leave", "待办", notice("待办", "有新的待办流程")));
        deliver(app, "s-7", push("NOTIFY", null, "公告", notice("公告", "周五盘点")));

        assertEquals(YumStockInfoActivity.class.getName(), Screens.resolve(tapNotification(app, "通知公告", "三家客户库存偏低")));
        assertEquals(YumSaleQuotaActivity.class.getName(), Screens.resolve(tapNotification(app, "通知公告", "本月份额已更新")));
        assertEquals(PassingVisitPlanApproveListActivity.class.getName(), Screens.resolve(tapNotification(app, "通知公告", "张业代提交了拜访计划")));
        assertEquals(YumVisitPlanAddActivity.class.getName(), Screens.resolve(tapNotification(app, "通知公告", "拜访计划已审批")));
        // The WF notification has its own title, "流程审批", and shows the push's title as its text
        // instead of the notice text.
        assertEquals(ApproveListActivity.class.getName(), Screens.resolve(tapNotification(app, "流程审批", "流程")));
        assertEquals(WorkSubmitApproveActivity.class.getName(), Screens.resolve(tapNotification(app, "待办", "有新的待办流程")));
        assertEquals(NotificationActivity.class.getName(), Screens.resolve(tapNotification(app, "通知公告", "周五盘点")));
        // Each of the seven deliveries produced one receipt.
        assertEquals(7, server.store().rows("push_receipts").size());

        List<String> listed = ImTestScreens.texts(AppMain.open(new Intent(app, NotificationActivity.class)));
        // None of the seven titles are in the centre's list, because none of the pushes is an
        // HtmlPage.
        assertTrue(listed.toString(), listed.stream().noneMatch(Arrays.asList("库存", "份额", "计划", "结果", "流程", "待办", "公告")::contains));
    }

    @Test
    public void aWorkflowPagePushWithoutParamsIsNotified() throws Exception {
        Context app = AppMain.logIn("13800000002", "abc123").getApplicationContext();
        deliver(app, "w-1", push("GOTOWFPAGE", "{\"page\":\"wf/leave.html\"}", "审批", notice("审批", "请假单待审批")));
        // The action names a page but passes no params, and the tap starts the intent with action
        // "yum_notice_type_list".
        assertEquals("yum_notice_type_list", tapNotification(app, "通知公告", "请假单待审批").getAction());
    }
}
