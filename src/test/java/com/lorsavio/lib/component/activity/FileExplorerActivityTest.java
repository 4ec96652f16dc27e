/*
 * Tests the chat's file entry against the file explorer. setUp seeds external storage's Documents
 * folder with a small text file and with a file one byte over 20 MiB, then logs in and opens a
 * chat. pick taps the chat's file button, opens the explorer, walks into Documents if needed, taps
 * the named file, forwards the explorer's result to the chat and returns the chosen path. One test
 * checks that the small file's path and name reach the chat; the other checks that the oversized
 * file gets a toast and never appears in the chat.
 */
package com.lorsavio.lib.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J38: the chat's 文件 entry opens the file explorer; the picked file's path comes back and shows in the chat. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    private StubServer server;
    private Activity chat;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        Files.write(new File(docs, "周报.txt").toPath(), "本周拜访12家门店".getBytes("UTF-8"));
        try (RandomAccessFile big = new RandomAccessFile(new File(docs, "视频.mp4"), "rw")) {
            // 20 * 1024 * 1024 + 1 = 20,971,521 bytes, one past 20 MiB; setLength sizes the file
            // without writing any content.
            big.setLength(20 * 1024 * 1024 + 1);
        }
        // Logs in as a fixed test user and opens the chat with a fixed contact; every pick below
        // starts from this chat.
        chat = ImTestScreens.chatWith(AppMain.logIn("13800000002", "abc123"), "李督导");
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /** The position of the row showing this file name (-1 when none). */
    private static int row(ListView list, String name) {
        java.util.List<String> rows = Screens.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // A row matches when it is the name alone or the name followed by " | ", so "a.txt"
            // matches "a.txt | more" but not "a.txt.bak".
            if (rows.get(i).equals(name) || rows.get(i).startsWith(name + " | ")) return i;
        }
        return -1;
    }

    /** 文件 → the explorer → Documents → the file; hands the explorer's answer to the chat. */
    private String pick(String name) throws Exception {
        ImTestScreens.tapMore(chat, com.lorsavio.yum.R.id.btn_file);
        Intent toExplorer = AppMain.awaitNextScreen();
        Activity explorer = AppMain.open(toExplorer);
        ListView list = explorer.findViewById(R.id.file_listview);
        // the explorer opens where it was last left (the storage root the first time)
        Screens.await("the storage root", () -> row(list, "Documents") >= 0 || row(list, name) >= 0);
        // When the file is already listed, the explorer reopened inside Documents, so tapping into
        // the folder would be wrong.
        if (row(list, name) < 0) {
            Screens.tapRow(list, row(list, "Documents"));
        }
        Screens.await("the folder", () -> row(list, name) >= 0);
        Screens.tapRow(list, row(list, name));
        // Tapping a file finishes the explorer at once, with no separate confirm step.
        assertTrue(explorer.isFinishing());
        Intent result = shadowOf(explorer).getResultIntent();
        shadowOf(chat).receiveResult(toExplorer, shadowOf(explorer).getResultCode(), result);
        // Lets the chat finish handling the forwarded result before the tests read its texts.
        ImTestScreens.settle();
        return result.getStringExtra("RESULT_SELECTFILEPATH");
    }

    @Test
    public void aPickedFileGoesBackToTheChat() throws Exception {
        String path = pick("周报.txt");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Documents/周报.txt").getPath(), path);
        assertTrue(ImTestScreens.texts(chat).toString(), ImTestScreens.texts(chat).contains("周报.txt"));
    }

    @Test
    public void aFileOver20MIsRefused() throws Exception {
        // The oversized file is still picked and its result forwarded; the refusal shows only as a
        // toast and as the name missing from the chat.
        pick("视频.mp4");
        assertTrue(com.lorsavio.yum.Screens.lastToast().contains("文件大小不能超过20M！"));
        assertFalse(ImTestScreens.texts(chat).contains("视频.mp4"));
    }
}
