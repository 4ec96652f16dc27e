/*
 * Lets the user pick one person from two pages, a contacts list and a department page, shown in a
 * ViewPager kept in step with a radio group. Picking a user on either page returns that user as
 * JSON under the userinfo extra with RESULT_OK and closes the screen. onCreate must call initViews
 * before initFragments, because initFragments uses the pager and radio group that initViews looks
 * up.
 */
package com.lorsavio.lib.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.fragment.BaseUserSelectFragment;
import com.lorsavio.lib.common.fragment.IMContactsFragments;
import com.lorsavio.lib.common.fragment.IMDepartmentFragment;
import com.lorsavio.lib.component.adapter.FragmentListAdapter;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.ArrayList;

public class CommonUserSelectActivity extends BaseActivity {
    private FlowRadioGroup radioGroup;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments=new ArrayList<>();

    /**
     * The picked user comes back to the caller's onActivityResult with this request code.
     */
    public static void start(Activity activity,int requestCode){
        Intent intent=new Intent(activity,CommonUserSelectActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    private void initFragments(){

        IMContactsFragments fragment1=new IMContactsFragments();

        fragment1.setSearchEnabled(true);
        fragment1.setSelectedListener(new BaseUserSelectFragment.OnDataSelectedListener() {
            @Override
            public void onSelected(BaseActivity activity, IMUser dataItem) {
                // Both pages return the same extra in the same format, so callers need not know
                // which tab was used.
                String jsonString= JSON.toJSONString(dataItem);
                Intent intent=new Intent();
                intent.putExtra("userinfo",jsonString);
                setResult(Activity.RESULT_OK,intent);
                finishWithAnimation();
            }
        });

        IMDepartmentFragment fragment2=new IMDepartmentFragment();

        fragment2.setSearchEnabled(true);
        fragment2.setDeptClickable(true);
        fragment2.setShowAll(true);
        fragment2.setSelectedListener(new BaseUserSelectFragment.OnDataSelectedListener() {
            @Override
            public void onSelected(BaseActivity activity, IMUser dataItem) {
                String jsonString= JSON.toJSONString(dataItem);
                Intent intent=new Intent();
                intent.putExtra("userinfo",jsonString);
                setResult(Activity.RESULT_OK,intent);
                finishWithAnimation();
            }
        });

        // The order here fixes the index each radio button maps to: contacts at 0, departments at
        // 1.
        fragments.clear();
        fragments.add(fragment1);
        fragments.add(fragment2);
        // Pages brought back by the fragment manager have no selection listener, so drop them
        // and let the adapter show the pages created above.
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        for(Fragment restored:getSupportFragmentManager().getFragments()){
            if(restored instanceof IMContactsFragments||restored instanceof IMDepartmentFragment){
                transaction.remove(restored);
            }
        }
        // commitNow applies the removal at once, before the new adapter is attached below.
        transaction.commitNow();
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        // Sets the tab to match the pager's first page.
        radioGroup.checkById(R.id.radiobtn_content);
    }

    private void initViews(){
        TopBar topBar=findViewById(R.id.topBar);
        radioGroup=findViewById(R.id.radiogroup);
        viewPager=findViewById(R.id.viewPager);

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
                // If checkById notifies this listener, setting the page that is already current
                // does not fire onPageSelected again, so the two listeners do not loop.
                if(checkedId==R.id.radiobtn_content){
                    viewPager.setCurrentItem(0,true);
                }else if(checkedId==R.id.radiobtn_content2){
                    viewPager.setCurrentItem(1,true);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position==0){
                    radioGroup.checkById(R.id.radiobtn_content);
                }else if(position==1){
                    radioGroup.checkById(R.id.radiobtn_content2);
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
        setContentView(R.layout.activity_common_userselect);
        initViews();
        initFragments();
    }

}
