/*
 * Shows approval lists on four pages, one ApproveListFragment for each type from 0 to 3 (start,
 * need-do, done and copy, by the radio ids), switched by a ViewPager and a radio group. onCreate
 * binds the views and their listeners first, then builds the fragments and sets the pager adapter.
 * Index i of the fragments list, pager position i and the i-th radio button all refer to the same
 * list type, and each listener maps one to the other.
 */
package com.lorsavio.workflow.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.adapter.FragmentListPagerAdapter;
import com.lorsavio.workflow.fragment.ApproveListFragment;

import java.util.ArrayList;
import java.util.List;

public class ApproveListActivity extends BaseActivity {
    /**
     * The order of this list fixes the pager positions: 0 start, 1 need-do, 2 done, 3 copy.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPager pager;
    private FlowRadioGroup radioGroup;

    private ApproveListFragment startFragment;
    private ApproveListFragment needDoFragment;
    private ApproveListFragment doneFragment;
    private ApproveListFragment copyFragment;

    /**
     * Must run after initViews, which assigns pager; the type passed to setType equals the
     * fragment's page index.
     */
    private void initPager() {
        this.startFragment=new ApproveListFragment();
        this.startFragment.setType(0);
        this.needDoFragment=new ApproveListFragment();
        this.needDoFragment.setType(1);
        this.doneFragment=new ApproveListFragment();
        this.doneFragment.setType(2);
        this.copyFragment=new ApproveListFragment();
        this.copyFragment.setType(3);

        fragments.add(this.startFragment);
        fragments.add(this.needDoFragment);
        fragments.add(this.doneFragment);
        fragments.add(this.copyFragment);
        // The adapter keeps this list itself, and the fragments stay added even when their pages
        // are destroyed.
        FragmentListPagerAdapter pagerAdapter=new FragmentListPagerAdapter(getSupportFragmentManager(),fragments);
        pager.setAdapter(pagerAdapter);
    }

    private void initViews()
    {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTitle(title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        radioGroup=(FlowRadioGroup)findViewById(R.id.radiogroup);
        pager=(ViewPager)findViewById(R.id.approve_pager);

        // Keep the radio buttons and the pager pages in sync both ways
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // Maps radio id to page: a tap on the need-do button, for example, moves the pager
                // to position 1 with a smooth scroll; unknown ids are ignored.
                if(checkedId==R.id.radiobtn_start)
                {
                    pager.setCurrentItem(0,true);
                }else if(checkedId==R.id.radiobtn_need_do)
                {
                    pager.setCurrentItem(1,true);
                }else if(checkedId==R.id.radiobtn_done)
                {
                    pager.setCurrentItem(2,true);
                }else if(checkedId==R.id.radiobtn_copy)
                {
                    pager.setCurrentItem(3,true);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps page to radio id, the reverse of the map above, so a swipe to position 2
                // checks the done button.
                if(position==0)
                {
                    radioGroup.checkById(R.id.radiobtn_start);
                }else if(position==1)
                {
                    radioGroup.checkById(R.id.radiobtn_need_do);
                }else if(position==2)
                {
                    radioGroup.checkById(R.id.radiobtn_done);
                }else if(position==3)
                {
                    radioGroup.checkById(R.id.radiobtn_copy);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_list);
        initViews();
        // initPager runs second because it needs the pager found in initViews.
        initPager();
    }
}
