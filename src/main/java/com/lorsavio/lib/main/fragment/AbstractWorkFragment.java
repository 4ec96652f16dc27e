/*
 * Base fragment for work/home tabs. On activity creation it registers for EventBus events, reads
 * project flags from string resources, and, when menu data management is on, shows a progress bar
 * and starts a menu data update; it then runs the configured home popup and the encrypt-lock
 * prompt. On resume, at most once per five minutes per instance, it checks for an app upgrade in
 * the background. getMenuItems builds the top-level menu and an action-keyed map, which
 * updateUnreadNotify uses to set the notice badge. Subclasses implement onActivityReady and can
 * override onUnreadCountChanged and onProgressFinished, which are called from updateUnreadNotify
 * and updateProgress.
 */
package com.lorsavio.lib.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.menu.MenuActionResolver;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.activity.EncryptLockTypeSetActivity;
import com.lorsavio.lib.main.activity.WaitActivity;
import com.lorsavio.lib.main.event.MenuUpdataProgressChangeEvent;
import com.lorsavio.lib.main.initable.Initable;
import com.lorsavio.lib.main.initable.InitableLoader;
import com.lorsavio.lib.main.menu.MenuDataCodeMgr;
import com.lorsavio.lib.net.utils.UpgradeMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.action.IMenuAction;
import com.lorsavio.lib.tool.util.EncryptLockMgr;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractWorkFragment extends Fragment {

    /**
     * Maps each menu action to its item. It is cleared and rebuilt by getMenuItems; if two items
     * share an action, the later one wins.
     */
    protected HashMap<String,MenuItem> menuItemMap = new HashMap<>();


    protected BaseActivity activity;
    /**
     * Receives every activity result this fragment gets.
     */
    protected IMenuAction resultListener;
    protected View rootView;
    private ProgressBar progressBar;
    private TextView tv_progressbar;
    /**
     * Set from the project_enable_menudata_manage resource. It decides whether the progress views
     * are bound and whether menu data is updated.
     */
    private boolean needManageMenuData;

    /**
     * Starts at zero, so the first onResume always runs the upgrade check.
     */
    private long updateCheckLastTime = 0;

    /**
     * Runs on AsyncTask's shared serial executor. A day change since the last recorded check
     * triggers an upgrade check with callbacks. Otherwise a silent check runs if 24 hours have
     * passed since upgrade_checktime_last. An empty last date skips the day-change path; with no
     * stored time the elapsed value is large, so the silent check runs.
     */
    private void checkAppUpgrade(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final String lastCheckDate = DbEditor.INSTANCE.getString("checkdate_login","");
                final String today = DateUtil.today();
                boolean needCheckUpgrade = false;
                // Today is written before the comparison, which uses the copy read above, so a
                // second call on the same day sees equal dates.
                DbEditor.INSTANCE.putPromptly("checkdate_login",today);
                if(!TextUtils.isEmpty(lastCheckDate) && !lastCheckDate.equals(today)){
                    needCheckUpgrade = true;
                }
                if(needCheckUpgrade){
                    UpgradeMgr.INSTANCE.checkUpgrade(activity, new UpgradeMgr.UpgradeCallback() {
                        @Override
                        public void onNoNeed() {
                            markUpgradeChecked(today);
                        }

                        @Override
                        public void onCancel() {
                            markUpgradeChecked(today);
                        }

                        @Override
                        public void onFail() {
                            markUpgradeChecked(today);
                        }
                    },false);
                }else{
                    long t = DbEditor.INSTANCE.getLong("upgrade_checktime_last",0L);
                    // 86,400,000 ms, one day.
                    long l = 1000*60*60*24;
                    if((System.currentTimeMillis() - t) >= l){
                        UpgradeMgr.INSTANCE.checkUpgrade(activity, null,false);
                    }
                }
            }
        });
    }

    /**
     * Runs when the upgrade check ends without an upgrade (no need, cancel or fail). It starts a
     * data update through WaitActivity. After that finishes, today is written to checkdate_login:
     * after the menu data update completes when menu data is managed, otherwise right away.
     */
    private void markUpgradeChecked(final String today){
        WaitActivity.startDataUpdate(activity, false, true, new Runnable() {
            @Override
            public void run() {
                if(needManageMenuData) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            MenuDataCodeMgr.updateMenuDataAsync(false, new Runnable() {
                                @Override
                                public void run() {
                                    DbEditor.INSTANCE.putPromptly("checkdate_login", today);
                                }
                            });
                        }
                    });
                }else{
                    DbEditor.INSTANCE.putPromptly("checkdate_login", today);
                }
            }
        });
    }

    /**
     * Shows the prompt only when the project_enable_encryptlock resource is "true" and the prompt
     * has not been shown before. Both buttons mark it as alerted, so it appears once.
     */
    public static void checkEncryptLockSetup(final Activity activity){
        String res = activity.getResources().getString(R.string.project_enable_encryptlock);
        if(!"true".equals(res))
            return ;
        if(!EncryptLockMgr.isAlerted()){
            CommonTools.showConfirmCancelDialog(activity,"设置密保密码","推荐设置密保密码，设置成功后，可以使用密保密码登录，方便又安全。","去设置", "跳过",false, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, EncryptLockTypeSetActivity.class);
                    activity.startActivity(intent);
                    EncryptLockMgr.setAlerted();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    EncryptLockMgr.setAlerted();
                }
            });
        }
    }

    /**
     * 首页弹窗
     */
    protected void launchHomePopupAction(){
        // popupwindow_action2 takes precedence. If it names a registered Initable, that Initable
        // is run; otherwise it is used as an intent action. popupwindow_action is used only when
        // action2 is empty. Any exception, such as no activity matching the action, is caught and
        // printed.
        try{
            JSONObject jo = DbEditor.INSTANCE.getJson("h5_home_api");
            if(jo != null){
                String popupaction2 = jo.getString("popupwindow_action2");
                if(TextUtils.isEmpty(popupaction2)){
                    String popupaction = jo.getString("popupwindow_action");
                    if(TextUtils.isEmpty(popupaction))
                        return;
                    Intent intent = new Intent(popupaction);
                    // Limits intent resolution to this app's own components.
                    intent.setPackage(activity.getPackageName());
                    activity.startActivity(intent);
                }else{
                    Initable action = InitableLoader.getInitable(popupaction2);
                    if(action == null){
                        Intent intent = new Intent(popupaction2);
                        intent.setPackage(activity.getPackageName());
                        activity.startActivity(intent);
                        return;
                    }else{
                        action.init(activity);
                        return;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void updateProgress(MenuUpdataProgressChangeEvent event) {
        // The progress views are bound only when menu data is managed, so without that flag events
        // are ignored.
        if (event != null && progressBar != null && tv_progressbar != null) {
            int progress = event.getProgress();
            int sum = event.getSum();
            // Progress equal to sum means done. This includes a sum of zero with progress zero,
            // which therefore never reaches the division.
            if (progress == sum) {
                if (event.isAllSucc()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    tv_progressbar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    tv_progressbar.setText("部分数据更新失败");
                    tv_progressbar.setVisibility(View.VISIBLE);
                }
                onProgressFinished();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                tv_progressbar.setVisibility(View.VISIBLE);
                // Integer percentage that reuses sum. For example, progress 3 of 8 gives 300 / 8 =
                // 37, shown as 加载数据37%.
                sum = progress*100 / sum;
                progressBar.setProgress(sum);
                tv_progressbar.setText("加载数据" + sum + "%");
            }
        }
    }



    public void setResultListener(IMenuAction listener) {
        this.resultListener = listener;
    }

    abstract public void onActivityReady(Activity activity);

    /**
     * The true flag is passed only on this initial update; the update after the upgrade check
     * passes false.
     */
    protected void initData(){
        if(needManageMenuData){
            MenuDataCodeMgr.updateMenuDataAsync(true, null);
        }
    }

    /**
     * Needs rootView, so onActivityCreated assigns it before calling this.
     */
    protected void initUI(){
        if(needManageMenuData){
            progressBar = rootView.findViewById(R.id.update_progress);
            tv_progressbar = rootView.findViewById(R.id.update_status);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            tv_progressbar.setVisibility(View.VISIBLE);
            tv_progressbar.setText("加载数据0%");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unregistered in onDestroy.
        EventBusUtil.registerEvents(this);
        this.activity = (BaseActivity)getActivity();
        this.rootView = getView();

        // The flag must be read before initUI and initData, because both check it.
        String res = getString(R.string.project_enable_menudata_manage);
        needManageMenuData =  "true".equals(res);
        initUI();

        initData();

        launchHomePopupAction();

        checkEncryptLockSetup(activity);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(resultListener != null){
            resultListener.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onDestroy() {
        EventBusUtil.unregisterEvents(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Throttles the upgrade check to once per 300,000 ms (five minutes). The timestamp lives
        // only in this instance.
        if((System.currentTimeMillis() - updateCheckLastTime) > 1000*60*5){
            updateCheckLastTime = System.currentTimeMillis();
            checkAppUpgrade();
        }
    }

    /**
     * Keeps only items whose parent guid equals the stored root_guid. An empty source list returns
     * an empty result with the map already cleared and the badge not refreshed.
     */
    protected List<MenuItem> getMenuItems(){
        this.menuItemMap.clear();
        List<MenuItem> result = new ArrayList<>();
        List<MenuItem> allItems = MenuActionResolver.getMenuItems(activity);
        if(allItems.isEmpty()){
            return result;
        }
        String root_guid = DbEditor.INSTANCE.getString("root_guid", "");
        for(MenuItem menuItem:allItems){
            menuItemMap.put(menuItem.getAction(),menuItem);
            String parent_guid = menuItem.getParentguid();
            if (root_guid.equals(parent_guid)) {
                result.add(menuItem);
            }
        }
        // A fresh MenuItem is used as the comparator for sorting.
        Collections.sort(result, new MenuItem());
        updateUnreadNotify();
        return result;
    }

    /**
     * Acts only on the core/notice item, and only when the project_menuunread_core_notice resource
     * is "true". It reads the map built by the last getMenuItems call.
     */
    protected void updateUnreadNotify(){
        MenuItem menuItem = menuItemMap.get("core/notice");
        if(menuItem != null){
            String res = getString(R.string.project_menuunread_core_notice);
            if("true".equals(res)) {
                int unreadCount = NotificationsInfo.getUnreadNotifyCount();
                menuItem.setShowUnreadIcon(unreadCount>0);
                menuItem.setUnreadNum(unreadCount);
                onUnreadCountChanged(unreadCount);
            }
        }
    }

    protected void onUnreadCountChanged(int unreadCount) {

    }

    protected void onProgressFinished() {
    }
}
