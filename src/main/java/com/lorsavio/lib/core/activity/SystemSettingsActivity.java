/*
 * Builds the system settings screen. initViews binds each row, labels it and wires clicks that
 * either open another screen or flip a stored flag. refreshSummaries fills in the two
 * retention-day counts and the traffic total once the layout is up. Settings live in the shared
 * DbEditor store: they are read with defaults (7 days, toggles on) and written either through put
 * plus commit or through putPromptly. showClearDaysDialog edits one of the two day counts, picked
 * by its flag, and updates the stored value and the row text together. Request code 999 ties the
 * do-not-disturb launch to onActivityResult, and onResume refreshes the lock-type text whenever
 * the screen returns.
 */
package com.lorsavio.lib.core.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.disturb.NotDisturbHelper;
import com.lorsavio.lib.common.disturb.NotDisturbSettingActivity;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.map.OfflineMapActivity;
import com.lorsavio.lib.core.offline.activity.OfflineCachingMainActivity;
import com.lorsavio.lib.net.service.ForegroundService;
import com.lorsavio.lib.net.utils.TrafficStatsUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.InnerDataDbInfo;
import com.lorsavio.lib.tool.util.EncryptLockMgr;
import com.lorsavio.utils.NumberUtil;

public class SystemSettingsActivity extends BaseActivity
{
    /**
     * Kept as a field because onResume rewrites its content each time the screen comes back to the
     * foreground.
     */
    private FormSelectView encryptLockView;
    /**
     * Shows checkbox_checked or checkbox_normal to mirror the stored is_foregroundservice_opened
     * flag; the click handler swaps the image and the flag together.
     */
    private ImageView foregroundToggle;
    /**
     * Mirrors enable_cameraroate_auto in the same way; its row is hidden in initViews, but the
     * image still follows the stored flag.
     */
    private ImageView cameraRotateToggle;
    /**
     * This row and the next show a day count, written by refreshSummaries from the store and by
     * the dialog right after a valid entry.
     */
    private FormSelectView clearOfflineView;
    private FormSelectView clearHistoryView;
    private FormSelectView trafficStatsView;
    private FormSelectView notDisturbView;//免打扰

    /**
     * Reads both retention counts with a default of 7 when the key was never written, so a fresh
     * install shows 7 in both rows through the system_clear_days format. It uses the bound views,
     * so initViews must have run first.
     */
    private void refreshSummaries()
    {
        this.clearOfflineView.setContent(String.format(this.getResources().getString(R.string.system_clear_days),

                DbEditor.INSTANCE.getInt("offlinedata_dayNumBeforeDel", 7)));

        this.clearHistoryView.setContent(String.format(this.getResources().getString(R.string.system_clear_days),
                 DbEditor.INSTANCE.getInt("historydata_dayNumBeforeDel", 7)));

        // Expired records are dropped and the current counters recorded before the delta is read,
        // so the figure covers traffic up to this moment; Formatter turns the byte count into a
        // readable size such as kilobytes or megabytes.
        TrafficStatsUtils.clearExpiredTraffic();
        TrafficStatsUtils.recordTraffic(this,true);
        long totalTraffic=TrafficStatsUtils.getDeltaTraffic(this);
        this.trafficStatsView.setContent(Formatter.formatFileSize(this,totalTraffic));

    }

    /**
     * flag true edits the history retention (historydata_dayNumBeforeDel, shown in
     * clearHistoryView); false edits the offline cache retention (offlinedata_dayNumBeforeDel,
     * shown in clearOfflineView).
     */
    private void showClearDaysDialog(final boolean flag)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.systemDialog).create();
        // The dialog is shown before its window is customised: setContentView on the window
        // replaces the dialog content, and the lookups below only find the views of
        // system_dialog_view after that call.
        dialog.show();
        // Clearing these window flags lets the EditText in the custom layout take focus and
        // receive the soft keyboard.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching outside does not close the dialog; the cancel button or a valid confirm
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        // 紧接着调用如下代码可以强制弹出软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.system_dialog_view);
        WindowManager.LayoutParams params = window.getAttributes();
        // Widens the dialog to the full window width; the attributes must be set back on the
        // window for the change to apply.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        TextView confirmView = ((TextView) window.findViewById(R.id.tv_confirm));
        TextView cancelView = ((TextView) window.findViewById(R.id.tv_cancel));
        TextView tipView = ((TextView) window.findViewById(R.id.tv_con));
        final EditText clear_days = (EditText) window.findViewById(R.id.clear_days);
        clear_days.setFocusable(true);
        if (flag) {
            tipView.setText("请输入保存天数，只能为3-30的数字");
        } else {
            tipView.setText("请输入保存天数，只能为3-30的数字");
        }

        confirmView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The accepted range is 3 to 30 inclusive. An entry of 2 triggers the first toast
                // and 31 the second; each returns with the dialog still open and nothing stored.
                if (NumberUtil.parseInt(clear_days.getText().toString()) < 3) {
                    CommonTools.showToast(SystemSettingsActivity.this, "请设置至少3天！",
                            2);
                    return;
                }
                if (NumberUtil.parseInt(clear_days.getText().toString()) > 30) {

                    CommonTools.showToast(SystemSettingsActivity.this, "请设置至30天！",
                            2);
                    return;
                }
                // Example: flag true with 15 entered sets the history row to the system_clear_days
                // text for 15 and stores 15 under historydata_dayNumBeforeDel; commit then writes
                // the pending put.
                if (flag) {
                    SystemSettingsActivity.this.clearHistoryView.setContent(String.format(
                            SystemSettingsActivity.this.getResources().getString(R.string.system_clear_days),
                            (NumberUtil.parseInt(clear_days.getText().toString()))));
                    DbEditor.INSTANCE.put("historydata_dayNumBeforeDel",

                            NumberUtil.parseInt(clear_days.getText().toString()));
                    DbEditor.INSTANCE.commit();
                } else {
                    SystemSettingsActivity.this.clearOfflineView.setContent(String.format(
                            SystemSettingsActivity.this.getResources().getString(R.string.system_clear_days),
                            NumberUtil.parseInt(clear_days.getText().toString())));
                    DbEditor.INSTANCE.put("offlinedata_dayNumBeforeDel",

                            NumberUtil.parseInt(clear_days.getText().toString()));
                    DbEditor.INSTANCE.commit();
                }
                dialog.dismiss();
            }
        });
        cancelView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up every row of system_settings_activity, so it must run after setContentView. It then
     * sets labels and arrows, hides rows switched off by project string resources, restores toggle
     * images from the store and attaches the click handlers.
     */
    private void initViews()
    {
        TopBar panelTop = (TopBar) this.findViewById(R.id.panel_top);
        FormSelectView privacyPolicyRl = (FormSelectView) this.findViewById(R.id.privacyPolicyView);
        FormSelectView modifyPwdRl = (FormSelectView) this.findViewById(R.id.modifyPwdView);
        encryptLockView = (FormSelectView) this.findViewById(R.id.encryptLockSetView);
        FormSelectView exportDbRl = (FormSelectView) this.findViewById(R.id.syssetting_exportdb_layout);

        FormSelectView updateDataRl = (FormSelectView) this.findViewById(R.id.update_data_rl);
        clearOfflineView = (FormSelectView) this.findViewById(R.id.clear_offline_data_rl);
        clearHistoryView = (FormSelectView) this.findViewById(R.id.clear_history_data_rl);
        foregroundToggle = (ImageView) this.findViewById(R.id.foregroundservice_toggle);
        //离线地图离线缓存
        FormSelectView offlineMapRl = (FormSelectView) this.findViewById(R.id.offline_map_rl);
        FormSelectView offlineLayoutRl = (FormSelectView) this.findViewById(R.id.offline_layout);
        FormSelectView menuUpdateDataRl = (FormSelectView) this.findViewById(R.id.menu_update_data_rl);

        RelativeLayout foregroundRl = (RelativeLayout) this.findViewById(R.id.foregroundservice_rl);
        //流量统计
        trafficStatsView = (FormSelectView) this.findViewById(R.id.traffic_stats_rl);

        View cameraRotateLayout = findViewById(R.id.cameraRotateLayout);
        cameraRotateToggle = (ImageView) this.findViewById(R.id.cameraRotateToggle);


        // 免打扰设置
        notDisturbView=(FormSelectView)findViewById(R.id.not_disturb_setting);

        privacyPolicyRl.setArrowLayout();
        privacyPolicyRl.setLabel("隐私政策");

        modifyPwdRl.setArrowLayout();
        modifyPwdRl.setLabel("修改密码");

        cameraRotateLayout.setVisibility(View.GONE);

        // The encrypted-lock row is shown only when project_enable_encryptlock is exactly the
        // string true; it is labelled and wired either way.
        if (!"true".equals(getResources().getString(R.string.project_enable_encryptlock))) {
            encryptLockView.setVisibility(View.GONE);
        }
        encryptLockView.setArrowLayout();
        encryptLockView.setLabel("密保设置");

        exportDbRl.setArrowLayout();
        exportDbRl.setLabel("导出数据库");

        updateDataRl.setArrowLayout();
        updateDataRl.setLabel("基础数据更新");

        menuUpdateDataRl.setArrowLayout();
        menuUpdateDataRl.setLabel("模块数据更新");

        clearHistoryView.setArrowLayout();
        clearHistoryView.setLabel("历史上报数据保存天数");
        clearHistoryView.setDividerViewVisible(false);

        notDisturbView.setArrowLayout();
        notDisturbView.setLabel("免打扰设置");
        // Initial do-not-disturb text; it is refreshed only when that settings screen returns
        // RESULT_OK for request 999.
        notDisturbView.setContent(NotDisturbHelper.getNotDisturbText());
        notDisturbView.setDividerViewVisible(false);

        offlineMapRl.setArrowLayout();
        offlineMapRl.setLabel("离线地图");

        offlineLayoutRl.setArrowLayout();
        offlineLayoutRl.setLabel("离线缓存");

        clearOfflineView.setArrowLayout();
        clearOfflineView.setLabel("离线缓存数据保存天数");
        clearOfflineView.setDividerViewVisible(false);

        trafficStatsView.setArrowLayout();
        trafficStatsView.setLabel("流量统计");
        trafficStatsView.setIconViewVisible(false);
        trafficStatsView.setDividerViewVisible(false);

        // The export row gets no click handler here; it is passed, together with this activity, to
        // InnerDataDbInfo.initDatabase.
        InnerDataDbInfo.initDatabase(this, exportDbRl);

        // Both toggles show as checked when their key has never been written.
        if (DbEditor.INSTANCE.getBoolean("is_foregroundservice_opened", true)) {
            foregroundToggle.setImageResource(R.drawable.checkbox_checked);
        } else {
            foregroundToggle.setImageResource(R.drawable.checkbox_normal);
        }

        if (DbEditor.INSTANCE.getBoolean("enable_cameraroate_auto", true)) {
            cameraRotateToggle.setImageResource(R.drawable.checkbox_checked);
        } else {
            cameraRotateToggle.setImageResource(R.drawable.checkbox_normal);
        }

        // The foreground-service row is clickable only when project_enable_foregroundservice is
        // the string true; otherwise it is hidden and its stored flag stays as it is.
        if ("true".equals(getString(R.string.project_enable_foregroundservice))) {
            foregroundRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click reads the stored flag rather than the image, flips it with
                    // putPromptly, and tells ForegroundService to stop or start to match.
                    if (DbEditor.INSTANCE.getBoolean("is_foregroundservice_opened", true)) {
                        foregroundToggle.setImageResource(R.drawable.checkbox_normal);
                        DbEditor.INSTANCE.putPromptly("is_foregroundservice_opened", false);
                        ForegroundService.sendStopForeground(SystemSettingsActivity.this);
                    } else {
                        foregroundToggle.setImageResource(R.drawable.checkbox_checked);
                        DbEditor.INSTANCE.putPromptly("is_foregroundservice_opened", true);
                        ForegroundService.sendStartForeground(SystemSettingsActivity.this);
                    }
                }
            });
        } else {
            foregroundRl.setVisibility(View.GONE);
        }

        cameraRotateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip as the foreground toggle, with no service call.
                if (DbEditor.INSTANCE.getBoolean("enable_cameraroate_auto", true)) {
                    DbEditor.INSTANCE.putPromptly("enable_cameraroate_auto", false);
                    cameraRotateToggle.setImageResource(R.drawable.checkbox_normal);
                } else {
                    DbEditor.INSTANCE.putPromptly("enable_cameraroate_auto", true);
                    cameraRotateToggle.setImageResource(R.drawable.checkbox_checked);
                }
            }
        });

        panelTop.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        // DebouncedClickListener subclasses handle the click in onNoDoubleClick instead of
        // onClick.
        privacyPolicyRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                SimpleNaviWebViewActivity.open(SystemSettingsActivity.this, "https://app-store.example/sfa/privacy.html", null, true, true, false);
            }
        });

        modifyPwdRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(SystemSettingsActivity.this,
                        ModifyPwdActivity.class);
                SystemSettingsActivity.this.startActivity(intent);
            }
        });

        encryptLockView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Started by action string, so an activity must declare this action in an intent
                // filter; without one, startActivity throws ActivityNotFoundException. It is not
                // started for a result, and the new lock name is picked up in onResume instead.
                Intent intent = new
                        Intent("com.lorsavio.lib.main.activity.EncryptLockTypeSetActivity");
                SystemSettingsActivity.this.startActivity(intent);
            }
        });

        updateDataRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent("com.lorsavio.lib.core.WaitActivity");
                // The screen behind this action receives isUpdata set to true.
                intent.putExtra("isUpdata", true);
                SystemSettingsActivity.this.startActivity(intent);
            }
        });
        menuUpdateDataRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent("com.lorsavio.lib.main.activity.MenuUpdataActivity");
                SystemSettingsActivity.this.startActivity(intent);
            }
        });

        clearOfflineView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showClearDaysDialog(false);
            }
        });

        clearHistoryView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showClearDaysDialog(true);
            }
        });
        //离线地图


        offlineMapRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intentOpen = new Intent(SystemSettingsActivity.this, OfflineMapActivity.class);
                SystemSettingsActivity.this.startActivity(intentOpen);
            }
        });


        offlineLayoutRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(SystemSettingsActivity.this, OfflineCachingMainActivity.class);
                intent.putExtra("EXTRA_TITLE", "离线缓存");
                SystemSettingsActivity.this.startActivity(intent);
            }
        });

        //免打扰设置
        notDisturbView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // 999 is the request code that onActivityResult checks.
                NotDisturbSettingActivity.launch(SystemSettingsActivity.this,
                        "消息免打扰设置",999);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, leaves the row text unchanged.
        if(requestCode==999&&resultCode==RESULT_OK)
        {
            notDisturbView.setContent(NotDisturbHelper.getNotDisturbText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInst)
    {
        super.onCreate(savedInst);

        setContentView(R.layout.system_settings_activity);
        this.initViews();

        // Posting through a view runs refreshSummaries on the main thread about 200 ms later,
        // after initViews has bound the rows, so the day counts and traffic appear shortly after
        // the labels.
        this.clearHistoryView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                SystemSettingsActivity.this.refreshSummaries();
            }
        }, 200);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read again on every resume, so a lock type changed on the screen opened from
        // encryptLockView shows when the user comes back.
        this.encryptLockView.setContent(EncryptLockMgr.getLockTypeName());
    }

}
