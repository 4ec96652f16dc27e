package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;
import com.lorsavio.yum.fragment.YumAddressBookFragment2;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes a notice (started by intent action "yum_notice_send", EXTRA_DATA = the notice guid): the
 * user picks regions, then posts within them, then the people to receive it in
 * YumAddressBookFragment2, which sends the push and calls finishAll. Leaving the region or post
 * choice without a selection closes the screen.
 */
public class YumNoticeSendActivity extends BaseActivity {

    private static final int REQUEST_REGION = 1;
    private static final int REQUEST_POSITION = 2;

    /**
     * Every open push screen, so finishAll can close them once the push went out.
     */
    private static final List<YumNoticeSendActivity> openActivities = new ArrayList<>();

    private String noticeGuid;
    private String regionIds;
    private YumAddressBookFragment2 personFragment;

    /**
     * Closes every open push screen.
     */
    public static void finishAll() {
        List<YumNoticeSendActivity> activities = new ArrayList<>(openActivities);
        for (YumNoticeSendActivity activity : activities) {
            activity.finishWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_simpleframe_withtop);
        openActivities.add(this);
        noticeGuid = getIntent().getStringExtra("EXTRA_DATA");

        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTitle("通知推送");
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        if (savedInstanceState == null) {
            // A fresh push starts from no earlier choice.
            YumRegionSelectActivity.clearCachedRegions();
            YumPositionSelectActivity.clearSelection();
            startActivityForResult(new Intent(this, YumRegionSelectActivity.class), REQUEST_REGION);
        } else {
            regionIds = joinGuids(YumRegionSelectActivity.getCachedRegions());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGION) {
            regionIds = joinGuids(YumRegionSelectActivity.getCachedRegions());
            if (resultCode != RESULT_OK || regionIds.isEmpty()) {
                finishWithAnimation();
                return;
            }
            YumPositionSelectActivity.setRegionId(regionIds);
            startActivityForResult(new Intent(this, YumPositionSelectActivity.class), REQUEST_POSITION);
        } else if (requestCode == REQUEST_POSITION) {
            String postIds = joinGuids(YumPositionSelectActivity.getSelectedPositions());
            if (resultCode != RESULT_OK || postIds.isEmpty()) {
                finishWithAnimation();
                return;
            }
            showPersonSelect(postIds);
        }
    }

    /**
     * The person picker brings its own top bar, so this screen's bar is hidden under it.
     */
    private void showPersonSelect(String postIds) {
        findViewById(R.id.panel_top).setVisibility(View.GONE);
        personFragment = new YumAddressBookFragment2();
        personFragment.setSourceGuid(noticeGuid);
        personFragment.setRegionId(regionIds);
        personFragment.setPostId(postIds);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.panel_frame, personFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The guids of the chosen tree nodes joined with commas; "" for none.
     */
    private static String joinGuids(List<JSONObject> items) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (JSONObject item : items) {
                String guid = item.getString("guid");
                if (guid == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(guid);
            }
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        // Back steps out of the picker's search or dept level first.
        if (personFragment != null && personFragment.handleBackPressed()) {
            return;
        }
        if (personFragment != null) {
            personFragment.clear();
        }
        finishWithAnimation();
    }

    @Override
    protected void onDestroy() {
        openActivities.remove(this);
        super.onDestroy();
    }
}
