/*
 * Drives the work report entry from log-in to a stored row, against a stub server that each test
 * starts and stops. The test checks the menu's intent, loads the unpacked H5 page in the web view,
 * and reads the page file to confirm that its 提交 script posts to the persist insert path. It then
 * makes that script's bridge call by hand, waits for the JavaScript callback, and last reads the
 * row the stub server stored.
 */
package com.lorsavio.lib.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.html.view.NvWebViewActivityTest;
import com.lorsavio.lib.common.html.NvWebViewFileChooserActivity;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: the work report entry opens its H5 page from the downloaded package; the page's 提交 stores the report. */
@RunWith(RobolectricTestRunner.class)
public class WorkSubmitActionTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new stub server, and pointAt aims the app at it, so every test starts
        // from the server's own seeded data.
        server = AppMain.startServer();
        AppMain.pointAt(server);
    }

    @After
    public void tearDown() {
        // Stops the server before the app process ends; both run after each test, even a failing
        // one.
        server.stop();
        AppMain.endProcess();
    }

    @Test
    public void theWorkReportEntryOpensItsPage() throws Exception {
        Intent intent = AppMain.tapMenu(AppMain.logIn("13800000002", "abc123"), "工作上报");
        assertEquals(NvWebViewFileChooserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("工作上报", intent.getStringExtra("EXTRA_TITLE"));
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith("file://") && url.endsWith("html_res_zip/B836F706024B4F3CA547B45227A4AA98/index.html"));
        // the package was unpacked at log-in (the menu's guid names it): the page loads at once
        WebView page = AppMain.open(intent).findViewById(com.lorsavio.yum.R.id.nativewebview);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>工作上报</title>"));

        // 提交: the page's script stores the report through the bridge (cloud.post → persist insert into work_reports)
        assertTrue(html, html.contains("iTek.cloud.post({cloudUrl: 'data-service/persist/v1/insert', data: JSON.stringify({tableName: 'work_reports', values: values})}"));
        // The shadow web view only records the loaded URL, so the page-finished callback is fired
        // here by hand before the bridge call.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        JSONObject values = new JSONObject().fluentPut("report_date", "2026-12-17").fluentPut("content", "拜访三家门店").fluentPut("plan", "复盘库存");
        JSONObject arg = new JSONObject().fluentPut("cloudUrl", "data-service/persist/v1/insert")
                .fluentPut("data", new JSONObject().fluentPut("tableName", "work_reports").fluentPut("values", values).toJSONString());
        JSONObject call = new JSONObject().fluentPut("callbackId", "cb1").fluentPut("params", new JSONObject().fluentPut("arg_0", arg));
        // TRUE means the bridge accepted the cloud.post call; the server's answer comes later
        // through callback cb1.
        assertEquals(Boolean.TRUE, NvWebViewActivityTest.invoke((NativeWebView) page, "cloud", "post", call.toJSONString()));
        String js = NvWebViewActivityTest.awaitCallback((NativeWebView) page, "cb1");
        assertTrue(js, js.startsWith("iTek.__html5_cb(\"cb1\",\"success\""));
        JSONObject report = server.store().rows("work_reports").get(0);
        assertEquals("拜访三家门店", report.getString("content"));
        // create_emp_guid is not among the posted values, so this checks that the insert records
        // the logged-in rep as the creator.
        assertEquals("emp-rep", report.getString("create_emp_guid"));
    }
}
