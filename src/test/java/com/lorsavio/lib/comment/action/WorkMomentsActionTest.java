/*
 * Checks the work-moments screen end to end against a stub server, logged in as a rep. Each test
 * opens the list from its menu entry, taps a list button to start the post or reply screen, fills
 * it and confirms, then hands that screen's result back to the list by hand. The stub server's
 * forum_posts and forum_replies tables show what was stored, and reopening the list shows what the
 * server returns. Refusals are checked through the latest toast, with the screen still open and
 * nothing stored.
 */
package com.lorsavio.lib.comment.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.comment.activity.CommentActivity;
import com.lorsavio.lib.comment.activity.CommentSubmitActivity;
import com.lorsavio.lib.comment.activity.SimpleCommentSubmitActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceCamera;
import com.lorsavio.yum.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J32: work moments (menu 工作圈): post with a photo, reply, reply to a reply, like. */
@RunWith(RobolectricTestRunner.class)
public class WorkMomentsActionTest {
    private StubServer server;
    /**
     * Logged in on the first openMoments call of a test and reused by later calls, so reopening
     * the list does not log in again.
     */
    private Activity main;
    /**
     * The intent of the screen last opened by openForResult; returnResult passes it back as the
     * request, so each returnResult call must follow its own openForResult.
     */
    private Intent startedForResult;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so the seeded post, its reply and its likes are the same in
        // every test.
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void postWithTextAndPhotoLeadsTheList() throws Exception {
        CommentActivity moments = openMoments();
        CommentSubmitActivity form = (CommentSubmitActivity) openForResult(moments, () ->
                AppMain.tap(moments.findViewById(R.id.right_layout)));
        typeInto(form.findViewById(R.id.panel_remarkview), "新品到店，陈列完成");
        // The photo is added through the device camera flow before confirming, so it is sent with
        // the post.
        File photo = takePhoto(form);
        AppMain.tap(form.findViewById(R.id.btn_confirm));
        // The list receives the form's result and shows the new post first without being reopened,
        // as the row 0 check below shows.
        returnResult(moments, form);

        // The content is unique to this test, so the first match is the new post.
        JSONObject stored = server.store().where("forum_posts", "content", "新品到店，陈列完成").get(0);
        String name = photo.getName().replace(".jpg", "");
        // Both images and uploaded hold the photo's file name without ".jpg", so a file named
        // "p1.jpg" is stored as "p1".
        assertEquals(name, stored.getString("images"));
        assertEquals(name, stored.getString("uploaded"));
        // emp_name is not typed; it comes from the logged-in account.
        assertEquals("张业代", stored.getString("emp_name"));
        assertTrue(rowTexts(moments, 0).contains("新品到店，陈列完成"));

        // opened again, the server's list leads with it, photo and all
        CommentActivity again = openMoments();
        // A fresh screen loads the list from the server, so row 0 now reflects the stored post.
        View first = row(again, 0);
        assertTrue(texts(first).contains("新品到店，陈列完成"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.image_gridview).getVisibility());
    }

    @Test
    public void replyAndReplyToReplyShowWithTheirNames() throws Exception {
        CommentActivity moments = openMoments();
        // the seeded post by 李督导, with 王经理's reply
        assertTrue(rowTexts(moments, 0).contains("王经理：收到，已安排"));

        // A reply to the post itself; its target is the post's author.
        reply(moments, () -> AppMain.tapShown(row(moments, 0).findViewById(R.id.comment)), "好的");
        // Tapping the post's existing reply (index 0) makes a reply to that reply, whose target is
        // the reply's author.
        reply(moments, () -> AppMain.tapShown(replyView(row(moments, 0), 0)), "我也跟进");

        // Filtered by the rep's guid, so the seeded reply is not counted; the checks expect the
        // two rows in the order they were made.
        List<JSONObject> stored = server.store().where("forum_replies", "emp_guid", "emp-rep");
        assertEquals(2, stored.size());
        assertEquals("李督导", stored.get(0).getString("target_name"));
        assertEquals("王经理", stored.get(1).getString("target_name"));
        // type 2 marks a reply to a reply; the first reply's type is not checked.
        assertEquals(2, stored.get(1).getIntValue("type"));
        // The reopened list shows a reply to the post as "name：text" and a reply to a reply as
        // "name回复target：text".
        List<String> shown = rowTexts(openMoments(), 0);
        assertTrue(shown.toString(), shown.contains("张业代：好的"));
        assertTrue(shown.toString(), shown.contains("张业代回复王经理：我也跟进"));
    }

    @Test
    public void likingTwiceTogglesBack() throws Exception {
        CommentActivity moments = openMoments();
        // The first tap adds the rep's guid to the post's attention field; the wait covers both
        // the server row and the screen's getAttentionComments.
        AppMain.tapShown(row(moments, 0).findViewById(R.id.attention));
        await(() -> server.store().get("forum_posts", "forum-post-1").getString("attention").contains("emp-rep")
                && moments.getAttentionComments().size() == 1);
        AppMain.tapShown(row(moments, 0).findViewById(R.id.attention));
        // The second tap removes it again, leaving only the seeded "emp-manager", and
        // getAttentionComments is empty once more.
        await(() -> "emp-manager".equals(server.store().get("forum_posts", "forum-post-1").getString("attention"))
                && moments.getAttentionComments().isEmpty());
    }

    @Test
    public void emptyPostIsRefused() throws Exception {
        CommentActivity moments = openMoments();
        CommentSubmitActivity form = (CommentSubmitActivity) openForResult(moments, () ->
                AppMain.tap(moments.findViewById(R.id.right_layout)));
        // Confirm with nothing typed.
        AppMain.tap(form.findViewById(R.id.btn_confirm));
        assertEquals("请输入发布内容", toast());
        assertFalse(form.isFinishing());
        // Still only the seeded post.
        assertEquals(1, server.store().rows("forum_posts").size());
    }

    @Test
    public void emptyReplyAndReplyingToYourselfAreRefused() throws Exception {
        CommentActivity moments = openMoments();
        SimpleCommentSubmitActivity panel = (SimpleCommentSubmitActivity) openForResult(moments, () ->
                AppMain.tapShown(row(moments, 0).findViewById(R.id.comment)));
        ((EditText) panel.findViewById(R.id.panel_content)).setText("   ");
        // Whitespace alone is refused like empty text.
        AppMain.tap(panel.findViewById(R.id.btn_confirm));
        assertEquals("请输入回复内容！", toast());
        assertTrue(server.store().where("forum_replies", "emp_guid", "emp-rep").isEmpty());

        // A real reply, which shows as the second reply (index 1), after the seeded one.
        reply(moments, () -> AppMain.tapShown(row(moments, 0).findViewById(R.id.comment)), "好的");
        View row = row(moments, 0);
        assertEquals(texts(row).toString(), "张业代：好的", ((TextView) replyView(row, 1)).getText().toString());
        // Tapping your own reply is refused with a toast; no reply screen is checked for.
        AppMain.tap(replyView(row, 1));
        assertEquals("不能回复自己！", toast());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the rep and opens 工作圈 from the menu; waits for its list. */
    private CommentActivity openMoments() throws Exception {
        if (main == null) main = AppMain.logIn("13800000002", "abc123");
        Intent intent = AppMain.tapMenu(main, "工作圈");
        assertNotNull(intent);
        CommentActivity moments = (CommentActivity) AppMain.open(intent);
        // Waits until the adapter is set and the comments have loaded, so rows exist before a test
        // reads them.
        await(() -> list(moments) != null && list(moments).getAdapter() != null && !moments.getComments().isEmpty());
        return moments;
    }

    private void reply(CommentActivity moments, Runnable start, String text) throws Exception {
        SimpleCommentSubmitActivity panel = (SimpleCommentSubmitActivity) openForResult(moments, start);
        ((EditText) panel.findViewById(R.id.panel_content)).setText(text);
        AppMain.tap(panel.findViewById(R.id.btn_confirm));
        returnResult(moments, panel);
    }

    /** Does what starts a screen for a result, and opens that screen. */
    private Activity openForResult(Activity from, Runnable start) throws Exception {
        // The action runs, then the looper idles so the start for result is recorded.
        start.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        startedForResult = next;
        // Robolectric does not open the started screen itself, so it is built from the intent's
        // class name and set up with that intent.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Waits for the screen to finish with its result and hands it back to the screen that started it. */
    private void returnResult(Activity to, Activity done) throws Exception {
        // Waits for the screen to finish, then passes its result code and intent back as the
        // result of startedForResult.
        await(done::isFinishing);
        shadowOf(to).receiveResult(startedForResult, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a photo: the add cell, 拍照, and the camera app takes it; returns the photo the form holds. */
    private File takePhoto(Activity form) throws Exception {
        com.lorsavio.lib.component.view.ImageOperateView photos = form.findViewById(R.id.panel_imageview);
        DeviceCamera.addPhoto(form, photos);
        // The first file the image view holds is the photo just added.
        return photos.getAllFileList1().get(0);
    }

    private static void typeInto(View remark, String text) {
        find(remark, EditText.class).setText(text);
    }

    private static ListView list(CommentActivity moments) {
        return moments.findViewById(R.id.lv);
    }

    private static View row(CommentActivity moments, int position) {
        ListView lv = list(moments);
        return com.lorsavio.lib.core.Screens.shownRow(lv, position);
    }

    private static List<String> rowTexts(CommentActivity moments, int position) {
        return texts(row(moments, position));
    }

    /**
     * Replies are the TextViews with id panel_content inside clv; index counts only those, in
     * layout order.
     */
    private static View replyView(View row, int index) {
        ViewGroup replies = row.findViewById(R.id.clv);
        List<TextView> found = new ArrayList<>();
        collect(replies, TextView.class, found);
        found.removeIf(t -> t.getId() != R.id.panel_content);
        return found.get(index);
    }

    private static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        // A toast with a view yields all its TextView texts joined without a separator; one
        // without a view yields its plain text.
        return view == null ? ShadowToast.getTextOfLatestToast() : String.join("", texts(view));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms real sleep and 200 ms of looper time, then a final check
        // that fails with "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Null when the tree holds no view of that type.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Depth-first, parent before children, so results follow layout order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (TextView t : views) out.add(t.getText().toString());
        return out;
    }
}
