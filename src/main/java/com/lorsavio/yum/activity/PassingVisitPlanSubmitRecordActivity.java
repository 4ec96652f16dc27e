/*
 * Lists the current user's submitted visit plans with their approval outcome, one row per
 * submission, loaded by a single network request when the list loads.
 */
package com.lorsavio.yum.activity;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.activity.AbstractDataListActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * A plain record list; the search and right-button hooks do nothing here.
 */
public class PassingVisitPlanSubmitRecordActivity extends AbstractDataListActivity<JSONObject> {

    @Override
    protected void loadData() {
        // Results are appended to both displayList and dataList. The list is redrawn from the
        // parser's completion callback, which is set separately from the success handler.
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                List<JSONObject> dataList = JsonUtils.parseObjectList(result);
                // An empty result adds nothing and leaves both lists as they were.
                if(dataList.size()>0){
                    displayList.addAll(dataList);
                    PassingVisitPlanSubmitRecordActivity.this.dataList.addAll(dataList);
                }
            }
        });
        parser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
        String empGuid = BaseApplication.getCurrentUserId();
        // The current user id is sent as the emp_guid query parameter.
        String interfaceUrl = "pssing-biz/visit-plan/get-visit-submit-data?emp_guid=" + empGuid;
        NetWorkMgr.INSTANCE.execCloudInterface(interfaceUrl, false, parser);
    }

    @Override
    protected String getItemName() {
        return null;
    }

    @Override
    protected String getSearchHint() {
        return null;
    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    protected void onSearchText(String text) {}

    @Override
    protected void onRightBtnClick() {}

    @Override
    protected void convertItem(ViewHolder holder, JSONObject item, int position) {
        // Each row shows the planned range as min~max visit date, then the submit and approval
        // times, the result status and the approver's name.
        holder.setText(R.id.item_date, "计划日期：" + item.getString("min_visit_date") + "~" + item.getString("max_visit_date"));
        holder.setText(R.id.item_submittime, "提交时间：" + item.getString("data_time"));
        holder.setText(R.id.item_approvedtime, "审批时间：" + item.getString("approval_time"));
        holder.setText(R.id.item_approvedstatus, "审批结果：" + item.getString("status"));
        holder.setText(R.id.item_approvedperson, "审批人：" + item.getString("approval_name"));
    }

    @Override
    protected View getFooterView(ViewGroup parent) {
        return null;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.passing_list_item_visit_plan_submit_record;
    }
}
