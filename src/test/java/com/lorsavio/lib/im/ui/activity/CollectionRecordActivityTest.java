/*
 * Checks that only the message a user marks as favourite appears in the favourites screen under
 * the Me tab. The test sends two messages, marks one with the long-press menu, checks that the
 * server stored one favourite, and then opens the collection screen.
 */
package com.lorsavio.lib.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29 favourites: a message kept with the long-press menu shows in 我的 → 收藏记录. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRecordActivityTest {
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
    public void aFavouriteShowsInTheCollection() throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity chat = ImTestScreens.chatWith(main, "李督导");
        ImTestScreens.send(chat, "门店陈列标准见附件");
        ImTestScreens.send(chat, "收到请回复");
        // Only the first of the two messages is marked, and the second acts as a control that must
        // not appear.
        ImTestScreens.longPressMenu(chat, "门店陈列标准见附件", "收藏");
        // One favourite row on the server before the screen is opened.
        assertEquals(1, server.store().rows("im_favorites").size());

        AppMain.tap(main.findViewById(R.id.radio_me));
        ImTestScreens.settle();
        AppMain.tap(main.findViewById(R.id.item_collection));
        Activity collection = AppMain.open(AppMain.awaitNextScreen());
        ImTestScreens.settle();
        // The favourite is listed and the unmarked message is not.
        assertTrue(ImTestScreens.texts(collection).toString(), ImTestScreens.texts(collection).contains("门店陈列标准见附件")
                && !ImTestScreens.texts(collection).contains("收到请回复"));
    }
}
