/*
 * Shows last week's, this week's and next week's visit plan reports in a ViewPager with three
 * NativeWebViewFragment pages. Each page loads a report for the employee using the launch params
 * plus a week_flag of -1, 0 or 1. The radio group and the pager update each other, so tapping a
 * button changes the page and swiping a page checks the matching button. The back button lets
 * pages 1 and 2 go back inside their fragment, and on page 0 it closes the activity.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.adapter.FragmentListAdapter;
import com.lorsavio.lib.component.fragment.NativeWebViewFragment;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

import java.util.ArrayList;

/**
 * 拜访计划页面
 */
public class YumVisitPlanReportActivity extends BaseActivity {
    private ViewPager viewPager;
    private FlowRadioGroup radioGroup;
    /**
     * The index order is 0 for last week, 1 for this week and 2 for next week. It matches the
     * radio buttons, the week_flag values and the page indexes in handleBack.
     */
    private ArrayList<NativeWebViewFragment> fragments = new ArrayList<>();
    private String employeeId;
    /**
     * Stays null when no params extra was passed; in that case the fragments get null and no
     * week_flag is set.
     */
    private JSONObject params;
    private void handleBack(){
        int index = viewPager.getCurrentItem();
        // On page 0 the activity always finishes. On pages 1 and 2 back is passed to that page's
        // fragment, so leaving the activity from those pages means going to page 0 first.
        if (index > 0 && index < fragments.size()) {
            NativeWebViewFragment f = fragments.get(index);
            f.goBack();
        } else {
            finishWithAnimation();
        }
    }

    public static void start(Context context, String employeeId, JSONObject params) {
        Intent intent = new Intent(context, YumVisitPlanReportActivity.class);
        intent.putExtra("EXTRA_DATA", employeeId);
        // With null params the extra is left out, and onCreate then leaves params as null.
        if(params!=null){
            intent.putExtra("param", params.toJSONString());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitplan);
        employeeId = getIntent().getStringExtra("EXTRA_DATA");
        String param = getIntent().getStringExtra("param");
        // A missing or empty extra is skipped, so JSON.parseObject is never called on it.
        if(!TextUtils.isEmpty(param)){
            this.params=JSON.parseObject(param);
        }
        initViews();
        // initViews must run first, because initFragments uses viewPager and radioGroup and relies
        // on the radio listener being registered already.
        initFragments();
    }

    private void initFragments() {
        NativeWebViewFragment lastWeek = new NativeWebViewFragment();
        if(params!=null) {
            // The same params object is given to all three pages, with week_flag overwritten
            // before each loadReport call; after this method it holds week_flag 1.
            params.put("week_flag", -1);
        }
        lastWeek.loadReport(employeeId,params);
        fragments.add(lastWeek);
        NativeWebViewFragment weekOfNow = new NativeWebViewFragment();
        if(params!=null) {
            params.put("week_flag", 0);
        }
        weekOfNow.loadReport(employeeId,params);
        fragments.add(weekOfNow);
        NativeWebViewFragment nextWeek = new NativeWebViewFragment();
        if(params!=null) {
            params.put("week_flag", 1);
        }
        nextWeek.loadReport(employeeId,params);
        fragments.add(nextWeek);

        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Checking the first button runs the radio listener registered in initViews, which shows
        // page 0, last week's plan.
        radioGroup.checkById(R.id.radiobtn_content);
    }

    private void initViews() {
        TopBar topBar=findViewById(R.id.visit_plan_topbar);
        RadioButton radioButton1=findViewById(R.id.radiobtn_content);
        RadioButton radioButton2=findViewById(R.id.radiobtn_content2);
        RadioButton radioButton3=findViewById(R.id.radiobtn_content3);
        radioGroup= findViewById(R.id.radiogroup);
        viewPager=findViewById(R.id.visit_plan_pager);

        topBar.setTitle("拜访计划查看");
        radioButton1.setText("上周计划");
        radioButton2.setText("本周计划");
        radioButton3.setText("下周计划");

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                handleBack();
            }

            @Override
            public void rightBtnClick() {
            }
        });
        // Each button selects the matching page with a smooth scroll.
        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                if (checkedId == R.id.radiobtn_content) {
                    viewPager.setCurrentItem(0, true);
                } else if (checkedId == R.id.radiobtn_content2) {
                    viewPager.setCurrentItem(1, true);
                } else if (checkedId == R.id.radiobtn_content3) {
                    viewPager.setCurrentItem(2, true);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio buttons in step with pages reached by swiping; positions other
                // than 0, 1 or 2 leave the selection unchanged.
                if(position==0){
                    radioGroup.checkById(R.id.radiobtn_content);
                }else if(position==1){
                    radioGroup.checkById(R.id.radiobtn_content2);
                }else if(position==2){
                    radioGroup.checkById(R.id.radiobtn_content3);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
