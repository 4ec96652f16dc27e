/*
 * Lists history visit records for the plan guid passed in the "param" extra. loadData runs a
 * server query by fixed id and refills both the full and displayed lists. convertItem fills each
 * row with submit time, visitor and post. Tapping a row opens the "拜访记录" form with that row's
 * JSON. The remaining hooks return null or do nothing.
 */
package com.lorsavio.yum.activity;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.lib.common.activity.AbstractDataListActivity;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class PassingHistoryRecordActivity extends AbstractDataListActivity<JSONObject> {

    @Override
    protected void loadData() {
        showProgress("加载数据中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo resultInfo) {
                // Both lists are cleared first so a reload replaces rather than appends. A null
                // result still refreshes, leaving the list empty.
                dataList.clear();
                displayList.clear();
                List<JSONObject> list = resultInfo.fetchJsonListResult();
                if(list != null){
                    dataList.addAll(list);
                    displayList.addAll(list);
                }
                refreshList();
            }
        });
        QueryInfo queryInfo = new QueryInfo.Builder("a8143daf3b5c11ebb54a0c42a1f03496")
                .addParameter("hunter_plan_guid", getIntent().getStringExtra("param")).build();
        NetQueryMgr.queryList(queryInfo, parser);
    }

    @Override
    protected void convertItem(ViewHolder holder, JSONObject item, int position) {
        // data_time is read as epoch milliseconds; fastjson's getLongValue yields 0 when the key
        // is absent.
        holder.setText(R.id.item_time, "提交时间：" + DateUtil.formatDateTimeMillis(item.getLongValue("data_time")));
        holder.setText(R.id.item_person, "拜访人员：" + item.getString("visit_person_name"));
        holder.setText(R.id.item_post, "拜访岗位：" + item.getString("visit_person_post"));

        // The debounced listener drops rapid repeat taps, so one tap opens one form.
        holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                CommonFormActivity.launchFormWithLogic(activity, "拜访记录", "83b6d63e65614562b4b3054d71d4328a", item, null, null,
                        true, false, null,
                        false);
            }
        });
    }

    @Override
    protected View getFooterView(ViewGroup parent) {
        return null;
    }

    @Override
    protected String getItemName() {
        return null;
    }

    @Override
    protected void onRightBtnClick() {

    }

    @Override
    protected String getSearchHint() {
        return null;
    }

    @Override
    protected void onSearchText(String searchStr) {

    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_list_item_history_record;
    }
}
