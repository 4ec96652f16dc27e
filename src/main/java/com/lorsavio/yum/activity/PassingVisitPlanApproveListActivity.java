/*
 * Hosts two tabs of the same approval list fragment, filtered to 未审核 and 已审核, in the order of the
 * tab titles. The page title comes from the EXTRA_TITLE extra. A result with request code 999 and
 * RESULT_OK reloads both tabs, so both lists are fetched again after an approval.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lorsavio.yum.fragment.PassingVisitPlanApproveListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PassingVisitPlanApproveListActivity extends AbstractMultTabActivity {
    private PassingVisitPlanApproveListFragment pendingFragment, finishedFragment;

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        pendingFragment = new PassingVisitPlanApproveListFragment();
        pendingFragment.setStatus("未审核");
        finishedFragment = new PassingVisitPlanApproveListFragment();
        finishedFragment.setStatus("已审核");
        fragments.add(pendingFragment);
        fragments.add(finishedFragment);
        return fragments;
    }

    @Override
    protected  List<String> getTabTitles(){
        return Arrays.asList("未审核", "已审核");
    }

    @Override
    protected String getPageTitle() {
        return getIntent().getStringExtra("EXTRA_TITLE");
    }

    @Override
    protected void initData() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This relies on getFragments having already created both fragments; otherwise the fields
        // would be null.
        if(requestCode == 999 && resultCode == RESULT_OK) {
            pendingFragment.initData();
            finishedFragment.initData();
        }
    }
}
