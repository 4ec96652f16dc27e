/*
 * Checks MultiSelectNewActivity over the local im_user table, opened with the same extras as a
 * form row builds. The tests compare the list to the table, tap two rows and submit, and expect
 * comma-joined ids and names with result code 1130. Submitting with nothing chosen must show a
 * toast and keep the screen open. toastText and collect read the latest toast by walking its
 * custom view tree, because the toast shows its text through its own views.
 */
package com.lorsavio.lib.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J38: the multi-select over a local table, as MultiSelectRow starts it for its result. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectNewActivityTest {
    private StubServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        AppMain.pointAt(server);
        main = AppMain.logIn("13800000002", "abc123");  // the data load fills im_user
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /** The intent MultiSelectRow.onClick builds for a row over table im_user. */
    private Activity openOverColleagues() {
        Intent intent = new Intent(main, MultiSelectNewActivity.class);
        // tabname names the table, while id and name give the columns to return as infoid and
        // infoname.
        intent.putExtra("tabname", "im_user");
        intent.putExtra("id", "guid");
        intent.putExtra("name", "name");
        return Robolectric.buildActivity(MultiSelectNewActivity.class, intent).setup().get();
    }

    @Test
    public void chosenItemsGoBackToTheCaller() {
        Activity select = openOverColleagues();
        // The same table is read directly, so the expected count and values come from the data the
        // login loaded.
        List<Map<String, String>> rows = DbOperations.queryMaps("select * from \"im_user\"", null);
        ListView list = select.findViewById(R.id.upload_goodschange_listview);
        // Each table row should appear as exactly one list row.
        assertEquals(rows.size(), list.getCount());

        // Picking rows 0 and 2 but not 1 shows that only the chosen rows come back.
        com.lorsavio.lib.core.Screens.tapRow(list, 0);
        com.lorsavio.lib.core.Screens.tapRow(list, 2);
        AppMain.tap(select.findViewById(R.id.upload_submit));

        assertTrue(select.isFinishing());
        // A chosen set returns under code 1130, and the caller's result handling must match it.
        assertEquals(1130, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        // Values are joined by a comma with no space, in the order of rows 0 then 2; for example,
        // guids g0 and g2 give "g0,g2".
        assertEquals(rows.get(0).get("guid") + "," + rows.get(2).get("guid"), result.getStringExtra("infoid"));
        assertEquals(rows.get(0).get("name") + "," + rows.get(2).get("name"), result.getStringExtra("infoname"));
    }

    /** The texts of the latest toast (the app's toasts have their own view). */
    private static String toastText() {
        StringBuilder out = new StringBuilder();
        // Expects a toast to have been shown; its view is searched because its text is not read as
        // a plain message.
        collect(ShadowToast.getLatestToast().getView(), out);
        return out.toString();
    }

    /**
     * Depth-first walk that appends each TextView's text plus a newline and recurses into every
     * ViewGroup child, in child order.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void submitWithNothingChosenIsRefused() {
        Activity select = openOverColleagues();
        AppMain.tap(select.findViewById(R.id.upload_submit));
        assertTrue(toastText().contains("请选择数据"));
        // A refused submit leaves the screen open, so the user can still choose.
        assertFalse(select.isFinishing());
    }
}
