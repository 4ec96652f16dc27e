/*
 * Hosts a tree-selection fragment for positions within one region and hands results over through
 * static fields rather than intent extras. Callers call setRegionId before launching and read
 * getSelectedPositions after RESULT_OK; clearSelection resets both. The previous selection is
 * applied to the fragment when it is created, and onSelect stores the new list, clears the
 * fragment and finishes.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.yum.fragment.YumTreeSelectFragment;

import java.util.List;

/**
 * 岗位选择
 */
public class YumPositionSelectActivity extends CommonFragmentActivity {
    /**
     * Static, so the values outlive any one instance; regionId is read in createFragment, so it
     * must be set before launch.
     */
    private static String regionId;// 区域id
    private static List<JSONObject> selectedPositions;

    private YumTreeSelectFragment treeFragment;

    public static void clearSelection() {
        if (selectedPositions != null) {
            selectedPositions.clear();
            selectedPositions = null;
        }
        regionId = null;
    }

    public static List<JSONObject> getSelectedPositions() {
        return selectedPositions;
    }

    public static void setRegionId(String r) {
        regionId = r;
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }

    @Override
    protected void onTopBarCreated(TopBar topBar) {
        topBar.setVisibility(View.GONE);
    }

    @Override
    protected Fragment createFragment() {
        treeFragment = new YumTreeSelectFragment();
        treeFragment.setTitle("岗位选择");
        treeFragment.setHint("请输入名称");
        treeFragment.setMessage("请选择岗位");
        String url = "pssing-biz/notice/tree-nodes/positions?region_id=" + regionId;
        treeFragment.setInterfaceName(url);//树形数据接口
        // The prior selection is null on first use or after clearSelection.
        treeFragment.addSelected(selectedPositions);
        treeFragment.setListener(new YumTreeSelectFragment.OnSelectListener() {
            @Override
            public void onSelect(List<JSONObject> selectedRoles) {
                selectedPositions = selectedRoles;
                treeFragment.clear();
                setResult(RESULT_OK);
                finishWithAnimation();
            }
        });
        return treeFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Back is offered to the fragment first; only when handleBack returns false is the fragment
     * cleared and the screen closed, with no result set and selectedPositions left as it was.
     */
    public void clearAndFinish() {
        if (treeFragment != null && !treeFragment.handleBack()) {
            treeFragment.clear();
            finishWithAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        clearAndFinish();
    }
}
