/*
 * Shows a list of plan records for a date range, fetched from the server. Each row has history,
 * visit-record and edit actions, and some roles also get a summary report. loadData sends the date
 * panel's range, refills dataList (the full result) and displayList (the rows shown), then
 * refreshes the list. onSearchText rebuilds displayList from dataList by name or phone. The add
 * and edit forms are started with request code 99, and onActivityResult reloads when such a form
 * returns RESULT_OK, so saved changes appear. loadData reads dateView, which initViews assigns, so
 * the query needs initViews to have run first.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.lib.common.activity.AbstractDataListActivity;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumVisitUtils;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.Date;
import java.util.List;

/**
 * 猎人计划列表
 */

public class YumHunterPlanActivity extends AbstractDataListActivity<JSONObject> {

    /**
     * Date range panel. It is assigned in initViews and read by each loadData and by the query
     * button.
     */
    private DateTimeSelectionView dateView;

    @Override
    protected boolean isSearchVisible() {
        return false;
    }

    @Override
    protected void loadData() {
        showProgress("加载数据中...");

        NetQueryResultParser parser=new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo res) {
                // Both lists are cleared before the refill, so a reload replaces rows instead of
                // appending them. A null or empty result leaves both lists empty, and refreshList
                // still runs so the list shows that cleared state.
                dataList.clear();
                displayList.clear();
                List<JSONObject> list=res.fetchJsonListResult();
                if(list!=null&&!list.isEmpty()){
                    dataList.addAll(list);
                    displayList.addAll(list);
                }
                refreshList();
            }
        });
        // Both dates are formatted with the pattern yyyyMMdd, so the server receives eight-digit
        // year-month-day strings taken from the panel at the moment of the call.
        QueryInfo queryInfo=new QueryInfo.Builder("AC91426FE1B28D90E050840A06397638").addParameter("start_date",dateView.formatStartDateWith("yyyyMMdd")).addParameter("end_date",dateView.formatEndDateWith("yyyyMMdd")).build();
        NetQueryMgr.queryList(queryInfo,parser);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_list_item_hunter_plan;
    }

    @Override
    protected View getFooterView(ViewGroup parent) {
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.yum_activity_hunter_plan;
    }

    @Override
    protected void initViews() {
        super.initViews();
        dateView = findViewById(R.id.panel_dateview);
        TextView addView = findViewById(R.id.panel_add);
        // The start date defaults to the current date before any query is made.
        dateView.setStartdate(new Date());
        // The summary label is set only when isNotRepOrPurchaser is true. onRightBtnClick builds
        // the report for that label.
        if(YumVisitUtils.isNotRepOrPurchaser()){
            setRightText("汇总");
        }
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-form prefill copies the role name and the performance and accounting
                // center ids and names that login stored in DbEditor. Each value defaults to an
                // empty string when it is missing.
                JSONObject map = new JSONObject();
                String roleName = DbEditor.INSTANCE.getString("rolesName","");
                map.put("role_name", roleName);
                String perfCenterId = DbEditor.INSTANCE.getString("yum_performance_centerid","");
                map.put("perf_center_id", perfCenterId);
                String perfCenterName = DbEditor.INSTANCE.getString("yum_performance_center","");
                map.put("perf_center_name", perfCenterName);
                String acctgCenterId = DbEditor.INSTANCE.getString("yum_accounting_centerid","");
                map.put("acctg_center_id", acctgCenterId);
                String acctgCenter = DbEditor.INSTANCE.getString("yum_accounting_center","");
                map.put("acctg_center_name", acctgCenter);
                // Request code 99 ties this form to the reload in onActivityResult.
                CommonFormActivity.startFormWithObjectForResult(activity, "猎人计划", "2af068a8ea894450b544112748afa1ca", map,99);
            }
        });
        dateView.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
            @Override
            public void onQueryBtnClick(String startDate, String endDate) {
                // Resets the search text field before reloading for the chosen date range.
                searchLayout.setContent("");
                loadData();
            }
        });
    }

    @Override
    protected void convertItem(ViewHolder holder, final JSONObject item,int position) {
        holder.setText(R.id.item_name,"姓名："+item.getString("name"));
        holder.setText(R.id.item_phone,"电话号码："+item.getString("phone"));
        // getLongValue yields 0 when data_time is absent, so a missing time is formatted from 0
        // epoch milliseconds.
        holder.setText(R.id.item_time,"创建时间："+DateUtil.formatDateTimeMillis(item.getLongValue("data_time")));
        holder.getView(R.id.item_history_record).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent=new Intent(activity,PassingHistoryRecordActivity.class);
                intent.putExtra("EXTRA_TITLE","历史记录");
                // The history screen receives the row's guid under the key param.
                intent.putExtra("param",item.getString("guid"));
                startActivity(intent);
            }
        });
        holder.getView(R.id.item_visit_record).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                JSONObject object=new JSONObject();
                // The new visit record is linked to this row through visit_hunter_related_guid. It
                // is not started for a result, so returning from it does not reload this list.
                object.put("visit_hunter_related_guid",item.getString("guid"));
                CommonFormActivity.startFormWithObject(activity,"拜访记录","83b6d63e65614562b4b3054d71d4328a",object);
            }
        });

        holder.getView(R.id.item_edit).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The guid is written into the row's own JSONObject under MODIFY_GUID_KEY, so that
                // object in dataList keeps the key afterwards. Request code 99 makes a saved edit
                // trigger a reload.
                item.put(CommonFormActivity.MODIFY_GUID_KEY,item.getString("guid"));
                CommonFormActivity.launchFormWithOptions(activity,"猎人计划","2af068a8ea894450b544112748afa1ca",item,false,99);
            }
        });

    }

    @Override
    protected String getSearchHint() {
        return "请输入姓名查询";
    }

    @Override
    protected String getItemName() {
        return null;
    }

    @Override
    protected void onRightBtnClick() {
        // The report id and parameters are chosen by role, checked in this order: non-field staff
        // who are not business managers, then business managers, then supervisors. If no role
        // check matches, url stays null and no parameters are added.
        JSONObject map = new JSONObject();
        String acctgCenterId = DbEditor.INSTANCE.getString("yum_accounting_centerid","");
        String url = null;
        if (YumVisitUtils.isNotFieldStaff() && !YumVisitUtils.isBusinessManager()) {
            // With accounting center id 001 the report gets no parameters. Any other id is passed
            // as acctg_center_id.
            if("001".equals(acctgCenterId)){
                url = "122926e36b9f4258b975d10f3a898bd6";
            }else{
                map.put("acctg_center_id", acctgCenterId);
                url = "e2367057f304463db20af28bb1d28500";
            }
        } else if(YumVisitUtils.isBusinessManager()){
            // Business managers pass both their accounting and performance center ids. Supervisors
            // pass only the current user id as emp_id.
            map.put("acctg_center_id", acctgCenterId);
            String perfCenterId = DbEditor.INSTANCE.getString("yum_performance_centerid", "");
            map.put("perf_center_id", perfCenterId);
            url = "bab911bf42f24965ac7b337dc435b384";
        } else if(YumVisitUtils.isSupervisor()){
            map.put("emp_id", BaseApplication.getCurrentUserId());
            url = "85351cf60af1431eaa4cb8e0de625cf3";
        }
        NaviWebViewActivity.startDataReportFull(this,url, "猎人计划", map, false,true,false,true,false,false);
    }

    @Override
    protected void onSearchText(String searchText) {
        // An empty search copies all of dataList. Otherwise a row is kept when its name or phone
        // contains the text. Name is checked first, so a row matching on both is added only once.
        // For example, searching 138 keeps a row whose phone is 13800000000 even when its name
        // lacks 138.
        if(TextUtils.isEmpty(searchText)){
            displayList.addAll(dataList);
        }else{
            for(JSONObject object:dataList){
                String name=object.getString("name");
                String phone=object.getString("phone");
                if(!TextUtils.isEmpty(name)&&name.contains(searchText)){
                    displayList.add(object);
                }else if(!TextUtils.isEmpty(phone)&&phone.contains(searchText)){
                    displayList.add(object);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only forms started with 99 that finish with RESULT_OK cause a reload. A cancelled form
        // leaves the list as it is.
        if(requestCode==99&&resultCode== Activity.RESULT_OK){
            loadData();
        }
    }
}
