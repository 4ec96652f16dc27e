package com.lorsavio.lib.im.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.im.ui.activity.NotificationActivity;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.lib.core.activity.WorkSubmitApproveActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31: a NOTIFY push handed to the MQTT receiver is acknowledged, stored and shown in the notice centre. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageMqttReceiverTest {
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

    /** The broadcast the MQTT transport delivers: {msgId, groupId, content: PushInfo JSON}. */
    private static void push(Activity main, String msgId, String title) throws InterruptedException {
        JSONObject notice = new JSONObject();
        notice.put("guid", "n-" + msgId);
        notice.put("title", title);
        notice.put("content", title + "，请查看");
        JSONObject info = new JSONObject();
        info.put("type", "NOTIFY");
        info.put("title", title);
        info.put("content", notice.toJSONString());
        push(main, msgId, info);
    }

    private static void push(Activity main, String msgId, JSONObject info) throws InterruptedException {
        JSONObject pkg = new JSONObject();
        pkg.put("msgId", msgId);
        pkg.put("content", info.toJSONString());
        Intent intent = new Intent("com.lorsavio.mqtt.action.receive.message.push");
        intent.putExtra("push_message", pkg.toJSONString());
        new PushMessageMqttReceiver().onReceive(main, intent);
        ImTestScreens.settle();
    }

    @Test
    public void aPushedNoticeShowsInTheNoticeCentre() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        push(main, "m-1", "五月促销政策调整");
        List<JSONObject> receipts = server.store().rows("push_receipts");
        assertEquals(1, receipts.size());
        assertEquals("m-1", receipts.get(0).getString("msg_id"));
        ImTestScreens.settle();
        Intent notices = ImTestScreens.tapText(main, "通知公告");
        assertEquals(NotificationActivity.class.getName(), notices.getComponent().getClassName());
        List<String> shown = ImTestScreens.texts(AppMain.open(notices));
        assertTrue(shown.toString(), shown.contains("五月促销政策调整"));
    }

    @Test
    public void aRepeatedPushIsAcknowledgedAgainButShownOnce() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        push(main, "m-2", "门店盘点通知");
        push(main, "m-2", "门店盘点通知");
        assertEquals(2, server.store().rows("push_receipts").size());
        Intent notices = new Intent(main, NotificationActivity.class);
        List<String> shown = ImTestScreens.texts(AppMain.open(notices));
        assertEquals(shown.toString(), 1, shown.stream().filter("门店盘点通知"::equals).count());
    }

    /** J31: a GOTOWFPAGE push shows in the notice centre and opens its approval page with the pushed page and params. */
    @Test
    public void aWorkflowPushOpensItsApprovalPage() throws Exception {
        Activity main = AppMain.logIn("13800000003", "abc123");
        JSONObject content = new JSONObject();
        content.put("guid", "wf-1");
        content.put("title", "请假申请待审批");
        content.put("content", "张业代的请假申请");
        content.put("state", "RUNNING");
        JSONObject info = new JSONObject();
        info.put("type", "GOTOWFPAGE");
        info.put("action", "{\"page\":\"detail.html\",\"params\":{\"id\":\"p-7\"}}");
        info.put("content", content.toJSONString());
        push(main, "m-3", info);
        Activity notices = AppMain.open(new Intent(main, NotificationActivity.class));
        assertTrue(ImTestScreens.texts(notices).toString(), ImTestScreens.texts(notices).contains("审批中"));
        Intent page = ImTestScreens.tapText(notices, "请假申请待审批");
        assertEquals(WorkSubmitApproveActivity.class.getName(), Screens.resolve(page));
        assertEquals("detail.html?id=p-7", page.getStringExtra("url"));
    }
}
