/*
 * Shows a basic-level employee's performance: summary figures plus per-store sales rows fetched
 * from the "bs_kpi" endpoint. Like its sibling screens, it plugs into the base achievements
 * activity. It takes the employee from local storage, or from the passed row in tableInfo when
 * opened from another performance screen. initViews adapts the shared layout: it shows the sales
 * table header and the formula text, and hides the deduction and competition views.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAchievementsInfo;
import com.lorsavio.yum.bean.YumAchievementsTableInfo;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 基层 个人绩效
 */
public class YumAchievementsSalerActivity extends AbstractYumAchievementsActivity {

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_recycle_item_achievements_data_saler;
    }

    @Override
    protected void convertItem(ViewHolder holder, YumAchievementsTableInfo item, int position) {
        holder.setText(R.id.name, item.getStore_name());
        // Sales volume is shown as received, with no "0" fallback unlike the other screens.
        holder.setText(R.id.sales_volume, item.getSales_volume());
    }

    @Override
    protected void loadData() {
        showProgress("更新数据中...");
        JSONObject param = new JSONObject();
        if(tableInfo == null) {
            // emp_type is 3 for the shopping-guide role "导购" and 1 for any other role, including a
            // missing one.
            param.put("emp_type", "导购".equals(DbEditor.INSTANCE.getString("rolesName","")) ? 3 : 1);
            param.put("biz_guid", DbEditor.INSTANCE.getString("bizGuid",""));
            param.put("emp_guid", DbEditor.INSTANCE.getString("userGuid",""));
        } else {
            param.put("emp_type", "导购".equals(tableInfo.getRole_name()) ? 3 : 1);
            param.put("biz_guid", tableInfo.getEmp_biz_guid());
            param.put("emp_guid", tableInfo.getEmp_guid());
        }
        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                try {
                    dataList.clear();
                    YumAchievementsInfo achievementsInfo = JSON.parseObject(result, YumAchievementsInfo.class);
                    if(achievementsInfo != null) {
                        // Summary figures are shown before the rows are added.
                        showAchievements(achievementsInfo);
                        List<YumAchievementsTableInfo> list = achievementsInfo.getRows();
                        dataList.addAll(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a parse failure, so the list redraws empty instead of
                    // keeping stale rows.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        NetWorkMgr.INSTANCE.postJson(null,"bs_kpi", param.toJSONString(),resultParser,null,true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LinearLayout managerTablePanelView = (LinearLayout) findViewById(R.id.panel_saler_table);
        managerTablePanelView.setVisibility(View.VISIBLE);
        TextView calcLogicView = (TextView) findViewById(R.id.calc_logic);
        // The text states the score as sales divided by target, times 60 points.
        calcLogicView.setText("计算逻辑：销量/目标✖60分");
        TextView deductingScoreView = (TextView) findViewById(R.id.deducting_score);
        deductingScoreView.setVisibility(View.GONE);
        // competitionRatioView is inherited from the base activity.
        competitionRatioView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTopBarTitle() {
        return "个人绩效";
    }
}
