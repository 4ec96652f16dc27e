package com.lorsavio.yum.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.fragment.YumDeptLevelListFragment;

/**
 * Department levels under the manager, opened from the manager's main screen (YumMgrMainUIView).
 * Hosts YumDeptLevelListFragment with its top bar hidden; drilling down goes level by level, and a
 * performance center opens its employees' visit plan completion (YumPlanMiddleLevelEmpListActivity).
 */
public class YumMainUIDeptLevelListActivity extends CommonFragmentActivity {
    private YumDeptLevelListFragment deptFragment;

    @Override
    public void finishWithAnimation() {
        // A selected dept tab takes the back step first; the screen closes only from the root.
        if(deptFragment != null && !deptFragment.isDeptTabSelected()) {
            super.finishWithAnimation();
        }
    }

    @Override
    protected Fragment createFragment() {
        deptFragment = new YumDeptLevelListFragment();
        deptFragment.setArguments(null,false,false,false);
        deptFragment.setItemClickListener(new YumDeptLevelListFragment.OnItemClickListener() {
            @Override
            public void onDeptTabClick(YumAddressBookItemInfo info) {

            }

            @Override
            public void onQueryBtnClick(YumAddressBookItemInfo info) {

            }

            @Override
            public void onLastLevelClick(YumAddressBookItemInfo info) {

            }

            @Override
            public boolean onItemClick(YumAddressBookItemInfo item) {
                // A performance center opens its employee list; other levels drill down.
                if(item.getLevel() == YumAddressBookLevel.PerformanceCenter) {
                    YumPlanMiddleLevelEmpListActivity.start(YumMainUIDeptLevelListActivity.this, item.getGuid(), item.getDeptType());
                    return true;
                }
                return false;
            }
        });
        return deptFragment;
    }

    @Override
    protected void onTopBarCreated(TopBar topBar) {
        topBar.setVisibility(View.GONE);
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }
}
