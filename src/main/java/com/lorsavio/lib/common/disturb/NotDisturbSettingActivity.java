package com.lorsavio.lib.common.disturb;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DateUtil;

/**
 * Settings screen for the quiet hours NotDisturbHelper reads: on/off, start and end ("HH:mm").
 * "保存" stores them in DbEditor and returns RESULT_OK; going back leaves them unchanged.
 */
public class NotDisturbSettingActivity extends BaseActivity {

    private CheckBox enableView;
    private TextView startView;
    private TextView endView;
    private String startTime;
    private String endTime;

    public static void launch(Activity activity, String title, int requestCode) {
        Intent intent = new Intent(activity, NotDisturbSettingActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notdisturb_setting_activity);

        TopBar topBar = (TopBar) findViewById(R.id.notdisturb_topbar);
        enableView = (CheckBox) findViewById(R.id.notdisturb_switch);
        startView = (TextView) findViewById(R.id.notdisturb_start);
        endView = (TextView) findViewById(R.id.notdisturb_end);

        String title = getIntent().getStringExtra("EXTRA_TITLE");
        topBar.setTitle(title == null ? "消息免打扰设置" : title);
        topBar.setRightText("保存");
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                save();
            }
        });

        enableView.setChecked(DbEditor.INSTANCE.getBoolean(NotDisturbHelper.KEY_ENABLED, false));
        startTime = DbEditor.INSTANCE.getString(NotDisturbHelper.KEY_START, NotDisturbHelper.DEFAULT_START);
        endTime = DbEditor.INSTANCE.getString(NotDisturbHelper.KEY_END, NotDisturbHelper.DEFAULT_END);
        refreshTimes();

        startView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                pickTime(true);
            }
        });
        endView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                pickTime(false);
            }
        });
    }

    private void refreshTimes() {
        startView.setText("开始时间    " + startTime);
        endView.setText("结束时间    " + endTime);
    }

    /**
     * Opens a 24-hour picker at the held time; a time that does not parse opens at 00:00.
     */
    private void pickTime(final boolean start) {
        String[] parts = (start ? startTime : endTime).split(":");
        int hour = 0;
        int minute = 0;
        try {
            hour = Integer.parseInt(parts[0].trim());
            minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                String time = DateUtil.formatHourMinute(hourOfDay, minuteOfHour);
                if (start) {
                    startTime = time;
                } else {
                    endTime = time;
                }
                refreshTimes();
            }
        }, hour, minute, true).show();
    }

    private void save() {
        DbEditor.INSTANCE.put(NotDisturbHelper.KEY_ENABLED, enableView.isChecked());
        DbEditor.INSTANCE.put(NotDisturbHelper.KEY_START, startTime);
        DbEditor.INSTANCE.put(NotDisturbHelper.KEY_END, endTime);
        DbEditor.INSTANCE.commit();
        setResult(RESULT_OK);
        finishWithAnimation();
    }
}
