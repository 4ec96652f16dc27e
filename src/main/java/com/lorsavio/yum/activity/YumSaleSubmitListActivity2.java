/*
 * Looks up sales-report records by a serial code that the user types into the search box or scans.
 * The search button copies the box text into imei and calls querySalesByImei. The scan icon opens
 * ScanCodeActivity, and onActivityResult puts an accepted scan into imei and the box before making
 * the same call. A successful reply clears and refills dataList, the list handed to the adapter,
 * and then notifies the adapter. The adapter binds each JSONObject into six text lines.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.uuzuche.lib_zxing.activity.ScanCodeActivity;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 销量上报-列表界面
 */
public class YumSaleSubmitListActivity2 extends BaseActivity {
    /**
     * Search box: its text becomes imei when the button is pressed, and a scanned code is written
     * back into it.
     */
    private SearchLayoutView searchView;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Rows for the adapter; each successful query clears and refills this list.
     */
    private List<JSONObject> dataList = new ArrayList<>();
    /**
     * Code for the next query, set from the search box or from a scan before querySalesByImei
     * runs.
     */
    private String imei;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.common_querylist_layout2);
        // Must follow setContentView, because initViews looks up every view by id in that layout.
        initViews();
    }

    /**
     * 通过串码查询销量上报记录
     */
    private void querySalesByImei() {
        // A null or empty code shows a toast and returns, so no request is sent and the current
        // rows stay.
        if (TextUtils.isEmpty(imei)) {
            showErrorToast("请输入或扫描串码！");
            return;
        }
        showProgress("加载数据中...");
        NetResultParser resultParser = new NetResultParser(this);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // The reply body is parsed as a JSON array, and each element is kept as a
                // JSONObject that convert reads by key.
                List<JSONObject> list = JSON.parseArray(result,JSONObject.class);
                // Clearing first replaces earlier results instead of appending: a query with 3
                // records followed by one with 2 leaves 2 rows.
                dataList.clear();
                dataList.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
        // The code goes in as the imei query parameter of the v2 sales query path.
        String inter = "pssing-biz/sales/query/v2?imei="+imei;
        // Sends the request; only the success callback set above changes the list.
        NetWorkMgr.INSTANCE.execCloudInterface(inter,true,resultParser);
    }

    /**
     * 界面初始化
     */
    private void initViews(){
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        searchView = (SearchLayoutView) findViewById(R.id.panel_search);
        ImageView emptyView = (ImageView) findViewById(R.id.panel_emptyview);
        ListView panel_listview = (ListView) findViewById(R.id.panel_listview);
        topBar.setTitle("串码查询");
        searchView.setHint("请输入串码");
        searchView.setIconVisible(true);
        searchView.setSearchBtnText("查询");
        // The empty image shows while the adapter has no rows, for example before the first query
        // or after an empty reply array.
        panel_listview.setEmptyView(emptyView);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {}
        });

        searchView.setOnIconClickListener(new SearchLayoutView.OnIconClickListener(){
            @Override
            public void onClick() {
                Intent intent = new Intent(YumSaleSubmitListActivity2.this,ScanCodeActivity.class);
                // The request code 0x8af must equal the one checked in onActivityResult, or the
                // scan result is ignored.
                startActivityForResult(intent,0x8af);
            }
        });

        searchView.setOnSearchBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the box at press time, so the query uses whatever text is there now.
                imei = searchView.getContent();
                querySalesByImei();
            }
        });
        adapter = new CommonAdapter<JSONObject>(YumSaleSubmitListActivity2.this,R.layout.yum_item_salesubmit_list,dataList) {
            @Override
            public void convert(ViewHolder holder, JSONObject bean, int position) {
                TextView tvContent1 = (TextView)holder.getView(R.id.itemContentView);
                TextView tvContent2 = (TextView)holder.getView(R.id.itemContentView2);
                TextView tvContent3 = (TextView)holder.getView(R.id.itemContentView3);
                TextView tvContent4 = (TextView)holder.getView(R.id.itemContentView4);
                TextView tvContent5 = (TextView)holder.getView(R.id.itemContentView5);
                TextView tvContent6 = (TextView)holder.getView(R.id.itemContentView6);
                // Set visible on every bind, since this screen fills a sixth line with the
                // submitter name.
                tvContent6.setVisibility(View.VISIBLE);

                // Model and commission fall back to an empty string, so the line reads "机型: " and
                // not "机型: null". The other fields are used as returned.
                String model = bean.getString("model") == null? "":bean.getString("model");
                String commission = bean.getString("commission")==null? "":bean.getString("commission");
                tvContent1.setText(bean.getString("storeName"));
                tvContent2.setText("串码: " + bean.getString("imei"));
                tvContent3.setText("机型: "+model);
                tvContent4.setText("提成: "+commission);
                tvContent5.setText("时间: "+ bean.getString("submitDate"));
                tvContent6.setText("上报人名称: "+bean.getString("submitEmpName"));
            }
        };
        panel_listview.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan is used only when data is non-null, the request code is 0x8af, the result code is
        // 0x4bc and result_type is 1. Any other result is ignored.
        if (data != null){
            if (requestCode == 0x8af ){
                if (resultCode == 0x4bc){
                    int type = data.getIntExtra("result_type", 0);
                    if (type == 1){
                        // imei takes the scanned string even when it is empty, but the query runs
                        // only for a non-empty one.
                        imei = data.getStringExtra("result_string");
                        if (!TextUtils.isEmpty(imei) ){
                            // Shows the scanned code in the box, so a later button press queries
                            // the same code again.
                            searchView.setContent(imei);
                            querySalesByImei();
                            return;
                        }
                    }
                }
            }
        }
    }
}
