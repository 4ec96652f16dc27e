/*
 * Hosts a tree picker that the user navigates to choose regions, and hands the chosen list back
 * through a static field rather than through the result intent. createFragment builds the picker
 * with the current user's region-tree path and preselects the previous choice. On selection it
 * stores the items in cachedRegions, sets RESULT_OK and finishes. Callers then read
 * getCachedRegions and can reset it with clearCachedRegions. Back presses go first to the fragment
 * so it can handle them; the activity finishes only if the fragment does not.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.yum.fragment.YumTreeSelectFragment;

import java.util.List;

/**
 * 区域选择界面
 */
public class YumRegionSelectActivity extends CommonFragmentActivity {
    /**
     * Static, so the last selection outlives this activity and is shared with every caller in the
     * process until clearCachedRegions runs; it is null before the first selection.
     */
    private static List<JSONObject> cachedRegions;

    private YumTreeSelectFragment treeFragment;

    public static void clearCachedRegions() {
        if (cachedRegions != null) {
            // clear() empties the list object itself, so any other holder of the same reference
            // also sees it become empty.
            cachedRegions.clear();
            cachedRegions = null;
        }
    }

    public static List<JSONObject> getCachedRegions() {
        return cachedRegions;
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }

    @Override
    protected Fragment createFragment() {
        treeFragment = new YumTreeSelectFragment();
        treeFragment.setTitle("区域选择");
        treeFragment.setHint("请输入名称");
        treeFragment.setMessage("请选择区域");

        String url = "pssing-biz/notice/tree-nodes/region?emp_id=" + BaseApplication.getCurrentUserId();
        treeFragment.setInterfaceName(url);
        // Preselects the previous choice; on the first open this passes null.
        treeFragment.addSelected(cachedRegions);

        treeFragment.setListener(new YumTreeSelectFragment.OnSelectListener() {
            @Override
            public void onSelect(List<JSONObject> items) {
                // The result is returned only through this static field, because setResult below
                // carries no data intent.
                cachedRegions = items;
                treeFragment.clear();

                setResult(RESULT_OK);
                finishWithAnimation();
            }
        });

        return treeFragment;
    }

    @Override
    protected void onTopBarCreated(TopBar topBar) {
        // The base top bar is hidden and getTopBarTitle returns null, so the fragment supplies its
        // own title "区域选择".
        topBar.setVisibility(View.GONE);
    }

    public void closeTreeSelect() {
        if (treeFragment != null) {
            // Lets the fragment consume the back press first; the activity clears the picker and
            // finishes only when handleBack returns false.
            boolean handled = treeFragment.handleBack();
            if (!handled) {
                treeFragment.clear();
                finishWithAnimation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system never finishes the activity directly; when
        // treeFragment is null, back does nothing.
        closeTreeSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
