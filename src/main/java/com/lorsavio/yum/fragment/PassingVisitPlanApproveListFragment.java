/*
 * Lists visit plans awaiting approval or already reviewed, depending on the status string, for the
 * current user. initData clears both base lists, requests the plans for the user id and status,
 * adds the parsed items to both lists on success and notifies the adapter on completion. Each row
 * shows plan date, submitter and submit time, and a tap opens the detail activity. Search keeps
 * the rows whose submitter name contains the typed text. setStatus must be called before the base
 * class runs initData, or the first load uses the default status.
 */
package com.lorsavio.yum.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.PassingVisitPlanApproveDetailActivity;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class PassingVisitPlanApproveListFragment extends AbstractDataListFragment<JSONObject> {


    @Override
    protected void convertItem(ViewHolder holder, final JSONObject item, int position) {
        // fastjson returns null for a missing key, so an absent field shows up as the text "null"
        // after the label.
        holder.setText(R.id.item_date,"计划日期："+item.getString("plan_date"));
        holder.setText(R.id.item_empname,"提交人："+item.getString("submit_emp"));
        holder.setText(R.id.item_time,"提交时间："+item.getString("data_time"));

        // The listener is replaced on every bind, so a recycled row always opens the item it
        // currently shows.
        holder.getConvertView().setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(activity, PassingVisitPlanApproveDetailActivity.class);

                intent.putExtra("EXTRA_TITLE","计划详情");
                // status is read when the row is tapped, so the flag is true only if status is
                // exactly "已审核" at that moment.
                intent.putExtra("param","已审核".equals(status));
                // Passes the item's nested "data" field through as a string, not the whole row
                // object.
                intent.putExtra("EXTRA_DATA",item.getString("data"));

                // Started from the host activity, so the result with request code 999 goes to the
                // activity's onActivityResult.
                activity.startActivityForResult(intent, 999);
            }
        });
    }
    /**
     * The status used in the query when setStatus is never called.
     */
    private String  status = "未审核";
    public void setStatus(String status){
        this.status = status;
    }

    @Override
    public void initData() {
        // Both lists are emptied first so a repeated load does not duplicate rows.
        filteredList.clear();
        dataList.clear();

        activity.showProgress("加载数据中...");

        NetResultParser async=new NetResultParser(activity);
         async.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                List<JSONObject> list = JsonUtils.parseObjectList(result);
                // An empty response leaves both lists empty, and the list shows no rows.
                if (list.size() > 0) {
                    filteredList.addAll(list);
                    dataList.addAll(list);
                }
            }
        });
        // The notify runs in the completion callback; the null check covers a load that completes
        // before initViews has built the adapter.
        async.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                if (PassingVisitPlanApproveListFragment.this.adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });


        // Example: with the default status the query ends in "&status=未审核" after the current
        // user's id.
        String url = "pssing-biz/visit-plan/get-visit-approval-data?emp_guid=" + BaseApplication.getCurrentUserId()+"&status="+status;
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, async);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void filterData(String content) {
        // Rebuilds filteredList from dataList each time, so narrowing and widening a search both
        // work from the full set.
        filteredList.clear();

        if(TextUtils.isEmpty(content)){
            filteredList.addAll(dataList);
        }
        else {
            for(JSONObject item: dataList){
                String name = item.getString("submit_emp");
                // A substring match: typing "ab" keeps a submitter "xaby". Items with an empty or
                // missing submitter never match a non-empty search.
                if(!TextUtils.isEmpty(name) && name.contains(content)){
                    filteredList.add(item);
                }
            }
        }

        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getTitle() {
        // A null title keeps the top bar as the layout defines it; see initViews.
        return null;
    }

    @Override
    protected String getSearchHint() {
        return "请输入姓名查询";
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.passing_list_item_visit_plan_approve_list;
    }
}
