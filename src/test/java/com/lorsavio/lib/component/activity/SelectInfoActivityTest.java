/*
 * Covers three select screens started from form rows. They are the store form's customer select
 * with a server-side search, a department tree select built from a JSON form definition, and a
 * multi-select over a row's preset dataList. Each test taps the row through tapRow, opens the
 * started screen, makes a choice, forwards the screen's result to the form with receiveResult, and
 * then reads the row's stored value and its shown text. A tree row whose definition has no
 * tableName must start no screen and show a toast instead. Every test gets a fresh stub server and
 * app process.
 */
package com.lorsavio.lib.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.action.YumStoreAddActionTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J38: the single select (SelectRow) and the tree select (TreeSelectRow) hand the pick back to the form row. */
@RunWith(RobolectricTestRunner.class)
public class SelectInfoActivityTest {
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

    /** Taps a form row as a user does and returns the screen it starts. */
    public static Intent tapRow(FormView view, String key) throws InterruptedException {
        // Climbs from the row's view to the nearest ancestor with a click listener, because the
        // row's own view may not handle the tap.
        android.view.View v = view.getRow(key).getView();
        while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
        AppMain.tap(v);
        // Returns the next started screen's intent; the tree-without-table test expects null here,
        // meaning no screen started.
        return AppMain.awaitNextScreen();
    }

    @Test
    public void aCustomerPickedOnTheStoreFormGoesBackToItsRow() throws Exception {
        FormActivity form = YumStoreAddActionTest.openStoreForm();
        FormView view = form.findViewById(R.id.form_view);
        Intent toSelect = tapRow(view, "agency_guid");
        Activity select = AppMain.open(toSelect);
        ListView list = select.findViewById(R.id.info_listview);
        // The customer list starts with two entries before any search.
        Screens.await("the customers", () -> list.getCount() == 2);

        // the search goes to the server (name like the text)
        SearchLayoutView search = select.findViewById(R.id.panel_search);
        // Puts the search text in and taps panel_alert to send it; the list then shrinks from two
        // entries to one.
        search.setContent("张江");
        AppMain.tap(select.findViewById(R.id.panel_alert));
        Screens.await("the search", () -> list.getCount() == 1);
        assertEquals(Arrays.asList("张江餐饮供应公司"), Screens.rows(list));
        Screens.tapRow(list, 0);

        assertTrue(select.isFinishing());
        // Forwards the select screen's own result code and intent, so the form's handler sees
        // exactly what the screen returned.
        shadowOf(form).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        FormRow row = view.getRow("agency_guid");
        // The row stores the customer's id, while its view shows the customer's name.
        assertEquals("cus-02", row.getValue());
        assertEquals("张江餐饮供应公司", ((FormSelectView) row.getView()).getContent());
    }

    /** A form read from its JSON definition (FormActivity's "content") with this one row. */
    private static FormActivity openJsonForm(String row) throws Exception {
        Activity main = AppMain.logIn("13800000002", "abc123");  // the data load fills t_auth_dept
        Intent intent = new Intent(main, FormActivity.class).putExtra("EXTRA_TITLE", "表单")
                .putExtra("content", "[{\"id\":1,\"items\":[" + row + "]}]");
        return (FormActivity) AppMain.open(intent);
    }

    /** A tree row over the departments (no table when null). */
    private static FormActivity openDeptForm(String table) throws Exception {
        // Builds a TreeSelectView row keyed dept_guid that reads ids from guid and names from
        // name. For example, "t_auth_dept" appends ,"tableName":"t_auth_dept", while null leaves
        // the key out entirely.
        return openJsonForm("{\"viewtype\":\"TreeSelectView\",\"key\":\"dept_guid\",\"label\":\"部门\",\"title\":\"选择部门\","
                + "\"idKey\":\"guid\",\"nameKey\":\"name\"" + (table == null ? "" : ",\"tableName\":\"" + table + "\"") + "}");
    }

    @Test
    public void aDepartmentPickedInTheTreeGoesBackToItsRow() throws Exception {
        FormActivity form = openDeptForm("t_auth_dept");
        FormView view = form.findViewById(R.id.form_view);
        Intent toTree = tapRow(view, "dept_guid");
        Activity tree = AppMain.open(toTree);
        ListView list = tree.findViewById(R.id.tree_new_list);
        Screens.await("the top level", () -> Screens.rows(list).equals(Arrays.asList("示例餐饮食品有限公司")));
        String[] path = {"示例餐饮食品有限公司", "总部核算中心", "华东大区"};
        // Two descents: i = 0 enters the top level and waits for its child, and i = 1 enters that
        // child and waits for the region.
        for (int i = 0; i < 2; i++) {
            String level = path[i], below = path[i + 1];
            int at = Screens.rows(list).indexOf(level);
            // The row's "into" control descends a level, whereas tapping the row's text picks it,
            // as at the end of the walk.
            AppMain.tapShown(Screens.shownRow(list, at).findViewById(R.id.into));
            // the list is emptied before the level below arrives
            Screens.await("the level below " + level, () -> !Screens.rows(list).contains(level) && Screens.rows(list).contains(below));
        }
        int east = Screens.rows(list).indexOf("华东大区");
        // Tapping the text selects this department and closes the tree with RESULT_OK.
        AppMain.tapShown(Screens.shownRow(list, east).findViewById(R.id.new_tree_text));

        assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());
        shadowOf(form).receiveResult(toTree, Activity.RESULT_OK, shadowOf(tree).getResultIntent());
        FormRow row = view.getRow("dept_guid");
        // The stored value is the department's guid, and the shown content is its name.
        assertEquals("region-east", row.getValue());
        assertEquals("华东大区", ((FormSelectView) row.getView()).getContent());
    }

    @Test
    public void aTreeRowWithoutATableOpensNothing() throws Exception {
        FormView view = openDeptForm(null).findViewById(R.id.form_view);
        assertEquals(null, tapRow(view, "dept_guid"));
        assertTrue(com.lorsavio.yum.Screens.lastToast().contains("表名不能为空！"));
    }

    @Test
    public void itemsPickedFromARowsPresetListGoBackToItsRow() throws Exception {
        // A MultiSelect row carrying its own dataList of three id/name pairs, so no table is read.
        FormView view = openJsonForm("{\"viewtype\":\"MultiSelect\",\"key\":\"fixtures\",\"label\":\"陈列物料\",\"dataList\":["
                + "{\"id\":\"f1\",\"name\":\"门头\"},{\"id\":\"f2\",\"name\":\"货架\"},{\"id\":\"f3\",\"name\":\"冰柜\"}]}")
                .findViewById(R.id.form_view);
        // The form activity is the form view's context, so its result can be forwarded to it
        // below.
        FormActivity form = (FormActivity) view.getContext();
        Intent toSelect = tapRow(view, "fixtures");
        Activity select = AppMain.open(toSelect);
        ListView list = select.findViewById(R.id.upload_goodschange_listview);
        assertEquals(Arrays.asList("门头", "货架", "冰柜"), Screens.rows(list));
        Screens.tapRow(list, 0);
        Screens.tapRow(list, 2);
        AppMain.tap(select.findViewById(R.id.upload_submit));

        // This preset-list select returns code 130, and the forwarded result must carry that same
        // code.
        assertEquals(130, shadowOf(select).getResultCode());
        shadowOf(form).receiveResult(toSelect, 130, shadowOf(select).getResultIntent());
        // Cells 0 and 2 give ids f1 and f3, stored comma-joined, while the row shows the matching
        // names joined the same way.
        assertEquals("f1,f3", view.getRow("fixtures").getValue());
        assertTrue(Screens.texts(view).contains("门头,冰柜"));
    }
}
