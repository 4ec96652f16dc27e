/*
 * Drives the forward and share flows end to end against a stub server that is started fresh for
 * each test. One account logs in and either forwards a chat message or receives a share intent,
 * and a picker screen sends the item to a colleague. The assertions then read the server's
 * im_messages and im_files rows. Some tests go on to log a second account in on a wiped database
 * and check that the receiving chat shows, or downloads, what arrived. A share that carries
 * nothing usable must close the picker without sending anything.
 */
package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.pickimg.PhotoWallActivityTest;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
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
import org.robolectric.RuntimeEnvironment;

/** J29 forward/share: a message forwarded from one chat reaches another colleague's chat; a file shared from another app, downloaded by the colleague. */
@RunWith(RobolectricTestRunner.class)
public class SharedConversationActivityTest {
    /**
     * Created before each test and stopped after it, so rows written in one test are not seen by
     * the next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the app is pointed at it, because each test's logIn
        // talks to it.
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void aForwardedMessageShowsInTheOtherColleaguesChat() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        // An earlier text to the other colleague gives that chat a message of its own, so the
        // receiver can later see it next to the forwarded copy.
        ImTestScreens.send(ImTestScreens.chatWith(main, "王经理"), "下午去总部");
        Activity chat = ImTestScreens.chatWith(main, "李督导");
        ImTestScreens.send(chat, "新品到货清单已发");
        ImTestScreens.longPressMenu(chat, "新品到货清单已发", "转发");
        Intent pick = AppMain.awaitNextScreen();
        // Forwarding from the long-press menu must open SharedConversationActivity as the target
        // picker.
        assertEquals(SharedConversationActivity.class.getName(), pick.getComponent().getClassName());
        Activity conversations = AppMain.open(pick);
        ImTestScreens.tapText(conversations, "王经理");
        ImTestScreens.tapInDialog("确定");
        ImTestScreens.settle();
        List<JSONObject> sent = server.store().rows("im_messages");
        // Three rows, in send order: the earlier text, the text to the second colleague, and the
        // forwarded copy last, which is addressed to emp-manager.
        assertEquals(3, sent.size());
        assertEquals("emp-manager", sent.get(2).getString("target"));

        // The receiving account logs in on a wiped database, so whatever its chat shows must come
        // from the server.
        Activity mainB = ImTestScreens.logInOnAnotherPhone(server, "13800000004");
        AppMain.tap(mainB.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity chatB = AppMain.open(ImTestScreens.tapText(mainB, "张业代"));
        ImTestScreens.settle();
        List<String> shown = ImTestScreens.texts(chatB);
        assertTrue(shown.toString(), shown.contains("新品到货清单已发") && shown.contains("下午去总部"));
    }

    @Test
    public void aFileSharedFromAnotherAppGoesToThePickedColleague() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        // The file sits in the app's cache dir and is shared by a file Uri, as another app would
        // hand it over.
        File report = new File(main.getCacheDir(), "周报.txt");
        Files.write(report.toPath(), "本周销量 120 箱".getBytes("UTF-8"));
        sendToColleague(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(report))),
                "李督导");
        List<JSONObject> sent = server.store().rows("im_messages");
        assertEquals(1, sent.size());
        assertEquals("FILE", sent.get(0).getString("type"));
        assertEquals("emp-supervisor", sent.get(0).getString("target"));
        // The server keeps the file's bytes apart from the message in im_files; matching text
        // shows the whole file was uploaded.
        assertEquals("本周销量 120 箱", new String(server.store().rows("im_files").get(0).getBytes("content"), "UTF-8"));

        Activity mainB = ImTestScreens.logInOnAnotherPhone(server, "13800000003");
        AppMain.tap(mainB.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity chatB = AppMain.open(ImTestScreens.tapText(mainB, "张业代"));
        ImTestScreens.settle();
        // A file message reads 未下载 until fetched; tapping it and confirming 下载 downloads it into
        // imFileRecvDir under its shared name and flips the label to 已下载.
        ImTestScreens.tapText(chatB, "未下载");
        ImTestScreens.tapInDialog("下载");
        ImTestScreens.settle();
        assertTrue(ImTestScreens.texts(chatB).toString(), ImTestScreens.texts(chatB).contains("已下载"));
        assertEquals("本周销量 120 箱", new String(Files.readAllBytes(new File(ImFilePaths.imFileRecvDir, "周报.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aPhotoSharedFromTheGalleryGoesAsAPicture() throws Exception {
        AppMain.logIn("13800000002", "abc123");
        PhotoWallActivityTest.devicePhotos(1);
        sendToColleague(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"))), "李督导");
        // An image MIME type is sent as an IMAGE message rather than a FILE.
        assertEquals("IMAGE", server.store().rows("im_messages").get(0).getString("type"));
    }

    /** A file app's document that no provider here gives a path for. */
    @Test
    public void aShareWithoutAFilePathClosesThePicker() throws Exception {
        AppMain.logIn("13800000002", "abc123");
        Activity conversations = AppMain.open(share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.providers.downloads.documents/document/12"))));
        // With no path to upload, the picker finishes itself instead of offering a send.
        assertTrue(conversations.isFinishing());
    }

    /** The share sent to the app's screen that answers it, as the system's chooser does. */
    private static Intent share(Intent share) {
        // resolveActivity picks the app's activity that answers this intent, and setting it as the
        // component lets AppMain.open start it directly; if nothing answers, the null result
        // throws here.
        return share.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).getComponentInfo()
                .getComponentName());
    }

    /** Opens the shared item's picker, goes to the address book and sends it to this colleague. */
    private static void sendToColleague(Intent share, String name) throws Exception {
        Activity conversations = AppMain.open(share);
        // Goes through the address-book panel so a colleague with no prior chat can be picked.
        AppMain.tap(conversations.findViewById(R.id.panel_address_book));
        Activity contacts = AppMain.open(AppMain.awaitNextScreen());
        ImTestScreens.settle();
        ImTestScreens.tapText(contacts, name);
        // The pick asks for confirmation, and the send starts only after 确定.
        ImTestScreens.tapInDialog("确定");
        ImTestScreens.settle();
    }

    @Test
    public void textSharedFromAnotherAppWithoutAFileClosesThePicker() throws Exception {
        AppMain.logIn("13800000002", "abc123");
        // The intent has text but no EXTRA_STREAM, so there is no file to send.
        Activity conversations = AppMain.open(share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "本周销量 120 箱")));
        assertTrue(conversations.isFinishing());
        // Closing must not send the text as a message either.
        assertTrue(server.store().rows("im_messages").isEmpty());
    }
}
