/*
 * Fetches the current user's sale reports for the chosen date range and lists them, with a local
 * keyword filter over store name and device code. allRecords keeps the last server response.
 * filteredRecords is the adapter's backing list and holds the subset that matches the search box.
 * loadRecords refills both lists, while onSearch rebuilds only the second from the first. The date
 * selector's query button reloads from the server, but typing a keyword filters without a request.
 */
package com.lorsavio.yum.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.watermark.WatermarkHelper;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumSaleSubmitListActivity extends BaseActivity {

    private SearchLayoutView searchLayout;
    private DateTimeSelectionView dateSelector;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Replaced in place on each load; the search filter reads from it and never changes it.
     */
    private List<JSONObject> allRecords = new ArrayList<>();
    /**
     * Handed to the adapter, so it must be cleared and refilled in place rather than reassigned.
     */
    private List<JSONObject> filteredRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // initViews must run first. loadRecords reads dateSelector for the query dates, and its
        // callback uses searchLayout and adapter.
        initViews();
        loadRecords();
    }

    private void loadRecords() {
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(YumSaleSubmitListActivity.this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                List<JSONObject> records = JSON.parseArray(result, JSONObject.class);
                allRecords.clear();
                filteredRecords.clear();
                allRecords.addAll(records);
                filteredRecords.addAll(records);
                // With a keyword present, the search box is cleared instead of notifying the
                // adapter here. filteredRecords already holds every fetched record, which is what
                // an empty keyword selects.
                if(searchLayout.isContentEmpty()){
                    adapter.notifyDataSetChanged();
                }else {
                    searchLayout.setContent("");
                }
            }
        });
        // The range comes from dateSelector's formatted dates, giving a query such as
        // emp_id=U&start_date=S&end_date=E.
        String url = "pssing-biz/sales/query?emp_id=" + BaseApplication.getCurrentUserId()
                + "&start_date=" + dateSelector.getFormatStartDate()
                + "&end_date=" + dateSelector.getFormatEndDate();
        NetWorkMgr.INSTANCE.execCloudInterface(url, true, parser);
    }

    private void initViews() {
        View frame = findViewById(R.id.panel_frame);
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        ImageView emptyView = (ImageView) findViewById(R.id.panel_emptyview);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        dateSelector = (DateTimeSelectionView) findViewById(R.id.panel_timeview);

        // 水印
        WatermarkHelper.applyWatermark(YumSaleSubmitListActivity.this, frame, Color.WHITE);

        topBar.setTitle("上报记录查询");
        searchLayout.setHint("请输入门店名称或设备码");
        listView.setEmptyView(emptyView);
        dateSelector.setVisibility(View.VISIBLE);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        dateSelector.setQueryBtnListener(new DateTimeSelectionView.OnQueryBtnClickListener() {
            @Override
            public void onQueryBtnClick(String start, String end) {
                // The start and end arguments go unused; loadRecords reads the same range back
                // from dateSelector.
                loadRecords();
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                filteredRecords.clear();
                if(TextUtils.isEmpty(keyword)){
                    filteredRecords.addAll(allRecords);
                }else {
                    // Matching is a case-sensitive substring test on storeName, then on imei. A
                    // record lacking either field just fails that one test.
                    for(JSONObject record : allRecords){
                        String storeName = record.getString("storeName");
                        if(storeName != null && storeName.contains(keyword)){
                            filteredRecords.add(record);
                            // continue stops a record that matches on both fields from being added
                            // twice. For example, with keyword 12, store 'Shop 12' and a code
                            // containing 12 give one row.
                            continue;
                        }
                        String imei = record.getString("imei");
                        if(imei != null && imei.contains(keyword)){
                            filteredRecords.add(record);
                        }
                    }
                }
                // The listener is registered before the adapter is built below, so a search fired
                // in between finds adapter still null.
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter = new CommonAdapter<JSONObject>(YumSaleSubmitListActivity.this
                , R.layout.yum_item_salesubmit_list, filteredRecords){
            @Override
            public void convert(ViewHolder viewHolder, JSONObject item, int position)
            {
                TextView storeNameView = (TextView) viewHolder.getView(R.id.itemContentView);
                TextView imeiView = (TextView) viewHolder.getView(R.id.itemContentView2);
                TextView modelView = (TextView) viewHolder.getView(R.id.itemContentView3);
                TextView commissionView = (TextView) viewHolder.getView(R.id.itemContentView4);
                TextView timeView = (TextView) viewHolder.getView(R.id.itemContentView5);
                String model = item.getString("model");
                // Missing model or commission values show as empty text after their label rather
                // than as the word null.
                if(model == null){
                    model = "";
                }
                String commission = item.getString("commission");
                if(commission == null){
                    commission = "";
                }
                storeNameView.setText(item.getString("storeName"));
                imeiView.setText("串码: " + item.getString("imei"));
                modelView.setText("机型: " + model);
                commissionView.setText("提成: " + commission);
                timeView.setText("时间: " + item.getString("submitDate"));
            }
        };
        listView.setAdapter(adapter);
    }

}
