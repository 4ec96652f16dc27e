/*
 * Hosts two list fragments in one container and switches between them with two tab views: tab 1 is
 * the unsubmitted list and tab 0 is the submitted history. Setup registers for EventBus events,
 * sets the title, shows a progress dialog and hands the handler to CachingMgr.clearExpired. Only
 * when that handler gets its message does the screen refresh the badge, drop the dialog and show
 * currentTab. The badge on the submitting tab counts rows flagged "cache" and is refreshed again
 * on every OfflineNameHolder event. Event registration is undone in finishWithAnimation, onDestroy
 * and finalize.
 */
package com.lorsavio.lib.core.offline.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.offline.fragment.AreadySubmitFragment;
import com.lorsavio.lib.core.offline.fragment.NoSubmitFragment;
import com.lorsavio.lib.net.offline.CachingMgr;
import com.lorsavio.lib.net.offline.OfflineNameHolder;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.BadgeUtil;
import com.lorsavio.lib.tool.util.EventBusUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts two list fragments in one container. Tab 1 (NoSubmitFragment), or tab 0 when only the
 * offline list is asked for, is shown once the handler below receives its message.
 */
public class OfflineCachingMainActivity extends BaseActivity implements TopBarClickListener {
    public static String ONLY_SHOW_OFFLINE_EXTRA = "EXTRA_ISONLYSHOWOFFLINE"; //进入该界面只显示离线列表
    private Context context = this;
    private ImageView draftsRadio, submittingRadio;
    private LinearLayout draftsTab, submittingTab;
    private AreadySubmitFragment alreadySubmitFragment;
    private NoSubmitFragment noSubmitFragment;
    /**
     * The tab the handler shows once clearing reports back; it stays 1 unless the only-offline
     * extra sets it to 0, and tab clicks do not change it.
     */
    private int currentTab = 1;
    /**
     * Runs when CachingMgr.clearExpired sends back a message, so the badge count and the first
     * visible list come only after that call reports back; returning true marks the message
     * handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            refreshCount();
            dismissProgressDialog();

            switchTab(currentTab);
            return true;
        }
    });

    private void initViews() {
        TopBar titleBar = (TopBar) findViewById(R.id.offline_topbar);
        draftsTab = findViewById(R.id.tab_draftsData);
        submittingTab = findViewById(R.id.tab_submittingData);
        draftsRadio = (ImageView) findViewById(R.id.radio_button1);
        submittingRadio = (ImageView) findViewById(R.id.radio_button);

        titleBar.setTopBarClickListener(this);
        String title = getIntent().getStringExtra("EXTRA_TITLE");
        titleBar.setTitle(TextUtils.isEmpty(title) ? "数据同步" : title);

        // With the flag set, the tab bar is hidden and tab 0 is shown at once. The handler later
        // calls switchTab(0) again, which only shows the fragment already added rather than adding
        // a second one.
        if (getIntent().getBooleanExtra(ONLY_SHOW_OFFLINE_EXTRA, false)) {
            findViewById(R.id.main_tab).setVisibility(View.GONE);
            currentTab = 0;
            switchTab(0);
        }

        // A disabled radio marks the selected tab. This start state matches tab 1, and each click
        // below disables its own radio and enables the other.
        draftsRadio.setEnabled(true);
        submittingRadio.setEnabled(false);

        draftsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);

                draftsRadio.setEnabled(false);
                submittingRadio.setEnabled(true);
            }
        });

        submittingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);

                draftsRadio.setEnabled(true);
                submittingRadio.setEnabled(false);
            }
        });
    }

    private void initData() {
        EventBusUtil.registerEvents(this);
        initViews();

        showProgressDialog("界面准备中...", true);
        CachingMgr.clearExpired(handler);
    }

    /**
     * A value of 1 selects NoSubmitFragment, and any other value selects the submitted-history
     * fragment. Each fragment is created and added once, then only hidden or shown, so a list
     * keeps its loaded rows across switches.
     */
    private void switchTab(int l) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (l != 1) {
            if (noSubmitFragment != null)
                fragmentTransaction.hide(noSubmitFragment);
            if (alreadySubmitFragment != null)
                fragmentTransaction.show(alreadySubmitFragment);
            else {
                alreadySubmitFragment = new AreadySubmitFragment();
                fragmentTransaction.add(R.id.offlinecaching_content, alreadySubmitFragment);
            }
        } else {
            if (alreadySubmitFragment != null)
                fragmentTransaction.hide(alreadySubmitFragment);
            if (noSubmitFragment != null) {
                fragmentTransaction.show(noSubmitFragment);
            } else {
                noSubmitFragment = new NoSubmitFragment();
                fragmentTransaction.add(R.id.offlinecaching_content, noSubmitFragment);
            }
        }
        fragmentTransaction.commit();
    }

    @Override
    public void finishWithAnimation() {
        EventBusUtil.unregisterEvents(this);
        super.finishWithAnimation();
    }

    @Override
    public void leftBtnClick() {
        finishWithAnimation();
    }

    @Override
    public void rightBtnClick() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_offlinecaching_main);
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OfflineNameHolder _holder) {
        logDebug("onEventMainThread");
        refreshCount();
    }

    /**
     * countByFlags returns the count as text. The round trip through Integer.parseInt normalises
     * it, so "05" becomes "5", and text that is not a number throws NumberFormatException.
     */
    public void refreshCount(){
        String caching = CachingMgr.countByFlags(new String[]{"cache"});
        int i = Integer.parseInt(caching);
        String s = String.valueOf(i);
        BadgeUtil.setBadge(context, submittingTab, s);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregisterEvents(this);
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        EventBusUtil.unregisterEvents(this);
        super.finalize();
    }
}
