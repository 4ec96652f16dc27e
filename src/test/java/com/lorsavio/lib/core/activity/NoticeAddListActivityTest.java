/*
 * Runs the notice journeys with two roles against a stub server: a supervisor who writes, pushes,
 * edits and deletes notices under 通知发布, and reps who read them under 通知公告. Each step logs in again
 * through logIn, which first drains the screens the previous session started. The push screen asks
 * for region, post and people through tree pickers that answer runs by hand, handing back only
 * their result code. The tree lists are RecyclerViews, so layout forces a measure and layout pass
 * before their rows are read or tapped, and results are checked in the server's sfa_notice and
 * sfa_notice_reader tables.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumNoticeSendActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J21: the supervisor writes a notice (通知发布 → 新建), pushes it to one region's reps (推送 → region, post,
 * people); a rep there finds it unread under 通知公告 and reading it marks it read; a rep of another
 * region gets nothing; 查看 shows the pushed notice. The push runs on the Yum project's paths (project_passing, on in the product).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeAddListActivityTest {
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

    private static Activity logIn(String mobile) throws Exception {
        // Each getNextStartedActivity call removes one pending intent, so the loop ends with
        // nothing pending and the next started screen found after this log-in is one it started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue; // screens the last user's session started
        }
        return AppMain.logIn(mobile, "abc123");
    }

    private static void layout(Activity activity) {
        // Measures and lays out the whole window at a fixed 1080 by 1920, so the RecyclerView has
        // child views; texts and getChildCount see only rows that exist as children.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Depth-first search for the first EditText at or under v, null when there is none, so a field
     * is found whether its id sits on the EditText or on a view around it.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Taps the rows of a picker's tree list that show these names, then its 确认. */
    private static void pick(Activity picker, String... names) throws Exception {
        for (String name : names) {
            tapRow(picker, name);
        }
        confirm(picker);
    }

    /** Taps the row of the screen's tree list that shows this name. */
    private static void tapRow(Activity screen, String name) throws Exception {
        // The layout pass runs inside the polled condition, so rows that arrive with a later
        // server answer are laid out before each check.
        Screens.await(name + " in the list", () -> {
            layout(screen);
            View list = screen.findViewById(R.id.recyclerView);
            return list != null && Screens.texts(list).contains(name);
        });
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // Every child row whose texts include the name is tapped, not only the first, and only
        // rows currently laid out are seen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screens.texts(rows.getChildAt(i)).contains(name)) {
                AppMain.tap(rows.getChildAt(i));
            }
        }
    }

    /** The 确认 of the tree picker's own top bar. */
    private static void confirm(Activity picker) {
        // Looked up inside the picker's top bar, so that bar's right view is the one tapped.
        AppMain.tap(picker.findViewById(R.id.topBar).findViewById(R.id.right_layout));
    }

    /** The picker the push screen started, run to its result, which goes back to the push screen. */
    private static void answer(Activity send, String... names) throws Exception {
        // The push screen starts each picker for a result, and the shadow hands back the intent of
        // the next such start.
        Intent intent = shadowOf(send).getNextStartedActivityForResult().intent;
        Activity picker = AppMain.open(intent);
        pick(picker, names);
        // The picker must close itself on 确认; its result code, with null data, is then passed to
        // the push screen as its activity result.
        assertTrue(picker.isFinishing());
        shadowOf(send).receiveResult(intent, shadowOf(picker).getResultCode(), null);
    }

    private String writeNotice(String title, String text) throws Exception {
        Activity list = AppMain.open(AppMain.tapMenu(logIn("13800000003"), "通知发布"));
        AppMain.tap(list.findViewById(R.id.right_layout));
        Activity add = AppMain.open(AppMain.awaitNextScreen());
        edit(add.findViewById(R.id.titleView)).setText(title);
        edit(add.findViewById(R.id.contentView)).setText(text);
        AppMain.tap(add.findViewById(R.id.submitBtn));
        Screens.await("the notice is saved", add::isFinishing);
        // With one notice stored, the first sfa_notice row is the one just written.
        return server.store().rows("sfa_notice").get(0).getString("guid");
    }

    /** The rep's 通知公告 → 通知公告: the notice history. */
    private static ListView noticesOf(String mobile) throws Exception {
        // The first entry of the rep's 通知公告 menu leads to the notice history screen.
        Activity menu = AppMain.open(AppMain.tapMenu(logIn(mobile), "通知公告"));
        ListView entries = menu.findViewById(R.id.panel_listview);
        Screens.tapRow(entries, 0);
        Activity history = AppMain.open(AppMain.awaitNextScreen());
        assertEquals(NoticeHistoryActivity.class, history.getClass());
        ListView rows = history.findViewById(R.id.listview_notice_history);
        // Waits only for an adapter, not for rows, because a rep outside the region gets an empty
        // list.
        Screens.await("the notices load", () -> rows.getAdapter() != null);
        return rows;
    }

    @Test
    public void aNoticePushedToOneRegionReachesItsRepOnlyAndReadingMarksIt() throws Exception {
        String guid = writeNotice("十二月新品上市", "新品于下周一上市");
        Activity list = AppMain.open(AppMain.tapMenu(logIn("13800000003"), "通知发布"));
        ListView rows = list.findViewById(R.id.panel_listview);
        // The exact count waits for the server's list, which holds only the one notice written.
        Screens.await("the supervisor's notices", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = Screens.shownRow(rows, 0);
        assertTrue(Screens.texts(row).toString(), Screens.texts(row).containsAll(Arrays.asList("十二月新品上市", "未推送")));
        AppMain.tapShown(row.findViewById(R.id.item_btn3));
        Intent push = AppMain.awaitNextScreen();
        // The push intent is checked to resolve to YumNoticeSendActivity, then a copy with that
        // class set is opened.
        assertEquals(YumNoticeSendActivity.class.getName(), com.lorsavio.yum.Screens.resolve(push));
        Activity send = AppMain.open(new Intent(push).setClass(list, YumNoticeSendActivity.class));

        // Two pickers in turn: the region first, then the post.
        answer(send, "华东大区");
        answer(send, "业务代表");
        Screens.await("the people of the region", () -> {
            layout(send);
            View people = send.findViewById(R.id.recyclerView);
            return people != null && Screens.texts(people).contains("华东大区");
        });
        confirm(send);
        Screens.await("the push", send::isFinishing);

        // The push marks the notice as pushed in the server store.
        assertEquals("已推送", server.store().get("sfa_notice", guid).getString("push_status"));
        // 查看 of the pushed notice: the page the web view loads is the notice
        Activity pushed = AppMain.open(AppMain.tapMenu(logIn("13800000003"), "通知发布"));
        ListView sent = pushed.findViewById(R.id.panel_listview);
        Screens.await("the pushed notice", () -> sent.getAdapter() != null && sent.getAdapter().getCount() == 1);
        // Once the notice is pushed, the same item_btn3 leads to the notice page instead of the
        // push screen, and its url is read.
        AppMain.tapShown(Screens.shownRow(sent, 0).findViewById(R.id.item_btn3));
        String page = AppMain.awaitNextScreen().getStringExtra("url");
        // The page URL is fetched directly, and its body must hold the notice text.
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            assertTrue(page, new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("新品于下周一上市"));
        }
        List<JSONObject> readers = server.store().rows("sfa_notice_reader");
        // Exactly one reader row, for the rep of the chosen region and post.
        assertEquals(Collections.singletonList("emp-rep"), readers.stream().map(r -> r.getString("emp_guid")).collect(java.util.stream.Collectors.toList()));

        // A rep of another region gets an empty list.
        assertEquals(0, noticesOf("13800000006").getAdapter().getCount());
        ListView notices = noticesOf("13800000002");
        Activity history = (Activity) notices.getContext();
        TextView unread = history.findViewById(R.id.radiobtn_content2);
        // the notices and the unread ones are two requests; either may answer first
        Screens.await("the rep's notice, unread", () -> notices.getAdapter().getCount() == 1 && unread.getText().toString().contains("1"));
        View notice = Screens.shownRow(notices, 0);
        assertTrue(Screens.texts(notice).toString(), Screens.texts(notice).contains("十二月新品上市"));
        Screens.tapRow(notices, 0);
        Intent read = AppMain.awaitNextScreen();
        assertEquals("android.intent.action.HtmlInfoActivity", read.getAction());
        // Opening the notice marks it read on the server, and read_status becomes 1 only after
        // that request, so it is polled.
        Screens.await("the notice is marked read", () -> server.store().rows("sfa_notice_reader").get(0).getIntValue("read_status") == 1);
    }

    @Test
    public void aRegionWithOneOfItsPeopleUntickedIsTickedWholeByOneTap() throws Exception {
        String guid = writeNotice("盘点通知", "月底盘点");
        ListView rows = ownNotices(1);
        AppMain.tapShown(Screens.shownRow(rows, 0).findViewById(R.id.item_btn3));
        Activity send = AppMain.open(new Intent(AppMain.awaitNextScreen()).setClass((Activity) rows.getContext(), YumNoticeSendActivity.class));
        answer(send, "华东大区");
        // Both posts are picked in one picker, so the region's people include a rep and a
        // supervisor.
        answer(send, "业务代表", "督导");
        // Opens the region in the people tree, then taps one of its people to untick them.
        tapRow(send, "华东大区");
        tapRow(send, "李督导");
        send.onBackPressed(); // up to the regions
        RecyclerView people = send.findViewById(R.id.recyclerView);
        Screens.await("the region again", () -> {
            layout(send);
            return Screens.texts(people).contains("华东大区");
        });
        // Tapping the region row's checkLayout ticks the whole region again, including the person
        // unticked before.
        for (int i = 0; i < people.getChildCount(); i++) {
            if (Screens.texts(people.getChildAt(i)).contains("华东大区")) {
                AppMain.tap(people.getChildAt(i).findViewById(R.id.checkLayout));
            }
        }
        confirm(send);
        Screens.await("the push", send::isFinishing);
        assertEquals("已推送", server.store().get("sfa_notice", guid).getString("push_status"));
        List<String> readers = server.store().rows("sfa_notice_reader").stream().map(r -> r.getString("emp_guid")).sorted().collect(java.util.stream.Collectors.toList());
        // The emp_guids are sorted before comparing, so the server's row order does not matter;
        // both people of the region get a reader row.
        assertEquals(Arrays.asList("emp-rep", "emp-supervisor"), readers);
    }

    @Test
    public void pushingWithoutARegionClosesThePushScreen() throws Exception {
        writeNotice("盘点通知", "月底盘点");
        Activity list = AppMain.open(AppMain.tapMenu(logIn("13800000003"), "通知发布"));
        ListView rows = list.findViewById(R.id.panel_listview);
        Screens.await("the supervisor's notices", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        AppMain.tapShown(Screens.shownRow(rows, 0).findViewById(R.id.item_btn3));
        Activity send = AppMain.open(new Intent(AppMain.awaitNextScreen()).setClass(list, YumNoticeSendActivity.class));
        Intent region = shadowOf(send).getNextStartedActivityForResult().intent;
        Activity picker = AppMain.open(region);
        RecyclerView regions = picker.findViewById(R.id.recyclerView);
        Screens.await("the regions", () -> {
            layout(picker);
            return Screens.texts(regions).contains("华北大区");
        });
        // Confirming with no region ticked is refused with a toast.
        confirm(picker);
        assertEquals("请选择区域", com.lorsavio.yum.Screens.lastToast());
        // After back, the picker's result code goes to the push screen, which then finishes.
        picker.onBackPressed();
        shadowOf(send).receiveResult(region, shadowOf(picker).getResultCode(), null);
        assertTrue(send.isFinishing());
        // No push happened, so no reader row was written.
        assertTrue(server.store().rows("sfa_notice_reader").isEmpty());
    }

    /** The supervisor's 通知发布 list, loaded with this many notices. */
    private ListView ownNotices(int count) throws Exception {
        Activity list = AppMain.open(AppMain.tapMenu(logIn("13800000003"), "通知发布"));
        ListView rows = list.findViewById(R.id.panel_listview);
        Screens.await("the supervisor's notices", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return rows;
    }

    @Test
    public void editingANoticeWithoutNewFilesKeepsItsAttachments() throws Exception {
        String guid = writeNotice("盘点通知", "月底盘点");
        JSONObject files = new JSONObject();
        files.put("parent_folder", "folder-1");
        files.put("attachments", "盘点表.xlsx");
        // The attachment fields are set directly on the stored notice before the edit screen loads
        // it.
        server.store().update("sfa_notice", guid, files);
        ListView rows = ownNotices(1);
        // item_btn opens the notice's edit screen.
        AppMain.tapShown(Screens.shownRow(rows, 0).findViewById(R.id.item_btn));
        Activity edit = AppMain.open(AppMain.awaitNextScreen());
        edit(edit.findViewById(R.id.titleView)).setText("盘点通知（改）");
        AppMain.tap(edit.findViewById(R.id.submitBtn));
        Screens.await("the notice is saved", edit::isFinishing);
        JSONObject stored = server.store().get("sfa_notice", guid);
        assertEquals("盘点通知（改）", stored.getString("title"));
        // Only the title changed and no file was added, so both attachment fields must keep their
        // stored values.
        assertEquals("盘点表.xlsx", stored.getString("attachments"));
        assertEquals("folder-1", stored.getString("parent_folder"));
    }

    @Test
    public void aNoticeDeletedWhileSearchingStaysGoneWhenTheSearchIsCleared() throws Exception {
        writeNotice("盘点通知", "月底盘点");
        writeNotice("十二月新品上市", "新品于下周一上市");
        ListView rows = ownNotices(2);
        com.lorsavio.lib.component.view.SearchLayoutView search = ((Activity) rows.getContext()).findViewById(R.id.panel_search);
        // The search narrows the list to the notice whose title contains 盘点.
        search.setContent("盘点");
        Screens.await("the search", () -> rows.getAdapter().getCount() == 1);
        AppMain.tapShown(Screens.shownRow(rows, 0).findViewById(R.id.item_btn2));
        // item_btn2 asks for confirmation in a dialog, and 确定 confirms the delete.
        com.lorsavio.yum.Screens.tapText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Screens.await("the delete", () -> rows.getAdapter().getCount() == 0);
        search.setContent("");
        // The wait ends at the first rows after the search is cleared; the exact count then shows
        // that the deleted notice did not return.
        Screens.await("every notice", () -> rows.getAdapter().getCount() > 0);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(Screens.texts(Screens.shownRow(rows, 0)).contains("十二月新品上市"));
    }
}
