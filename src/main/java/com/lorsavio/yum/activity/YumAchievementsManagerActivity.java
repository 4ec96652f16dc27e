/*
 * Lists employee performance rows for the current user from a server query and shows the manager
 * header table. The base activity drives the screen, and this subclass fills in the parts: the row
 * layout, the binding of each YumAchievementsTableInfo row, the fetch into the shared dataList,
 * and the title. Tapping a row opens either the supervision screen or the basic-level screen for
 * that employee, chosen by the row's role name.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAchievementsTableInfo;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * 业务经理 员工绩效
 */
public class YumAchievementsManagerActivity extends AbstractYumAchievementsActivity {

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_recycle_item_achievements_data_manager;
    }

    @Override
    protected void convertItem(ViewHolder holder, final YumAchievementsTableInfo item, int position) {
        holder.setText(R.id.emp_name, item.getEmp_name());
        holder.setText(R.id.role_name, item.getRole_name());
        // Blank score, volume and target values display as "0".
        holder.setText(R.id.score, !TextUtils.isEmpty(item.getScore()) ? item.getScore() : "0");
        holder.setText(R.id.sales_volume, !TextUtils.isEmpty(item.getSales_volume()) ? item.getSales_volume() : "0");
        holder.setText(R.id.sales_target, !TextUtils.isEmpty(item.getSales_target()) ? item.getSales_target() : "0");
        String completeRateStr = item.getComplete_rate();
        // complete_rate arrives as a fraction and is scaled by 100, formatted to two decimals and
        // given a percent sign, so "0.8537" becomes 85.37 and shows as "85.37%". A blank rate is
        // treated as 0, and a non-numeric rate makes Float.valueOf throw NumberFormatException.
        completeRateStr = StringUtils.formatDecimal(Float.valueOf(!TextUtils.isEmpty(completeRateStr) ? completeRateStr : "0") * 100, 2) + "%";
        holder.setText(R.id.complete_rate, completeRateStr);
        LinearLayout panelLayout = holder.getView(R.id.panel_layout);
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The supervisor role "督导" opens the supervision screen. Any other role, including
                // null, opens the basic-level screen.
                if("督导".equalsIgnoreCase(item.getRole_name())) {
                    intent = new Intent(context, YumAchievementsSupervisionActivity.class);
                } else {
                    intent = new Intent(context, YumAchievementsSalerActivity.class);
                }
                // The row is passed under "EXTRA_DATA". Both target screens build their request
                // from tableInfo when it is non-null, and from the logged-in user otherwise.
                intent.putExtra("EXTRA_DATA", item);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void loadData() {
        showProgress("更新数据中...");
        NetQueryResultParser resultParser = new NetQueryResultParser(context);
        resultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo result) {
                try {
                    // The list is cleared inside the callback, so the old rows stay visible until
                    // a response arrives. A parse exception is only printed.
                    dataList.clear();
                    List<YumAchievementsTableInfo> list = result.fetchArrayResult(YumAchievementsTableInfo.class);
                    dataList.addAll(list);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The query is parameterised by the tenant and by the current user's id.
        QueryInfo queryInfo = new QueryInfo.Builder("9E29FC2CD39A41AD9906AC86744AD6B4")
            .addParameter("tenantId", BaseApplication.getTenantId())
            .addParameter("empGuid", BaseApplication.getCurrentUserId())
            .build();
        NetQueryMgr.queryList(queryInfo, resultParser);
    }

    @Override
    protected void initViews() {
        // super runs first, so the base layout is in place before these panels are looked up.
        super.initViews();
        LinearLayout managerTablePanelView = (LinearLayout) findViewById(R.id.panel_manager_table);
        // Shows the manager column header and hides the frame panel.
        managerTablePanelView.setVisibility(View.VISIBLE);
        LinearLayout frameLayoutView = (LinearLayout) findViewById(R.id.panel_frame);
        frameLayoutView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTopBarTitle() {
        return "员工绩效";
    }
}
