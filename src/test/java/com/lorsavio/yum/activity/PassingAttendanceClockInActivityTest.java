/*
 * Checks the 考勤打卡 server form end to end. Two earlier clock-ins are seeded straight into the stub
 * store. The rep then ticks the check type, adds a photo, waits for the place, types a remark and
 * submits, and the test checks the third stored row and then the 记录 list. Although the store holds
 * a supervisor's row and an old row of the rep's under the same form guid, the list must show only
 * the new one.
 */
package com.lorsavio.yum.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.form.view.ScrollFormView;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.core.Screens;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.DeviceCamera;
import com.lorsavio.yum.DeviceGeocoder;
import com.lorsavio.yum.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J8: the rep's 考勤打卡 (the server form 996BCB23…): a clock-in with its place and photo, then 记录 lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class PassingAttendanceClockInActivityTest {
    /**
     * Written as form_guid into each seeded row, matching the rows the form itself stores.
     */
    private static final String FORM = "996BCB23A18BCA74E050840A063968FF";
    private static final String PLACE = "上海市浦东新区世纪大道100号";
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
    public void aClockInShowsInTheRecordsWithNobodyElsesNorOlderOnes() throws Exception {
        // One row for another employee and one of the rep's own with a fixed past create_time;
        // neither may appear in the records list.
        record("emp-supervisor", "2020-01-01 09:00:00", "督导的打卡");
        record("emp-rep", "2020-01-01 09:00:00", "很久以前的打卡");
        PassingAttendanceClockInNewActivityTest.placeDevice(31.2356, 121.5056);
        // The geocoder answers with this place, so the F1 row should come to show PLACE.
        DeviceGeocoder.addPlace("世纪大道", PLACE, 31.2356, 121.5056);
        Activity main = AppMain.logIn("13800000002", "abc123");
        Activity form = AppMain.open(AppMain.tapMenu(main, "考勤打卡"));
        assertTrue(form instanceof PassingAttendanceClockInActivity);
        FormModuleView rows = ((ScrollFormView) form.findViewById(R.id.formView)).getFormView();
        // The rows are built after the form loads; F14, the photo row, being present means the
        // form is ready.
        Screens.await("the form", () -> rows.findRow("F14") != null);

        // Ticks the check box labelled 上班 inside the check_type row.
        AppMain.tap(find(rows.findRow("check_type").getView(), "上班"));
        DeviceCamera.addPhoto(form, (ImageOperateView) rows.findRow("F14").getView());
        // The address fills in after the photo and location, so the test waits for it before
        // typing the remark.
        Screens.await("the place", () -> Screens.texts(rows.findRow("F1").getView()).toString().contains(PLACE));
        ((EditText) rows.findRow("F2").getView().findViewById(R.id.panel_content)).setText("早班到店");
        AppMain.tap(form.findViewById(R.id.submitBtn));
        // Three rows means the two seeded ones plus the new clock-in; get(2) below takes the new
        // one as the last inserted.
        Screens.await("the clock-in is stored", () -> server.store().rows("attendance_form_records").size() == 3);
        JSONObject stored = server.store().rows("attendance_form_records").get(2);
        assertEquals(stored.toString(), "emp-rep", stored.getString("user_guid"));
        assertEquals("上班", stored.getString("check_type"));
        assertEquals(PLACE, stored.getString("F1_address"));
        assertEquals(stored.toString(), "早班到店", stored.getString("F2"));

        // right_layout opens the 记录 screen.
        AppMain.tap(form.findViewById(R.id.right_layout));
        Activity records = AppMain.open(AppMain.awaitNextScreen());
        assertTrue(records instanceof PassingAttendanceClockInListActivity);
        ListView list = records.findViewById(R.id.panel_listview);
        Screens.await("the records", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> shown = Screens.rows(list);
        // Exactly one row must be shown: the other user's row and the rep's old row are both left
        // out.
        assertEquals(shown.toString(), 1, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("备注: 早班到店") && shown.get(0).contains(PLACE));
    }

    /** A clock-in the form stored earlier (as comm-form/insert stores it). */
    private void record(String user, String time, String remark) {
        JSONObject row = new JSONObject();
        row.put("tenant_id", "tenant-yum");
        row.put("form_guid", FORM);
        row.put("user_guid", user);
        row.put("check_type", "上班");
        row.put("F2", remark);
        row.put("create_time", time);
        // data_time is the current time while create_time stays at the passed value.
        row.put("data_time", System.currentTimeMillis());
        server.store().insert("attendance_form_records", row);
    }

    /** The check box under root that shows this text. */
    private static CheckBox find(View root, String text) {
        // Searches depth-first and returns the first CheckBox whose text matches, or null when
        // none does.
        if (root instanceof CheckBox && text.contentEquals(((CheckBox) root).getText())) return (CheckBox) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CheckBox found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
