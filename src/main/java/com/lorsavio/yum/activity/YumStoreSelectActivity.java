/*
 * Lets the user pick a store from the list that YumStoreInfo supplies and returns it to the
 * caller. Entering search text swaps in the results of YumStoreInfo.queryLike, and empty text
 * restores the full list. Tapping a store returns it under RESULT_DATA with RESULT_OK and closes
 * the screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumStoreSelectActivity extends BaseActivity implements TopBarClickListener {
    /**
     * The adapter's backing list, cleared and refilled in place on every load or search.
     */
    private ArrayList<YumStoreInfo> storeList = new ArrayList<>();
    private CommonAdapter<YumStoreInfo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outorder);
        // initViews must run before loadAllStores, which calls notifyDataSetChanged on the adapter
        // created there.
        initViews();
        loadAllStores();
    }

    private void loadAllStores() {
        storeList.clear();
        List<YumStoreInfo> list = YumStoreInfo.getAll();
        storeList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        TopBar pTop = findViewById(R.id.out_order_topbar);
        ListView listView = findViewById(R.id.out_order_list);
        SearchLayoutView pSearch = findViewById(R.id.panel_search);
        String txt = getIntent().getStringExtra("EXTRA_TITLE");
        pTop.setTitle(txt == null ? "门店选择" : txt);
        pTop.setTopBarClickListener(this);
        // txt is reused for the "param" extra, which sets the search hint, with a default hint
        // when absent.
        txt = getIntent().getStringExtra("param");
        pSearch.setHint(txt == null ? "请输入门店名称或者编码" : txt);
        pSearch.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String txt) {
                // Empty search text reloads every store; any other text replaces the list with
                // queryLike's matches.
                if (TextUtils.isEmpty(txt)) {
                    loadAllStores();
                } else {
                    List<YumStoreInfo> list = YumStoreInfo.queryLike(txt);
                    storeList.clear();
                    storeList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(adapter = new CommonAdapter<YumStoreInfo>(this, R.layout.item_outplan_store, storeList) {
            @Override
            public void convert(ViewHolder holder, YumStoreInfo storeInfo, int pos) {
                StoreItemView pStoreItem = holder.getView(R.id.panel_storeitem);
                pStoreItem.setDistanceViewVisbile(false);
                pStoreItem.setStateViewVisbile(false);
                pStoreItem.bindStoreInfoWithState(YumStoreSelectActivity.this, storeInfo, 0, 0);
                pStoreItem.setCaptitalViewVisible(false);
                pStoreItem.setSaleTimeSegViewVisible(true);
                pStoreItem.setSaleTimeSegViewText("客户级别:" + storeInfo.getCustom_level());
                pStoreItem.setListener(new StoreItemView.OnItemClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent();
                        // putExtra accepts this object only because YumStoreInfo is Serializable
                        // or Parcelable; the caller reads it back from RESULT_DATA.
                        intent.putExtra("RESULT_DATA", storeInfo);
                        setResult(RESULT_OK, intent);
                        finishWithAnimation();
                    }
                });
            }
        });
    }

    /**
     * The back button closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void leftBtnClick() {
        finishWithAnimation();
    }

    @Override
    public void rightBtnClick() {

    }
}
