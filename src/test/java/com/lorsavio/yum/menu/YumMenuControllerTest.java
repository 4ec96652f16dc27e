/*
 * Walks the work tab's menu grid for the rep and the manager accounts, under Robolectric against a
 * stub server started before each test. Each entry is tapped and its screen opened, and any
 * sub-menu's rows are tapped and opened as well. Every problem is collected rather than thrown, so
 * one assert reports all of them. Another test copies a seeded menu row with an action the app
 * does not know and expects a toast instead of a screen.
 */
package com.lorsavio.yum.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.Screens;
import com.lorsavio.yum.activity.AbstractSubMenuActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J7: every menu entry seeded for a role opens a screen of its own from the work tab. */
@RunWith(RobolectricTestRunner.class)
public class YumMenuControllerTest {
    /**
     * Created for each test; anUnknownCodeSaysTheAppIsTooOld inserts its extra menu row into this
     * server's store.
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

    @Test
    public void everyEntryOfARepOpensAScreenOfItsOwn() throws Exception {
        walkMenu("13800000002");
    }

    @Test
    public void everyEntryOfAManagerOpensAScreenOfItsOwn() throws Exception {
        walkMenu("13800000004");
    }

    @Test
    public void anUnknownCodeSaysTheAppIsTooOld() throws Exception {
        // Copies a seeded rep entry so the new row keeps its other fields; only guid, name and
        // action change.
        JSONObject row = new JSONObject(server.store().get("menus", "m-rep-yum-bfjh"));
        row.put("guid", "m-rep-unknown");
        row.put("name", "新功能");
        row.put("action", "yum/no_such_feature");
        server.store().insert("menus", row);
        Activity main = AppMain.logIn("13800000002", "abc123");
        // An unknown action gives no intent and only a toast.
        assertNull(AppMain.tapMenu(main, "新功能"));
        assertEquals("程序版本过低，不支持此功能！", Screens.lastToast());
    }

    private void walkMenu(String mobile) throws Exception {
        Activity main = AppMain.logIn(mobile, "abc123");
        // Keeps name to intent URI in tap order, so duplicate screens can be detected.
        Map<String, String> screens = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();
        for (String name : entries(main)) {
            Intent screen = AppMain.tapMenu(main, name);
            if (screen == null) {
                failures.add(name + ": no screen");
                continue;
            }
            // toUri(0) puts the whole intent into one string, so two entries count as the same
            // screen only if their intents match fully.
            String uri = screen.toUri(0);
            // Checked before put, so an entry is never compared against itself.
            if (screens.containsValue(uri)) failures.add(name + ": the same screen as another entry");
            screens.put(name, uri);
            try {
                Activity opened = AppMain.open(screen);
                if (opened instanceof AbstractSubMenuActivity) walkSubMenu(name, opened, failures);
            } catch (Throwable e) {
                failures.add(name + ": " + e);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
        // More than 10 distinct entry names must have been tapped.
        assertTrue(screens.size() > 10);
    }

    /** A sub-menu's entries each open a screen too, or say with a toast that they are not open yet. */
    private static void walkSubMenu(String menu, Activity subMenu, List<String> failures) throws Exception {
        ListView list = subMenu.findViewById(R.id.panel_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Resetting first makes lastToast reflect only this row's tap.
            ShadowToast.reset();
            com.lorsavio.lib.core.Screens.tapRow(list, i);
            Intent screen = AppMain.awaitNextScreen();
            if (screen == null) {
                // A row without a screen counts as a failure only if it showed no toast either.
                if (Screens.lastToast().isEmpty()) failures.add(menu + " > " + i + ": no screen");
            } else {
                try {
                    AppMain.open(screen);
                } catch (Throwable e) {
                    failures.add(menu + " > " + i + ": " + e);
                }
            }
        }
    }

    private static List<String> entries(Activity main) {
        RecyclerView grid = main.findViewById(R.id.gridView);
        // Laid out by hand at 1080 wide and 20000 tall so every entry is bound to a child view.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.tv_item);
            // Children without a tv_item label are not entries and are skipped.
            if (label != null) names.add(label.getText().toString());
        }
        return names;
    }
}
