/*
 * Drives the login screen against a StubServer that is new for each test and checks where the app
 * goes next. The rep reaches YumMainActivity with the user guid saved, the menu and user tables
 * filled and the employee dashboard shown, while the manager gets YumMgrMainUIView instead. A
 * wrong or empty password starts no screen and shows the server's dialog or a toast. setUp starts
 * the server and points the app at it before any activity is built, and tearDown stops it and ends
 * the process. The find and texts helpers walk a view tree so assertions can match views by class
 * or by shown text.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.view.YumEmpMainUIView;
import com.lorsavio.yum.view.YumMgrMainUIView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: log in, load the data, reach the main screen with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class YumLoginActivityTest {
    /**
     * Replaced in every setUp, so each test reads and writes only its own server's data.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppMain.startServer();
        // Must run before any activity is built, so the login request goes to this test's server.
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    /**
     * Builds a fresh login screen, fills the mobile and password fields, taps the button and
     * returns the screen the app started, which the refusal tests expect to be null.
     */
    private Intent logIn(String mobile, String password) throws Exception {
        // setup() carries the activity through create, start and resume, so its views exist before
        // the fields are filled.
        Activity login = Robolectric.buildActivity(YumLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.staff_code)).setText(mobile);
        ((EditText) login.findViewById(R.id.paw)).setText(password);
        AppMain.tap(login.findViewById(R.id.login_but));
        return AppMain.awaitNextScreen();
    }

    @Test
    public void repLogsInLoadsDataAndReachesMain() throws Exception {
        Intent next = logIn("13800000002", "abc123");
        assertNotNull("login started nothing", next);
        assertEquals(YumMainActivity.class.getName(), next.getComponent().getClassName());
        // The login must have saved the rep's guid before it hands over to the main screen.
        assertEquals("emp-rep", DbEditor.INSTANCE.getString("userGuid", ""));
        // the data load filled the tables from the server
        assertTrue(DbOperations.queryMaps("select guid from t_meun_config", null).size() > 0);
        // The data load must bring at least five users from the server's seeded data.
        assertTrue(DbOperations.queryMaps("select guid from im_user", null).size() >= 5);

        Activity main = AppMain.open(next);
        // These four ids are the four tab buttons; each must be present on the main screen.
        for (int id : new int[]{R.id.radio_massge, R.id.radio_work, R.id.radio_contacts, R.id.radio_me}) {
            assertNotNull(main.findViewById(id));
        }
        assertNotNull(find(main.getWindow().getDecorView(), YumEmpMainUIView.class));
        // texts lays out the grid first, so every menu entry has a view to read.
        List<String> menu = texts(main.findViewById(R.id.gridView));
        assertTrue(menu.toString(), menu.contains("门店拜访") && menu.contains("考勤打卡"));

        // each tab shows its own page
        for (int tab : new int[]{R.id.radio_massge, R.id.radio_contacts, R.id.radio_me, R.id.radio_work}) {
            // Each tab tap attaches that tab's page, which the fragment count of four below
            // checks.
            AppMain.tap(main.findViewById(tab));
        }
        assertEquals(4, ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments().size());
        // a menu entry opens its feature
        assertNotNull(AppMain.tapMenu(main, "门店拜访"));
    }

    @Test
    public void managerGetsTheManagerDashboard() throws Exception {
        Activity main = AppMain.open(logIn("13800000004", "abc123"));
        assertNotNull(find(main.getWindow().getDecorView(), YumMgrMainUIView.class));
        // The manager must get only the manager dashboard, never the employee one beside it.
        assertNull(find(main.getWindow().getDecorView(), YumEmpMainUIView.class));
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() throws Exception {
        assertNull(logIn("13800000002", "wrong"));
        // A refused login must leave no user guid saved.
        assertEquals("", DbEditor.INSTANCE.getString("userGuid", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The message comes from the server's reply and is read from the latest dialog's views.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("手机号或密码错误"));
    }

    @Test
    public void emptyPasswordIsRefusedOnTheScreen() throws Exception {
        // An empty password is refused on the device with a toast, before any screen is started.
        assertNull(logIn("13800000002", ""));
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("密码不能为空"));
    }

    /**
     * Depth-first search in pre-order: returns the root itself if it matches, else the first match
     * among its children in order, or null if none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            // A RecyclerView has child views only after measure and layout; a zero spec is
            // UNSPECIFIED, and a 1080 by 20000 box lets it bind every row that fits in that
            // height, not just one screen's worth.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 20000);
        }
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Buttons and edit fields extend TextView, so their text is collected too, in pre-order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
