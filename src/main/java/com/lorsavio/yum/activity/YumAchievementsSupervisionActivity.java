/*
 * Shows a supervisor's performance: summary figures plus one row per employee, fetched from the
 * "bs_kpi" endpoint with emp_type 2. Like the other achievement screens, it fills the base
 * activity's dataList and adapter. It takes the employee from local storage, or from the row
 * passed in tableInfo. Tapping a row opens the basic-level screen for that employee, so the
 * screens lead from manager to supervisor to employee.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAchievementsInfo;
import com.lorsavio.yum.bean.YumAchievementsTableInfo;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 督导 个人绩效
 */
public class YumAchievementsSupervisionActivity extends AbstractYumAchievementsActivity {

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_recycle_item_achievements_data_supervision;
    }

    @Override
    protected void convertItem(ViewHolder holder, final YumAchievementsTableInfo item, int position) {
        holder.setText(R.id.name, item.getEmp_name());
        // Blank volume, estimate and target values display as "0".
        holder.setText(R.id.sales_volume, !TextUtils.isEmpty(item.getSales_volume()) ? item.getSales_volume() : "0");
        holder.setText(R.id.sales_estimate, !TextUtils.isEmpty(item.getSales_estimate()) ? item.getSales_estimate() : "0");
        holder.setText(R.id.salesTarget, !TextUtils.isEmpty(item.getSales_target()) ? item.getSales_target() : "0");
        String completeRateStr = item.getComplete_rate();
        // Uses the same percent formatting as the manager screen: "0.92" is scaled to 92 and shown
        // with two decimals and "%".
        completeRateStr = StringUtils.formatDecimal(Float.valueOf(!TextUtils.isEmpty(completeRateStr) ? completeRateStr : "0") * 100, 2) + "%";
        holder.setText(R.id.complete_rate, completeRateStr);
        LinearLayout panelLayout = holder.getView(R.id.panel_layout);
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is passed under "EXTRA_DATA" so the basic-level screen queries this
                // employee. That screen then takes its emp_type from the row's role name.
                Intent intent = new Intent(context, YumAchievementsSalerActivity.class);
                intent.putExtra("EXTRA_DATA", item);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        showProgress("更新数据中...");
        JSONObject param = new JSONObject();
        // emp_type is fixed at 2, whether the screen is for the logged-in user or for a passed
        // row.
        param.put("emp_type", 2);
        if(tableInfo == null) {
            param.put("biz_guid", DbEditor.INSTANCE.getString("bizGuid",""));
            param.put("emp_guid", DbEditor.INSTANCE.getString("userGuid",""));
        } else {
            param.put("biz_guid", tableInfo.getEmp_biz_guid());
            param.put("emp_guid", tableInfo.getEmp_guid());
        }
        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                try {
                    dataList.clear();
                    // Parse failures are only printed. The finally block still refreshes, so the
                    // list then shows empty.
                    YumAchievementsInfo achievementsInfo = JSON.parseObject(result, YumAchievementsInfo.class);
                    if(achievementsInfo != null) {
                        showAchievements(achievementsInfo);
                        List<YumAchievementsTableInfo> list = achievementsInfo.getRows();
                        dataList.addAll(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        NetWorkMgr.INSTANCE.postJson(null,"bs_kpi", param.toJSONString(),resultParser,null,true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LinearLayout managerTablePanelView = (LinearLayout) findViewById(R.id.panel_supervision_table);
        managerTablePanelView.setVisibility(View.VISIBLE);
        TextView calcLogicView = (TextView) findViewById(R.id.calc_logic);
        // The formula text adds the basic-level staff deduction to sales over target times 60.
        calcLogicView.setText("计算逻辑：销量/目标✖60分+基层员工扣减分");
        TextView deductingScoreView = (TextView) findViewById(R.id.deducting_score);
        // The rule projects quarterly sales as sales / (days elapsed − 1) × total days. For
        // example, 100 units after 31 of 91 days gives 100 / 30 × 91 ≈ 303, which is at least 240
        // and adds 1 point. A projection under 135 subtracts 1 point.
        deductingScoreView.setText("基层员工扣减分：个人本季度销量/（已过天数-1）*总天数≥240台，+1分/人\n" +
                "个人本季度销量/（已过天数-1）*总天数＜135台，-1分/人");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTopBarTitle() {
        return "督导绩效";
    }
}
