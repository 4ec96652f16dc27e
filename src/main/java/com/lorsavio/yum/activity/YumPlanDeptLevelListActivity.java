/*
 * Hosts a department-level list fragment with no top bar. When a performance-centre item is
 * tapped, it opens the middle-level employee list for that item. The screen only closes when the
 * fragment reports that its dept tab is not selected.
 */
package com.lorsavio.yum.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.fragment.YumDeptLevelListFragment;

public class YumPlanDeptLevelListActivity extends CommonFragmentActivity {
    private YumDeptLevelListFragment deptFragment;

    @Override
    public void finishWithAnimation() {
        // When the dept tab is selected, or before the fragment exists, this call does nothing and
        // the screen stays open.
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
                // Returns true only for performance-centre items, after starting the next screen
                // with the item's guid and dept type; every other level returns false.
                if(item.getLevel() == YumAddressBookLevel.PerformanceCenter) {
                    YumPlanMiddleLevelEmpListActivity.start(YumPlanDeptLevelListActivity.this, item.getGuid(), item.getDeptType());
                    return true;
                }
                return false;
            }
        });
        return deptFragment;
    }

    @Override
    protected void onTopBarCreated(TopBar topBar) {
        // The fragment gets the whole screen, so the host's top bar is hidden and no title is
        // supplied.
        topBar.setVisibility(View.GONE);
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }
}
