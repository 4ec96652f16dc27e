/*
 * Checks that a voice message and a location message sent by one user arrive in the receiver's
 * chat, with files whose bytes match what was sent. The sender records by holding the speak button
 * while the test writes bytes into the recorder's file, or picks a place and hands the picker's
 * result back to the chat. A second user then logs in on another phone, and the test compares the
 * files that appear in the shared message directory against a snapshot taken before, which singles
 * out the receiver's download.
 */
package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorsavio.lib.component.map.AMapSelectPoiActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.net.service.ForegroundServiceTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceGeocoder;
import com.lorsavio.yum.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J28: a voice and a location sent in the chat reach the receiver's chat with their files (the stand-in names where it serves them). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ChatMediaMessageTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /**
     * All regular files under the directory, found recursively; returns an empty list when the
     * directory does not exist yet.
     */
    private static List<Path> filesIn(String dir) throws Exception {
        if (!new File(dir).exists()) return java.util.Collections.emptyList();
        try (Stream<Path> s = Files.walk(new File(dir).toPath())) {
            return s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /**
     * Sends one touch event of the given action at (10, 10) inside the view, with the down time
     * and event time both set to now.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** The receiver on another phone: the messages tab, then the chat with 张业代. */
    private Activity receiversChat() throws Exception {
        Activity main = ImTestScreens.logInOnAnotherPhone(server, "13800000003");
        AppMain.tap(main.findViewById(R.id.radio_massge));
        ImTestScreens.settle();
        Activity chat = AppMain.open(ImTestScreens.tapText(main, "张业代"));
        ImTestScreens.settle();
        return chat;
    }

    @Test
    public void aVoiceRecordedInTheChatPlaysOnTheReceiversChat() throws Exception {
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        touch(speak, MotionEvent.ACTION_DOWN);
        // The 400 ms hold lets recording start, so the recorder's file exists by the next write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // the microphone: what it hears goes into the recorder's file
        byte[] voice = "#!AMR\n voice of 张业代".getBytes("UTF-8");
        // This needs at least one file in the audio directory; the first one found is taken to be
        // the recorder's file.
        Files.write(filesIn(ImFilePaths.imMsgAudioDir).get(0), voice);
        // Holding for two seconds makes the recording long enough to be sent on release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(speak, MotionEvent.ACTION_UP);
        ImTestScreens.settle();
        assertEquals("VOICE", server.store().rows("im_messages").get(0).getString("type"));

        // Sender and receiver share the same directory in one process, so the snapshot taken
        // before lets only the newly downloaded file count.
        List<Path> before = filesIn(ImFilePaths.imMsgAudioDir);
        Activity chatB = receiversChat();
        List<Path> received = filesIn(ImFilePaths.imMsgAudioDir);
        received.removeAll(before);
        assertEquals(1, received.size());
        assertArrayEquals(voice, Files.readAllBytes(received.get(0)));
        // Every media source reports a length of 1000 ms, so playback can start on a file that is
        // not real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppMain.tapShown(chatB.findViewById(R.id.iv_voice_contentlayout));
        // The toast must not say that the voice file is missing, which shows that the file was
        // found and played.
        assertNotEquals("语音文件不存在！", com.lorsavio.yum.Screens.lastToast());
        // After playing, the unread marker on the voice message is no longer visible.
        assertTrue(chatB.findViewById(R.id.iv_unread_voice).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aLocationPickedInTheChatShowsItsMapOnTheReceiversChat() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where the picker keeps its map picture
        ForegroundServiceTest.setPosition(31.2397, 121.4900);
        DeviceGeocoder.addPlace("南京东路步行街", "上海市黄浦区南京东路", 31.2397, 121.4900);
        Activity chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
        ImTestScreens.tapMore(chat, R.id.btn_location);
        Intent toPicker = AppMain.awaitNextScreen();
        Activity picker = AppMain.open(toPicker);
        assertEquals(AMapSelectPoiActivity.class, picker.getClass());
        ListView places = picker.findViewById(R.id.panel_listview);
        // The wait continues until the list has more than one row; row 1, the second row, is the
        // one picked.
        Screens.await("the places", () -> places.getAdapter().getCount() > 1);
        Screens.tapRow(places, 1);
        AppMain.tap(picker.findViewById(R.id.panel_top).findViewById(R.id.right_layout));
        Screens.await("the choice", picker::isFinishing);
        shadowOf(chat).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ImTestScreens.settle();
        assertEquals("LOCATION", server.store().rows("im_messages").get(0).getString("type"));
        // The map picture the server stored with the message, which is compared later with the
        // receiver's copy.
        byte[] map = server.store().rows("im_files").get(0).getBytes("content");

        List<Path> before = filesIn(ImFilePaths.imMsgLocationDir);
        Activity chatB = receiversChat();
        List<Path> received = filesIn(ImFilePaths.imMsgLocationDir);
        received.removeAll(before);
        assertEquals(1, received.size());
        // The receiver's download must match the stored picture byte for byte.
        assertArrayEquals(map, Files.readAllBytes(received.get(0)));
        assertTrue(ImTestScreens.texts(chatB).toString(), ImTestScreens.texts(chatB).contains("南京东路步行街"));
    }
}
