/*
 * Shows the current user's customers, fetched from a cloud interface, and each row opens that
 * customer's order list. loadData fills both dataList and displayList from the response.
 * onSearchText appends entries from dataList to displayList. The AbstractDataListActivity base
 * owns those lists and the adapter, and decides when these hooks run. Search is hidden on this
 * screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.text.TextUtils;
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

public class YumCustomerListActivity extends AbstractDataListActivity<JSONObject> {

    @Override
    protected void onRightBtnClick() {
    }

    @Override
    protected boolean isSearchVisible() {
        return false;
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
    protected void convertItem(ViewHolder viewHolder, final JSONObject item, int position) {
        viewHolder.setText(R.id.item_name, item.getString("customerName"));
        viewHolder.setText(R.id.item_level, "客户级别："+item.getString("customerLevel"));
        viewHolder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer id is passed under the "param" extra.
                Intent intent = new Intent(activity, YumCustomerOrderListActivity.class);
                intent.putExtra("param", item.getString("customerId"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.yum_list_item_customer_list;
    }

    @Override
    protected View getFooterView(ViewGroup viewGroup) {
        return null;
    }

    /**
     * Only appends to displayList and never clears it itself. Matching is a substring test on
     * customerName, so an empty name never matches a non-empty key. Example: with names "一号店" and
     * "总部", the key "店" adds only the first.
     */
    @Override
    protected void onSearchText(String s) {
        if(TextUtils.isEmpty(s)) {
            displayList.addAll(dataList);
        } else {
            for(JSONObject object : dataList) {
                String customerName = object.getString("customerName");
                if(!TextUtils.isEmpty(customerName)) {
                    if(customerName.contains(s)) {
                        displayList.add(object);
                    }
                }
            }
        }
    }

    @Override
    protected void loadData() {
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // Both lists are cleared before refilling, so a reload replaces the rows instead
                // of adding to them, and displayList starts as an unfiltered copy.
                dataList.clear();
                displayList.clear();
                List<JSONObject> datas = JsonUtils.parseObjectList(result);
                dataList.addAll(datas);
                displayList.addAll(datas);
                refreshList();
            }
        });

        // The current user id goes in as the emp_id query parameter, which selects whose customers
        // are returned.
        String method = "pssing-biz/v2/remote/getCusList"+"?emp_id="+ BaseApplication.getCurrentUserId();
        NetWorkMgr.INSTANCE.execCloudInterface(method, false, parser);
    }
}
