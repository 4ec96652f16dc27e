/*
 * Lists one customer's orders for the chosen date range, fetched from a cloud endpoint, and
 * filters them locally by customer name. loadData fills both dataList and displayList from the
 * response. onSearchText copies matching rows from dataList into displayList. Tapping a row opens
 * an order-detail report built from that order's id and code.
 */
package com.lorsavio.yum.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.activity.AbstractDataListActivity;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class YumCustomerOrderListActivity extends AbstractDataListActivity<JSONObject> {

    @Override
    protected void onRightBtnClick() {

    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    protected boolean isDateVisible() {
        return true;
    }

    @Override
    protected String getSearchHint() {
        return "请输入客户名称";
    }

    @Override
    protected String getItemName() {
        return null;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_list_item_customer_order_list;
    }

    @Override
    protected void loadData() {
        showProgress("加载数据中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // Both lists are cleared before the new rows are added, so each reload replaces
                // the previous result instead of appending to it.
                dataList.clear();
                displayList.clear();
                List<JSONObject> itemList = JsonUtils.parseObjectList(result);
                dataList.addAll(itemList);
                displayList.addAll(itemList);
                refreshList();
            }
        });
        // The customer id arrives as the "param" extra, and it is appended to the query string
        // along with both formatted dates from dateTimeView.
        String customerId = getIntent().getStringExtra("param");
        String url = "pssing-biz/v2/remote/getOrder?customer_id=" + customerId + "&start_date=" + dateTimeView.getFormatStartDate() +
                "&end_date=" + dateTimeView.getFormatEndDate();
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, netResultParser);
    }

    @Override
    protected void onSearchText(String s) {
        // An empty query adds every loaded row to displayList without filtering.
        if (TextUtils.isEmpty(s)) {
            displayList.addAll(dataList);
            return;
        }

        for (JSONObject data : dataList) {
            String labelText = data.getString("customerName");//labelText 从实体类中获取的要显示的文字
            // Matching is a case-sensitive substring test on customerName, and rows with no name
            // never match; for example, query "A" keeps "ABC" but not "abc".
            if (!TextUtils.isEmpty(labelText) && labelText.contains(s)) {
                displayList.add(data);
            }
        }
    }

    @Override
    protected void convertItem(ViewHolder holder, final JSONObject item, int position) {
        holder.setText(R.id.item_orderno, "订单编码：" + item.getString("orderCode"));
        holder.setText(R.id.item_count, "台数：" + item.getString("quantity"));
        holder.setText(R.id.item_order_amount, "订单总额（元）：" + item.getString("total"));
        holder.setText(R.id.item_order_time, "订单时间：" + item.getString("orderTime"));

        // The listener captures this row's item, so a reused row view opens the order it currently
        // shows.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderId = item.getString("orderId");
                String orderCode = item.getString("orderCode");
                openOrderDetail(orderId,orderCode);
            }
        });
    }

    @Override
    protected View getFooterView(ViewGroup viewGroup) {
        return null;
    }

    private void openOrderDetail(String orderId,String orderCode) {
        JSONObject param = new JSONObject();
        param.put("order_id",orderId);
        param.put("order_code",orderCode);
        NaviWebViewActivity.startDataReportFull(this,
                "aff053f4c5e24291a35571fc65dd69ff", "订单明细", param, false, false, true, true, false, true);
    }
}
