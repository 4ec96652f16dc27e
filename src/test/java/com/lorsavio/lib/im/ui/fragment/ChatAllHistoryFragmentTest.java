/*
 * Checks the one-to-one chat against a stub server started fresh for each test. The tests cover
 * text and pictures started from the address book, recall, read receipts, blank input and emoji
 * input. Sends are checked in the server's im_messages rows. A second account then logs in on a
 * wiped database to see what the receiver gets. For read receipts, the sender's database is put
 * aside and restored, so the sender's phone keeps its local chat across the other account's turn.
 */
package com.lorsavio.lib.im.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28/J30: the address book starts a chat; the receiver's messages tab and chat show the text and image sent; read receipts. */
@RunWith(RobolectricTestRunner.class)
public class ChatAllHistoryFragmentTest {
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
    public void textFromTheAddressBookReachesTheReceiversListAndChat() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        AppMain.tap(main.findViewById(R.id.radio_contacts));
        ImTestScreens.settle();
        // The contacts tab lists all three colleagues of this account.
        assertTrue(ImTestScreens.texts(main).containsAll(java.util.Arrays.asList("李督导", "王经理", "陈总监")));
        Intent card = ImTestScreens.tapText(main, "李督导");
        assertEquals(UserInfoActivity.class.getName(), card.getComponent().getClassName());
        Activity user = AppMain.open(card);
        AppMain.tapShown(user.findViewById(R.id.send_messge));
        Activity chat = AppMain.open(AppMain.awaitNextScreen());
        ImTestScreens.send(chat, "明天十点到店检查");
        // The picture goes second, so the second row is the IMAGE message.
        ImTestScreens.sendPicture(chat);
        List<JSONObject> sent = server.store().rows("im_messages");
        assertEquals(2, sent.size());
        assertEquals("emp-supervisor", sent.get(0).getString("target"));
        assertEquals("IMAGE", sent.get(1).getString("type"));
        // The uploaded bytes, kept to compare with what the receiver's phone downloads.
        byte[] image = server.store().rows("im_files").get(0).getBytes("content");

        Activity mainB = ImTestScreens.logInOnAnotherPhone(server, "13800000003");
        AppMain.tap(mainB.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        List<String> list = ImTestScreens.texts(mainB);
        // The messages tab shows the sender's name with an unread count of 2, one for each
        // message.
        assertTrue(list.toString(), list.contains("张业代") && list.contains("2"));
        Activity chatB = AppMain.open(ImTestScreens.tapText(mainB, "张业代"));
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(chatB).contains("明天十点到店检查"));
        assertTrue(chatB.findViewById(R.id.iv_sendPicture).isShown());
        // Takes the first regular file anywhere under imMsgImageDir, which only identifies the
        // picture if it is the sole file the receiver downloaded there.
        assertArrayEquals(image, Files.readAllBytes(Files.walk(new File(ImFilePaths.imMsgImageDir).toPath())
                .filter(Files::isRegularFile).findFirst().get()));
    }

    @Test
    public void aRecalledMessageShowsAsRecalled() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity chat = ImTestScreens.chatWith(main, "李督导");
        ImTestScreens.send(chat, "发错了");
        ImTestScreens.longPressMenu(chat, "发错了", "撤回");
        // Recall flags the row as recalled rather than removing it, so row 0 still exists.
        assertTrue(server.store().rows("im_messages").get(0).getBooleanValue("recalled"));
        List<String> shown = ImTestScreens.texts(chat);
        assertTrue(shown.toString(), shown.contains("你撤回了一条消息") && !shown.contains("发错了"));
    }

    @Test
    public void aMessageReadByTheReceiverShowsAsReadToTheSender() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.send(chat, "本月目标已更新");
        // Right after sending, the message is marked 未读 because the receiver has not opened it.
        assertTrue(ImTestScreens.texts(chat).toString(), ImTestScreens.texts(chat).contains("未读"));
        // Keeps the sender's local database aside so it can be restored after the receiver's login
        // wipes it.
        File phoneA = ImTestScreens.putPhoneAside();

        Activity mainB = ImTestScreens.logInOnAnotherPhone(server, "13800000003");
        AppMain.tap(mainB.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        AppMain.open(ImTestScreens.tapText(mainB, "张业代"));
        ImTestScreens.settle();
        // Opening the chat records exactly one read receipt on the server.
        assertEquals(1, server.store().rows("im_reads").size());

        // The sender's phone comes back with its old data; the pull after login brings the
        // receipt, so the label turns to 已读.
        Activity mainA = ImTestScreens.backOnPhone(server, phoneA, "13800000002");
        AppMain.tap(mainA.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity chatA = AppMain.open(ImTestScreens.tapText(mainA, "李督导"));
        List<String> shown = ImTestScreens.texts(chatA);
        assertTrue(shown.toString(), shown.contains("本月目标已更新") && shown.contains("已读") && !shown.contains("未读"));
    }

    @Test
    public void aBlankTextOffersNoSend() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("   ");
        // With blank text the send button stays hidden, the more button takes its place, and
        // nothing is sent.
        assertFalse(chat.findViewById(R.id.btn_send).isShown());
        assertTrue(chat.findViewById(R.id.btn_more).isShown());
        assertTrue(server.store().rows("im_messages").isEmpty());
    }

    /** A fresh chat starts in text mode, so a tapped emoji goes into the text (voice mode would drop it). */
    @Test
    public void anEmojiTappedInAFreshChatIsSent() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        AppMain.tapShown(chat.findViewById(R.id.iv_emoticons_normal));
        ImTestScreens.settle();
        GridView page = chat.findViewById(R.id.vPager).findViewById(R.id.gridview);
        AppMain.tapShown(page.getChildAt(0).findViewById(R.id.iv_expression_layout));
        // The first cell of the first emoji page inserts its code [):] into the input.
        assertEquals("[):]", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        AppMain.tapShown(chat.findViewById(R.id.btn_send));
        ImTestScreens.settle();
        // The code is sent as part of the message content.
        assertTrue(server.store().rows("im_messages").get(0).getString("content").contains("[):]"));
    }
}
