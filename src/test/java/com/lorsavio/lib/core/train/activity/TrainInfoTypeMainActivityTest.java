/*
 * Walks the training materials from the rep's menu entry. openTypes logs in, opens the type list
 * and waits for it to fill. The tests switch tabs with radio buttons and compare row titles. One
 * path opens a type and then an item. Another opens a question, which loads a page shipped in the
 * app's assets in a WebView. Robolectric runs no script there, so the test calls the page's
 * JavaScript bridge methods by reflection and checks what the view loads or starts in answer. The
 * last test checks the URL the exam menu entry builds.
 */
package com.lorsavio.lib.core.train.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.common.html.HtmlPageShowActivity;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: training materials by type, from the rep's menu entry to an opened item; the exam page. */
@RunWith(RobolectricTestRunner.class)
public class TrainInfoTypeMainActivityTest {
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

    /**
     * Shared start for the three material tests. It fails at once if the menu entry opens another
     * screen.
     */
    private Activity openTypes() throws Exception {
        Intent intent = AppMain.tapMenu(AppMain.logIn("13800000002", "abc123"), "培训资料");
        assertEquals(TrainInfoTypeMainActivity.class.getName(), intent.getComponent().getClassName());
        Activity types = AppMain.open(intent);
        ListView list = types.findViewById(R.id.panel_listview);
        // The list fills asynchronously, so the test waits until it has at least one row.
        Screens.await("the materials", () -> list.getAdapter().getCount() > 0);
        return types;
    }

    @Test
    public void aTrainingTypeListsItsItemsAndAnItemOpens() throws Exception {
        ListView list = openTypes().findViewById(R.id.panel_listview);
        // the text tab first: only the image-text materials
        assertEquals("[新品上市手册, 门店陈列标准]", Screens.rows(list).toString());
        // Row 0 of the text tab is the first type listed above.
        Screens.tapRow(list, 0);
        Intent itemsIntent = AppMain.awaitNextScreen();
        assertEquals(TrainInfoMainActivity.class.getName(), itemsIntent.getComponent().getClassName());
        Activity items = AppMain.open(itemsIntent);
        ListView lv = items.findViewById(R.id.lv);
        Screens.await("the items", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        List<String> rows = Screens.rows(lv);
        // The type holds two items, in this order.
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("新品价格政策") && rows.get(1).contains("春季新品介绍"));

        // The tap goes to the llay view inside the second displayed row, whose item is expected to
        // open.
        AppMain.tapShown(Screens.shownRow(lv, 1).findViewById(R.id.llay));
        Intent shown = AppMain.awaitNextScreen();
        assertEquals(NotificationShowActivity.class.getName(), shown.getComponent().getClassName());
        Activity item = AppMain.open(shown);
        assertEquals("春季新品介绍", ((android.widget.TextView) item.findViewById(R.id.info_dialog_title)).getText().toString());
    }

    @Test
    public void aQuestionOpensTheShippedQuestionPageWhichShowsIt() throws Exception {
        Activity types = openTypes();
        // The third radio button switches the list to the question materials.
        AppMain.tap(types.findViewById(R.id.radiobtn_content3));
        ListView list = types.findViewById(R.id.panel_listview);
        assertEquals("[产品知识问答]", Screens.rows(list).toString());
        Screens.tapRow(list, 0);
        ListView lv = AppMain.open(AppMain.awaitNextScreen()).findViewById(R.id.lv);
        Screens.await("the questions", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        AppMain.tapShown(Screens.shownRow(lv, 0).findViewById(R.id.llay));
        Intent shown = AppMain.awaitNextScreen();
        assertEquals(HtmlPageShowActivity.class.getName(), shown.getComponent().getClassName());
        Activity page = AppMain.open(shown);
        WebView web = page.findViewById(R.id.main_webview);
        String path = "html_res/train/train/bj_mobile_question.html";
        assertEquals("file:///android_asset/" + path, shadowOf(web).getLastLoadedUrl());
        String html;
        // The asset itself is read to confirm that the page asks the bridge for questions with
        // showQuestion as its callback, the call the test makes by hand below.
        try (java.io.InputStream in = page.getAssets().open(path)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("mobile.requestQuestionItems('showQuestion')"));

        // Robolectric's WebView runs no script: the page's call to the bridge, then the script it gets back
        Object mobile = shadowOf(web).getJavascriptInterface("mobile");
        // The bridge object registered under "mobile" is reached through the shadow. Each method
        // is looked up by name and made accessible before it is invoked.
        Method ask = mobile.getClass().getMethod("requestQuestionItems", String.class);
        ask.setAccessible(true);
        ask.invoke(mobile, "showQuestion");
        // The bridge answers by loading a javascript:showQuestion(...) URL into the view, so the
        // test waits for that URL.
        Screens.await("the question", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:showQuestion("));
        String script = shadowOf(web).getLastLoadedUrl();
        // The returned script must carry both the question and its answer.
        assertTrue(script, script.contains("新品的保质期是多久？") && script.contains("常温保存12个月。"));

        // the page names itself in the top bar
        Method title = mobile.getClass().getMethod("setTitle", String.class);
        title.setAccessible(true);
        title.invoke(mobile, "问答");
        // Runs the pending main-thread work so the title change reaches the top bar before it is
        // read.
        com.lorsavio.yum.Screens.idle();
        assertEquals("问答", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // a screen it opens by action is one of this app's
        Method go = mobile.getClass().getMethod("gotoAction", String.class, String.class, String.class);
        go.setAccessible(true);
        // gotoAction is given a class name and a title. The started intent must name this app's
        // package.
        go.invoke(mobile, "com.lorsavio.lib.core.activity.SystemAboutActivity", "关于", null);
        assertEquals(page.getPackageName(), shadowOf(page).getNextStartedActivity().getPackage());
        // a link to its own pages stays in the view, one to another site opens outside it
        String next = "file:///android_asset/html_res/train/train/bj_mobile_question.html#2";
        // A link to the page's own asset is loaded in the view, becoming the last loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        // A link to another site leaves the view's URL unchanged and instead starts an ACTION_VIEW
        // intent for that address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://example.com/", outside.getDataString());
        // the volume keys go on to the system
        assertFalse(page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void theVideoTabListsOnlyVideos() throws Exception {
        Activity types = openTypes();
        // The second radio button is the video tab.
        AppMain.tap(types.findViewById(R.id.radiobtn_content2));
        List<String> rows = Screens.rows((ListView) types.findViewById(R.id.panel_listview));
        assertEquals("[拜访技巧视频]", rows.toString());
    }

    @Test
    public void theExamEntryOpensTheExamPageForTheUser() throws Exception {
        // The exam entry opens a web view screen whose url extra is built from the server's base
        // URL, the tenant and the employee, and ends in the ExamList route.
        Intent intent = AppMain.tapMenu(AppMain.logIn("13800000002", "abc123"), "在线考试");
        assertEquals(com.lorsavio.html.view.NvWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(server.getBaseUrl() + "exam_service/app.html?tenantId=tenant-yum&emp_guid=emp-rep"));
        assertTrue(url, url.endsWith("#/ExamList"));
    }
}
