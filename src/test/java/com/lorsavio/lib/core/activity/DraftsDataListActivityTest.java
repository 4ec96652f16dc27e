/*
 * Saves a draft of the store form through DraftsMgr, opens the drafts box, and checks the draft's
 * row and that tapping it reopens the form with the saved values and guid. The store form activity
 * from YumStoreAddActionTest is used only as the context for saving and for the box's intent. The
 * draft's configcode names the form creator class, and its jsondata carries the form code, guid
 * and field values that the reopened FormView is checked against.
 */
package com.lorsavio.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.net.drafts.DraftsMgr;
import com.lorsavio.lib.tool.bean.DraftsInfo;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;
import com.lorsavio.yum.action.YumStoreAddActionTest;
import com.lorsavio.yum.formcreator.YumStoreAddFormCreator;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J35: a draft of a client-coded form is listed in the drafts box and reopens with its values. */
@RunWith(RobolectricTestRunner.class)
public class DraftsDataListActivityTest {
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
    public void aSavedDraftReopensWithItsValues() throws Exception {
        FormActivity store = YumStoreAddActionTest.openStoreForm();
        // a draft as FormView.saveDraft keeps it: {code, guid, data}, the creator as config code
        JSONObject data = new JSONObject();
        data.put("name", "徐汇新店");
        data.put("code", "XH-0099");
        JSONObject json = new JSONObject();
        json.put("code", "sfa_store_info_001");
        json.put("guid", "draft-store-1");
        json.put("data", data);
        DraftsInfo info = new DraftsInfo();
        info.setId("draft-1");
        info.setShowname("门店采集");
        info.setComments("徐汇新店");
        info.setDatatime(System.currentTimeMillis());
        // modelcode matches the code inside the JSON, so the bean and its data name the same form.
        info.setModelcode("sfa_store_info_001");
        info.setConfigcode(YumStoreAddFormCreator.class.getName());
        // The JSON text, not the bean fields, holds the field values and the guid that the
        // reopened form must show.
        info.setJsondata(json.toJSONString());
        DraftsMgr.saveDraft(store, info, Collections.emptyList(), new NetResultListener() {
            public void onSucc(String result) {}
            // Only a failure stops the test; the offline, break and timeout callbacks do nothing,
            // so a draft stored offline still lets this step pass.
            public void onFail(String code, String desc) { throw new AssertionError("draft not saved"); }
            public void onOffline(boolean saved) {}
            public void onBreak(String code, String desc) {}
            public void onTimeout() {}
        });

        // the drafts box, as CgxAction opens it
        Intent box = new Intent(store, DraftsDataListActivity.class).putExtra("EXTRA_TITLE", "草稿箱");
        // setup() takes the box through create, start and resume, so it has already loaded the
        // saved drafts when the list is read.
        DraftsDataListActivity list = Robolectric.buildActivity(DraftsDataListActivity.class, box).setup().get();
        ListView lv = list.findViewById(R.id.lv);
        // shownRow lays the list out and returns the first row as displayed, so the two texts
        // below are what a user would read.
        View item = com.lorsavio.lib.core.Screens.shownRow(lv, 0);
        assertEquals("门店采集", ((TextView) item.findViewById(R.id.offline_name)).getText().toString());
        assertEquals("徐汇新店", ((TextView) item.findViewById(R.id.offline_context)).getText().toString());

        // The tap goes to the row's inner layout, the view whose click opens the draft.
        AppMain.tapShown(item.findViewById(R.id.off_line_layout));
        Intent next = AppMain.awaitNextScreen();
        assertNotNull("the draft opened no screen", next);
        FormActivity form = (FormActivity) AppMain.open(next);
        FormView view = form.findViewById(com.lorsavio.lib.component.R.id.form_view);
        assertEquals("徐汇新店", view.getRow("name").getValue());
        assertEquals("XH-0099", view.getRow("code").getValue());
        // The guid comes from the draft JSON, so the reopened form edits that record rather than
        // starting a new one.
        assertEquals("draft-store-1", view.getGuid());
    }
}
