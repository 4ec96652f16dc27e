/*
 * Shows the stores linked to one employee and lets the user narrow them with a search box. start()
 * passes the employee id as an intent extra, and onCreate reads it back, builds the views and then
 * requests the store list. The result is kept twice: allStores holds every store returned, and
 * displayStores, which the list adapter is built over, holds the subset matching the current
 * search text. filterStores rebuilds displayStores from allStores, so searching never sends
 * another request.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;

/**
 * 人员门店列表
 */
public class YumEmpStoreListActivity extends BaseActivity implements TopBarClickListener {
    /**
     * Employee id read from the "EXTRA_DATA" extra and appended as-is to the emp_id query
     * parameter in loadStores.
     */
    private String empId;
    private CommonAdapter<YumStoreInfo> storeAdapter;
    /**
     * The adapter was given this list object, so it is cleared and refilled in place, never
     * replaced; a new list would not reach the adapter.
     */
    private ArrayList<YumStoreInfo> displayStores = new ArrayList<>();
    /**
     * Full result of the last load; the source that filterStores searches.
     */
    private ArrayList<YumStoreInfo> allStores = new ArrayList<>();


    /**
     * Keeps stores whose name or code contains the filter as a case-sensitive substring, in
     * allStores order. For example, filter "12" keeps a store whose name lacks it but whose code
     * is "S123". A null or empty filter restores every store.
     */
    private void filterStores(String filter) {
        displayStores.clear();
        if (TextUtils.isEmpty(filter)) {
            displayStores.addAll(allStores);
        } else {
            for (YumStoreInfo store : allStores) {
                String storeName = store.getName();

                if (storeName != null) {
                    if (storeName.contains(filter)) {
                        displayStores.add(store);
                        // Skipping the code test means a store matching on both name and code is
                        // listed only once.
                        continue;
                    }
                }

                String storeCode = store.getCode();
                if (storeCode != null) {
                    if (storeCode.contains(filter)) {
                        displayStores.add(store);
                        continue;
                    }
                }
            }
        }
        // Needed after changing displayStores in place; without it the ListView keeps drawing the
        // old rows.
        storeAdapter.notifyDataSetChanged();
    }

    /**
     * The "EXTRA_DATA" key must match the one onCreate reads.
     */
    public static void start(Context context, String empId) {
        Intent intent = new Intent(context, YumEmpStoreListActivity.class);
        intent.putExtra("EXTRA_DATA", empId);
        context.startActivity(intent);
    }

    /**
     * Clears both lists and refills them from the JSON array, one YumStoreInfo per element. Search
     * text typed before the response arrives is not reapplied, so the list then shows every store.
     * The success callback notifies storeAdapter, so this must run after initViews has created it.
     */
    private void loadStores() {
        showProgress("加载界面中...");
        NetResultParser npr = new NetResultParser(this);
        npr.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonString) {
                displayStores.clear();
                allStores.clear();
                JSONArray objs = JSON.parseArray(jsonString);
                for (int i = 0; i < objs.size(); i++) {
                    JSONObject obj = objs.getJSONObject(i);
                    YumStoreInfo store = new YumStoreInfo(obj);
                    // The same object goes into both lists, so filtered and full lists share
                    // instances.
                    displayStores.add(store);
                    allStores.add(store);
                }
                storeAdapter.notifyDataSetChanged();
            }
        });
        String endpoint = NetConfig.getCloudBaseUrl();
        String url = "pssing-biz/v2/emp-store?emp_id=" + empId;
        NetWorkMgr.INSTANCE.execCloudInterface(endpoint, url, false, npr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);

        empId = getIntent().getStringExtra("EXTRA_DATA");

        // initViews runs first because it creates storeAdapter, which the load callback notifies.
        initViews();
        loadStores();
    }

    private void initViews() {
        TopBar mTopBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        // 标题
        if (title == null) {
            // Falls back to a default heading when no title has been set.
            title = "门店列表";
        }
        mTopBar.setTitle(title);
        mTopBar.setTopBarClickListener(this);

        // 列表
        listView.setEmptyView(emptyView);

        // 搜素栏
        String param = getIntent().getStringExtra("param");
        // An optional "param" extra replaces the default search hint.
        if (param == null) {
            param = "请输入门店名称或者编码";
        }
        searchLayout.setHint(param);
        // Searching filters locally over allStores; no request is sent.
        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                filterStores(text);
            }
        });

        // 列表适配器 And 将其和列表绑定
        storeAdapter = new CommonAdapter<YumStoreInfo>(this, R.layout.item_outplan_store, displayStores) {
            @Override
            public void convert(ViewHolder holder, YumStoreInfo store, int position) {
                StoreItemView vSchItem = (StoreItemView) holder.getView(R.id.panel_storeitem);
                vSchItem.setDistanceViewVisbile(false);
                vSchItem.setStateViewVisbile(false);
                vSchItem.bindStoreInfoWithState(YumEmpStoreListActivity.this, store, 0, 0);
                vSchItem.setCaptitalViewVisible(false);

                // The sale-time line is reused to show the customer level, e.g. "客户级别:A".
                vSchItem.setSaleTimeSegViewVisible(true);
                vSchItem.setSaleTimeSegViewText("客户级别:" + store.getCustom_level());
            }
        };
        listView.setAdapter(storeAdapter);
    }

    @Override
    public void leftBtnClick() {
        // The back button closes the page; the right button has no action.
        finishWithAnimation();
    }

    @Override
    public void rightBtnClick() {

    }
}
