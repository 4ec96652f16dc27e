/*
 * Shows visit summary lists in one of two panes, picked by an int type passed in the launch
 * intent. Type 1 shows only the first pane and type 2 only the second. Any other type shows a
 * radio group so the user can switch panes. switchFragment creates each
 * YumVisitSummaryListFragment the first time it is needed and adds it to contentPanel under a tag.
 * After that it only shows or hides the fragments, so both panes stay alive while the screen is
 * open.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.fragment.YumVisitSummaryListFragment;

public class YumVisitSummaryListActivity extends BaseActivity {

    /**
     * Hidden when the type fixes a single pane.
     */
    private FlowRadioGroup radioGroup;
    private int visitType;
    /**
     * Pane 0, tagged "content", given type 0.
     */
    private YumVisitSummaryListFragment contentFragment;
    /**
     * Pane 1, tagged "content2", given type 1.
     */
    private YumVisitSummaryListFragment content2Fragment;

    /**
     * The type extra is read in onCreate and defaults to 1 when absent.
     */
    public static void start(Context activity, int type) {
        Intent intent = new Intent(activity, YumVisitSummaryListActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_visitsummary_list);
        // A missing extra gives 1, so a caller that passes nothing gets the first pane alone.
        visitType = getIntent().getIntExtra("EXTRA_TYPE", 1);
        // This must run before the branch below, because the branch uses radioGroup and the
        // checked-change listener.
        initViews();
        if (visitType == 1){
            radioGroup.setVisibility(View.GONE);
            switchFragment(0);
        }else if (visitType == 2){
            radioGroup.setVisibility(View.GONE);
            switchFragment(1);
        }else{
            radioGroup.setVisibility(View.VISIBLE);
            // No fragment is added directly here; pane selection goes through the radio group
            // listener registered in initViews.
            radioGroup.checkById(com.lorsavio.yum.R.id.radiobtn_content);
        }
    }

    private void initViews() {
        com.lorsavio.lib.component.view.TopBar topBar = (com.lorsavio.lib.component.view.TopBar) findViewById(R.id.topBar);
        radioGroup = (FlowRadioGroup) findViewById(com.lorsavio.yum.R.id.radiogroup);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                if (checkedId == com.lorsavio.yum.R.id.radiobtn_content) {
                    switchFragment(0);
                } else if (checkedId == com.lorsavio.yum.R.id.radiobtn_content2) {
                    switchFragment(1);
                }
            }
        });
    }

    /**
     * An index of 0 picks the first pane and any other value picks the second.
     */
    private void switchFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragments restored after recreation are taken up again; their type is not saved.
        if (contentFragment == null) {
            contentFragment = (YumVisitSummaryListFragment) getSupportFragmentManager().findFragmentByTag("content");
            if (contentFragment != null) contentFragment.setType(0);
        }
        if (content2Fragment == null) {
            content2Fragment = (YumVisitSummaryListFragment) getSupportFragmentManager().findFragmentByTag("content2");
            if (content2Fragment != null) content2Fragment.setType(1);
        }
        // Example: switching to 0 and then to 1 adds "content", then adds "content2" and hides
        // "content"; switching back to 0 only shows "content" and hides "content2".
        if (index == 0) {
            if (contentFragment == null) {
                contentFragment = new YumVisitSummaryListFragment();
                contentFragment.setType(0);
                ft.add(com.lorsavio.yum.R.id.contentPanel, contentFragment, "content");
            } else {
                ft.show(contentFragment);
            }

            if (content2Fragment != null) {
                ft.hide(content2Fragment);
            }

        } else {
            if (content2Fragment == null) {
                content2Fragment = new YumVisitSummaryListFragment();
                content2Fragment.setType(1);
                ft.add(com.lorsavio.yum.R.id.contentPanel, content2Fragment, "content2");
            } else {
                ft.show(content2Fragment);
            }
            if (contentFragment != null) {
                ft.hide(contentFragment);
            }
        }

        ft.commit();
    }
}
