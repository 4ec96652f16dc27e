/*
 * Follows file share as the rep: the menu entry opens the label list, a label opens its files, and
 * each list is awaited until the stub server's answer fills its adapter. openLabels holds the
 * shared first half and returns the label screen once its list has rows.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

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

/** J24: file share, from the rep's menu entry through a label to its files. */
@RunWith(RobolectricTestRunner.class)
public class FileShareLabelActivityTest {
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

    private Activity openLabels() throws Exception {
        Intent intent = AppMain.tapMenu(AppMain.logIn("13800000002", "abc123"), "文件共享");
        assertEquals(FileShareLabelActivity.class.getName(), intent.getComponent().getClassName());
        Activity labels = AppMain.open(intent);
        ListView list = labels.findViewById(R.id.panel_listview);
        // The list fills only when the server answers, so the test waits for a first row before
        // reading any.
        Screens.await("the labels", () -> list.getAdapter().getCount() > 0);
        return labels;
    }

    @Test
    public void aFileLabelListsItsFiles() throws Exception {
        ListView labels = openLabels().findViewById(R.id.panel_listview);
        // Both labels, in this order, one text per row: a label row shows just its name.
        assertEquals("[价格政策, 陈列标准]", Screens.rows(labels).toString());
        Screens.tapRow(labels, 0);
        Intent filesIntent = AppMain.awaitNextScreen();
        assertEquals(FileShareActivity.class.getName(), filesIntent.getComponent().getClassName());
        // The files screen gets the tapped label's name as EXTRA_DATA, so row 0 must be the first
        // label.
        assertEquals("价格政策", filesIntent.getStringExtra("EXTRA_DATA"));
        Activity files = AppMain.open(filesIntent);
        ListView list = files.findViewById(R.id.panel_listview);
        Screens.await("the files", () -> list.getAdapter().getCount() > 0);
        List<String> rows = Screens.rows(list);
        assertEquals(2, rows.size());
        // newest first, each with its label and uploader
        assertTrue(rows.toString(), rows.get(0).startsWith("2024价格表") && rows.get(1).startsWith("促销活动细则"));
        // A row's texts are joined with " | ", so the label and the uploader are found with
        // contains rather than equality.
        assertTrue(rows.get(0), rows.get(0).contains("标签:价格政策") && rows.get(0).contains("上传者:王经理"));
    }
}
