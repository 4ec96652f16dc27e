/*
 * Lets the user choose among four visit-plan styles and make one the active plan. planType (1 to
 * 4) is the shared state: 1 to 3 show the fixed-week fragment and 4 shows the unfixed-days
 * fragment, while switchFragment keeps the checked button and the visible fragment in step with
 * it. On create, loadPlanList fetches each style's state from the cloud service and may adopt the
 * active style as planType before loading that fragment's plan. startExecution posts the chosen
 * type as active, and results with request codes 100 or 200 reload the list and the matching
 * fragment.
 */
package com.lorsavio.lib.core.visitplan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.visitplan.bean.VisitPlanActiveInfo;
import com.lorsavio.lib.core.visitplan.fragment.VisitPlanFixedWeekFragment;
import com.lorsavio.lib.core.visitplan.fragment.VisitPlanUnfixedDaysFragment;
import com.lorsavio.lib.core.visitplan.view.VisitPlanBtnView;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

import java.util.List;

public class VisitPlanAddMultiStyleActivity extends BaseActivity {

    /**
     * The four buttons map in order to planType 1, 2, 3 and 4.
     */
    private VisitPlanBtnView oneWeekBtn;
    private VisitPlanBtnView twoWeekBtn;
    private VisitPlanBtnView fourWeekBtn;
    private VisitPlanBtnView customWeekBtn;
    /**
     * Both fragments are created once with the activity; initFragments adds them, and afterwards
     * they are only hidden or shown.
     */
    private VisitPlanFixedWeekFragment fixedWeekFragment = new VisitPlanFixedWeekFragment();
    private VisitPlanUnfixedDaysFragment unfixedDaysFragment = new VisitPlanUnfixedDaysFragment();
    /**
     * Defaults to 1 (single-week) until the server reports an active style. It is also sent as
     * plan_type when executing.
     */
    private int planType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitplan_activity_add_multi_style);
        initViews();
        initFragments();
        // The Runnable runs only after a non-empty successful reply, so it loads the plan for
        // whatever planType applyActiveInfo settled on. Passing isRefresh false lets that step
        // adopt the active style.
        loadPlanList(new Runnable() {
            @Override
            public void run() {
                if (planType == 4) {
                    unfixedDaysFragment.loadPlans(true, false);
                } else {
                    fixedWeekFragment.loadPlan(planType, true);
                }
            }
        }, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, including the first one after onCreate, so the checked button
        // and the visible fragment always match planType.
        switchFragment();
    }

    private void initViews() {
        final String title = getIntent().getStringExtra("EXTRA_TITLE");
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        // Falls back to the default title when the launching menu item supplies none.
        topBar.setTitle(TextUtils.isEmpty(title) ? "拜访计划" : title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        oneWeekBtn = (VisitPlanBtnView) findViewById(R.id.panel_one_week);
        twoWeekBtn = (VisitPlanBtnView) findViewById(R.id.panel_two_week);
        fourWeekBtn = (VisitPlanBtnView) findViewById(R.id.panel_four_week);
        customWeekBtn = (VisitPlanBtnView) findViewById(R.id.panel_custom_week);
        oneWeekBtn.setContent("单周滚动");
        twoWeekBtn.setContent("双周滚动");
        fourWeekBtn.setContent("四周滚动");
        customWeekBtn.setContent("自定义");
        TextView startExecBtnView = findViewById(R.id.panel_start_execution);
        startExecBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExecution();
            }
        });
        oneWeekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the style that is already checked returns early, so the plan is not
                // reloaded needlessly.
                if (oneWeekBtn.isChecked()) {
                    return;
                }
                planType = 1;
                switchFragment();
                fixedWeekFragment.loadPlan(planType, false);
            }
        });
        twoWeekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twoWeekBtn.isChecked()) {
                    return;
                }
                planType = 2;
                switchFragment();
                fixedWeekFragment.loadPlan(planType, false);
            }
        });
        fourWeekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fourWeekBtn.isChecked()) {
                    return;
                }
                // The four-week button uses type 3; type 4 is reserved for the custom style.
                planType = 3;
                switchFragment();
                fixedWeekFragment.loadPlan(planType, false);
            }
        });
        customWeekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customWeekBtn.isChecked()) {
                    return;
                }
                // Only the custom style switches to the unfixed-days fragment and its loader.
                planType = 4;
                switchFragment();
                unfixedDaysFragment.loadPlans(false, false);
            }
        });
    }

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.panel_container, fixedWeekFragment);
        transaction.add(R.id.panel_container, unfixedDaysFragment);
        // The unfixed-days fragment starts hidden to match the default planType of 1.
        transaction.hide(unfixedDaysFragment);
        // Commits even after state has been saved, accepting that the change may be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * With isRefresh true, the button states are updated but planType keeps the user's current
     * choice.
     */
    private void loadPlanList(final Runnable successCallback, final boolean isRefresh) {
        showProgress("界面加载中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String responseBody) {
                try {
                    // On an empty body the callback never runs, so no fragment load happens.
                    if (TextUtils.isEmpty(responseBody)) {
                        return;
                    }
                    applyActiveInfo(responseBody, isRefresh);
                    if (successCallback != null) {
                        successCallback.run();
                    }
                } catch (Exception e) {
                    // Parse or callback exceptions are printed and swallowed, which also skips the
                    // fragment load.
                    e.printStackTrace();
                }
            }
        });
        String url = "api/visit-service/visit-plan/v2/query-plan-list?emp_guid=" + BaseApplication.getCurrentUserId();
        String baseUrl = NetConfig.getBaseUrl();
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, parser);
    }

    private void applyActiveInfo(String responseBody, boolean isRefresh) {
        // Each returned entry updates the button for its planConfigType. The second setState
        // argument is true for every type the server returns, which is the slot refreshActiveState
        // fills from isConfigured().
        List<VisitPlanActiveInfo> infoList = JSON.parseArray(responseBody, VisitPlanActiveInfo.class);
        if (infoList != null && infoList.size() > 0) {
            for (VisitPlanActiveInfo info : infoList) {
                if (1 == info.getPlanConfigType()) {
                    oneWeekBtn.setState(info.isActive(), true);
                } else if (2 == info.getPlanConfigType()) {
                    twoWeekBtn.setState(info.isActive(), true);
                } else if (3 == info.getPlanConfigType()) {
                    fourWeekBtn.setState(info.isActive(), true);
                } else if (4 == info.getPlanConfigType()) {
                    customWeekBtn.setState(info.isActive(), true);
                }
                // If several entries are active, the last one in the list decides planType.
                if (info.isActive() && !isRefresh) {
                    planType = info.getPlanConfigType();
                    switchFragment();
                }
            }
        }
    }

    /**
     * Refuses to execute and shows a prompt when the fragment for the current type reports no
     * plan.
     */
    private void startExecution() {
        if (planType == 4) {
            if (!unfixedDaysFragment.hasPlans()) {
                CommonTools.showDefaultPromptDialog(this, "提示", "暂无计划", false, null);
                return;
            }
        } else {
            if (!fixedWeekFragment.hasData()) {
                CommonTools.showDefaultPromptDialog(this, "提示", "暂无计划", false, null);
                return;
            }
        }
        showProgress("请稍候...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String responseBody) {
                // On success the buttons are updated locally instead of refetching the plan list.
                refreshActiveState();
            }
        });
        // For example, planType 2 appends "&plan_type=2" after the user's emp_guid.
        String url = "api/visit-service/visit-plan/v2/set-active-plan?emp_guid=" + BaseApplication.getCurrentUserId() +
                "&plan_type=" + planType;
        String baseUrl = NetConfig.getBaseUrl();
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, true, parser);
    }

    /**
     * First clears the active flag on all four buttons while keeping each one's configured flag,
     * then marks the current type active and configured. For example, if type 1 was active and
     * planType is 3, the one-week button goes inactive and the four-week button becomes active.
     */
    private void refreshActiveState() {
        oneWeekBtn.setState(false, oneWeekBtn.isConfigured());
        twoWeekBtn.setState(false, twoWeekBtn.isConfigured());
        fourWeekBtn.setState(false, fourWeekBtn.isConfigured());
        customWeekBtn.setState(false, customWeekBtn.isConfigured());
        if (1 == planType) {
            oneWeekBtn.setState(true, true);
        } else if (2 == planType) {
            twoWeekBtn.setState(true, true);
        } else if (3 == planType) {
            fourWeekBtn.setState(true, true);
        } else if (4 == planType) {
            customWeekBtn.setState(true, true);
        }
    }

    /**
     * Leaves exactly one button checked for planType values 1 to 4.
     */
    private void updateBtnChecked() {
        oneWeekBtn.setchecked(false);
        twoWeekBtn.setchecked(false);
        fourWeekBtn.setchecked(false);
        customWeekBtn.setchecked(false);
        if (1 == planType) {
            oneWeekBtn.setchecked(true);
        } else if (2 == planType) {
            twoWeekBtn.setchecked(true);
        } else if (3 == planType) {
            fourWeekBtn.setchecked(true);
        } else if (4 == planType) {
            customWeekBtn.setchecked(true);
        }
    }

    /**
     * The single place where button checks and fragment visibility are synced to planType.
     */
    private void switchFragment() {
        updateBtnChecked();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (planType == 4) {
            transaction.hide(fixedWeekFragment);
            transaction.show(unfixedDaysFragment);
        } else {
            transaction.hide(unfixedDaysFragment);
            transaction.show(fixedWeekFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 reloads the fixed-week plan and code 200 reloads the unfixed-days plans. Both
        // pass isRefresh true so the selected style is not overridden by the server's active one.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadPlanList(new Runnable() {
                @Override
                public void run() {
                    fixedWeekFragment.loadPlan(planType, true);
                }
            }, true);
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            loadPlanList(new Runnable() {
                @Override
                public void run() {
                    unfixedDaysFragment.loadPlans(true, true);
                }
            }, true);
        }
    }
}
