/*
 * Shows one list of orders for a target and month, fetched once and then narrowed locally by
 * customer name. onCreate reads the query values from a JSON intent extra, builds the views and
 * adapter, then starts the request. The success callback refills two lists: allOrders keeps the
 * full result and filteredOrders holds what the list shows. Each search rebuilds filteredOrders
 * from allOrders without a new request. Tapping a row opens the order detail screen with that
 * row's data.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumOrderListActivity extends BaseActivity {
    private SearchLayoutView searchLayout;

    /**
     * Set once in onCreate from the JSON extra and only read when the request URL is built;
     * orderStatus is the only optional one.
     */
    private String targetType;
    private String targetId;
    private String statMonth;
    private String orderStatus;
    private CommonAdapter<JSONObject> adapter;

    /**
     * The adapter is built over this exact list instance, so it is only cleared and refilled,
     * never reassigned, or the list would stop reflecting changes.
     */
    private List<JSONObject> filteredOrders = new ArrayList<>();
    private List<JSONObject> allOrders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        String param = getIntent().getStringExtra("EXTRA_HTMLPARAM");
        // If the extra is missing or fails to parse, the four fields stay null, and string
        // concatenation later writes them into the query as the text "null".
        try {
            if (!TextUtils.isEmpty(param)) {
                JSONObject pObj = JSON.parseObject(param);

                targetType = pObj.getString("target_type");
                targetId = pObj.getString("target_id");
                statMonth = pObj.getString("stat_month");
                orderStatus = pObj.getString("order_status");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initViews must come first because the success callback in loadOrders uses both adapter
        // and searchLayout.
        initViews();

        loadOrders();
    }

    /**
     * Match is a case-sensitive substring test against allOrders: with names "Anna Li" and "Bo"
     * and keyword "Li", only the first row is kept. An empty keyword restores every order.
     */
    private void filterByCustomer(String content) {
        filteredOrders.clear();

        if(TextUtils.isEmpty(content)) {
            filteredOrders.addAll(allOrders);
        }
        else {
            for(JSONObject order : allOrders) {
                String customerName = order.getString("customerName");
                // Orders with no customerName never match a non-empty keyword.
                if(customerName != null && customerName.contains(content)) {
                    filteredOrders.add(order);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void loadOrders() {
        showProgress("数据加载中...");
        String url = NetConfig.getBaseUrl();
        // Values are concatenated without URL encoding, e.g.
        // target_type=a&target_id=b&stat_month=c, with order_status appended only when set.
        String call = "pssing-biz/cus-inv-stat/order-stat/orders?target_type="+targetType+"&target_id="+targetId+"&stat_month="+statMonth;
        if(!TextUtils.isEmpty(orderStatus)) {
            call += "&order_status=" + orderStatus;
        }
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                // Both lists are emptied first so a reload replaces the previous result instead of
                // appending to it.
                filteredOrders.clear();
                allOrders.clear();
                List<JSONObject> orders = JsonUtils.parseObjectList(data);
                filteredOrders.addAll(orders);
                allOrders.addAll(orders);

                // When a keyword is present, this branch does not notify the adapter itself; it
                // resets the search box to empty instead.
                if(searchLayout.isContentEmpty()) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    searchLayout.setContent("");
                }
            }
        });

        NetWorkMgr.INSTANCE.execCloudInterface(url,call,false,netResultParser);
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);
        searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);

        topBar.setTitle("订单信息");
        listView.setEmptyView(emptyView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyWord) {
                filterByCustomer(keyWord);
            }
        });

        adapter = new CommonAdapter<JSONObject>(this,R.layout.yum_list_item_orderquery, filteredOrders) {
            @Override
            protected void convert(ViewHolder holder, final JSONObject item, int pos) {

                TextView nameView = holder.getView(R.id.nameView);
                TextView timeView = holder.getView(com.lorsavio.lib.im.R.id.timeView);
                TextView orderNoView = holder.getView(R.id.orderNoView);
                TextView countView = holder.getView(R.id.countView);
                TextView amountView = holder.getView(R.id.amountView);
                TextView statusView = holder.getView(R.id.statusView);

                String time = item.getString("orderTime");
                String orderNo = item.getString("orderCode");
                String customerName = item.getString("customerName");
                String orderAmount = item.getString("orderAmount");
                String orderStatus = item.getString("orderStatus");
                String count = item.getString("itemsAmount");

                // Missing values become empty strings so the labels do not show the text "null";
                // customerName is left as returned.
                if(time == null) time = "";
                if(orderNo == null) orderNo = "";
                if(orderAmount == null) orderAmount = "";
                if(count == null) count = "";

                // Known status codes map to display labels; a missing or unrecognised status gets
                // the same label as waiting_payment.
                if("waiting_payment".equals(orderStatus)) {
                    orderStatus = "待付款";
                }
                else if("waiting_shipment".equals(orderStatus)) {
                    orderStatus = "待发货";
                }
                else if("dispatched".equals(orderStatus)) {
                    orderStatus = "已发货";
                }
                else if("signed".equals(orderStatus)) {
                    orderStatus = "已签收";
                }
                else if("deprecated".equals(orderStatus)) {
                    orderStatus = "已作废";
                }
                else {
                    orderStatus = "待付款";
                }

                nameView.setText(customerName);
                timeView.setText("下单日期: "+time);
                orderNoView.setText("订单编号: "+ orderNo);
                countView.setText("件数: "+count);
                amountView.setText("总额: "+orderAmount);
                statusView.setText(orderStatus);

                // The detail screen receives the order code as EXTRA_DATA and the whole row
                // serialised as JSON under "param".
                holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent(YumOrderListActivity.this, YumOrderDetailActivity.class);
                        intent.putExtra("EXTRA_DATA",item.getString("orderCode"));
                        intent.putExtra("param",item.toJSONString());
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
    }
}
