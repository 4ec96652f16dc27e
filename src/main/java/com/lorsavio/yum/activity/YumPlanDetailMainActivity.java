/*
 * Shows plan details for one data id and type as three tabs, each its own
 * YumPlanDetailMainFragment in the same container. The radio group drives showTab, and the second
 * tab is selected on start. A tab's fragment is created and added on first selection, then only
 * shown or hidden, so each keeps its state while the others are hidden. On finish, every fragment
 * that was created is disposed.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;

import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.fragment.YumPlanDetailMainFragment;

public class YumPlanDetailMainActivity extends BaseActivity {
    /**
     * Both come from the intent (EXTRA_TYPE defaults to 0) and are passed unchanged to every tab
     * fragment.
     */
    private int dataType;
    private String dataId;
    private FlowRadioGroup tabGroup;
    private YumPlanDetailMainFragment contentFragment;
    private YumPlanDetailMainFragment content2Fragment;
    private YumPlanDetailMainFragment content3Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are not restored: the tab check below adds them again.
        super.onCreate(null);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_plan_detail_main);
        dataId = getIntent().getStringExtra("EXTRA_DATA");
        dataType = getIntent().getIntExtra("EXTRA_TYPE",0);

        initViews();

        // Checking the middle button fires the listener, which runs showTab(1) and adds the first
        // fragment.
        tabGroup.checkById(com.lorsavio.yum.R.id.radiobtn_content2);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.topBar);
        tabGroup = findViewById(com.lorsavio.yum.R.id.radiogroup);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        tabGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                if(checkedId == com.lorsavio.yum.R.id.radiobtn_content) {
                    showTab(0);
                }
                else if(checkedId == com.lorsavio.yum.R.id.radiobtn_content2) {
                    showTab(1);
                }
                else if(checkedId == com.lorsavio.yum.R.id.radiobtn_content3) {
                    showTab(2);
                }
            }
        });
    }

    /**
     * Index 0, 1 or any other value picks the first, second or third fragment. Each fragment is
     * created at most once and stored in its field, so a null field means it was never added.
     */
    private void showTab(int index) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(index == 0) {
            if(contentFragment == null) {
                contentFragment = new YumPlanDetailMainFragment();
                // The first argument does not follow the tab order: tab 0 passes 1, tab 1 passes
                // 0, and tab 2 passes 2.
                contentFragment.setParams(1,dataType,dataId);
                transaction.add(com.lorsavio.yum.R.id.contentPanel, contentFragment);
            }
            else
                transaction.show(contentFragment);

            if(content2Fragment != null)
                transaction.hide(content2Fragment);

            if(content3Fragment != null)
                transaction.hide(content3Fragment);
        }
        else if(index == 1) {
            if(content2Fragment == null) {
                content2Fragment = new YumPlanDetailMainFragment();
                content2Fragment.setParams(0,dataType,dataId);
                transaction.add(com.lorsavio.yum.R.id.contentPanel, content2Fragment);
            }
            else
                transaction.show(content2Fragment);

            if(contentFragment != null)
                transaction.hide(contentFragment);

            if(content3Fragment != null)
                transaction.hide(content3Fragment);
        }
        else {
            if(content3Fragment == null) {
                content3Fragment = new YumPlanDetailMainFragment();
                content3Fragment.setParams(2,dataType,dataId);
                transaction.add(com.lorsavio.yum.R.id.contentPanel, content3Fragment);
            }
            else
                transaction.show(content3Fragment);

            if(contentFragment != null)
                transaction.hide(contentFragment);

            if(content2Fragment != null)
                transaction.hide(content2Fragment);

        }
        // Allows the commit even after the activity's state is saved, so no exception is thrown in
        // that case, though the change may not be restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void finishWithAnimation() {
        // Disposal runs after the parent's finish, and only for fragments that were actually
        // created.
        super.finishWithAnimation();

        if(contentFragment != null) {
            contentFragment.dispose();
        }
        if(content2Fragment != null) {
            content2Fragment.dispose();
        }
        if(content3Fragment != null) {
            content3Fragment.dispose();
        }
    }
}
