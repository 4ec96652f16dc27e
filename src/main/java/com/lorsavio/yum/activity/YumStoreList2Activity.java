/*
 * Lists every stored store in name order, narrows the list by store name or code as the user
 * searches, and opens a store's detail screen on tap. allStores holds the full set and
 * filteredStores holds what the adapter shows; filterStores rebuilds filteredStores from allStores
 * and then notifies the adapter. onCreate must call initViews before loadStores, because
 * loadStores ends in filterStores, which uses the adapter that initViews creates. The title comes
 * from the EXTRA_TITLE extra when present.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 门店列表
 */
public class YumStoreList2Activity extends BaseActivity {
    private com.zhy.adapter.abslistview.CommonAdapter<YumStoreInfo> adapter;
    /**
     * The full store list as loaded; only loadStores changes it, and every search filters from it.
     */
    private List<YumStoreInfo> allStores = new ArrayList<>();
    /**
     * The adapter holds this exact list, so it is changed in place with clear and add rather than
     * replaced; a new list object would not reach the adapter.
     */
    private List<YumStoreInfo> filteredStores = new ArrayList<>();

    /***
     * 加载门店列表
     */
    private void loadStores(){
        // Clearing first means a repeated load replaces the list instead of appending duplicates.
        allStores.clear();
        List<YumStoreInfo> allOrderByName = YumStoreInfo.getAllOrderByName();
        allStores.addAll(allOrderByName);
        // A null key shows every store.
        filterStores(null);
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        TopBar mTopBar = (TopBar) this.findViewById(R.id.panel_top);
        SearchLayoutView mSearchLayout = (SearchLayoutView) this.findViewById(R.id.panel_search);
        ListView mListView = (ListView) this.findViewById(R.id.panel_listview);
        View emptyView = this.findViewById(R.id.panel_emptyview);

        Intent intent = this.getIntent();
        String title_ = intent.getStringExtra("EXTRA_TITLE");
        // A missing extra falls back to the default store management title; an empty string extra
        // is used as given.
        String title = (title_ == null) ? "门店管理" : title_;
        mTopBar.setTitle(title);

        mListView.setEmptyView(emptyView);

        mTopBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                //do nothing
            }
        });

        mSearchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                // Every search filters again from allStores, so shortening or clearing the key
                // widens the list again.
                filterStores(key);
            }
        });

        adapter = new com.zhy.adapter.abslistview.CommonAdapter<YumStoreInfo>(this, R.layout.yum_list_item_storequery, filteredStores) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder viewHolder, final YumStoreInfo item, int position) {
                CommonImageView storeImageView = (CommonImageView) viewHolder.getView(R.id.store_image);
                storeImageView.setDefaultImageResId(R.drawable.storeicon_default);

                String storeName = item.getName();
                String storeAmount = item.getCapital();
                String storeMaster = item.getMaster();
                String storeAddr = item.getFull_addr();
                String storeImage = item.getImage();
                String storeRank = item.getStore_level();

                // Null fields become empty strings before binding, so the address line reads the
                // label alone instead of the label followed by "null".
                storeAmount = storeAmount == null ? "" : storeAmount;
                storeMaster = storeMaster == null ? "" : storeMaster;
                storeAddr = storeAddr == null ? "" : storeAddr;
                storeRank = storeRank == null ? "" : storeRank;
                storeName = storeName == null ? "" : storeName;

                viewHolder.setText(R.id.store_name, storeName);
                viewHolder.setText(R.id.store_amount, storeAmount);
                viewHolder.setText(R.id.store_master, storeMaster);
                viewHolder.setText(R.id.store_distance_pre, "等级: ");
                viewHolder.setText(R.id.store_distance, storeRank);
                viewHolder.setText(R.id.store_addr, "地址: " + storeAddr);

                storeImageView.loadImage(storeImage);
                // The listener is set on the row view at every bind, replacing the one from
                // whichever store the view showed before, and captures the final item so a tap
                // opens the store the row now shows. Taps go through onNoDoubleClick.
                viewHolder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // 跳转到门店详情页面
                        Intent intent = new Intent(YumStoreList2Activity.this, YumStoreDetailActivity.class);
                        // Only the store guid is passed, under EXTRA_DATA.
                        intent.putExtra("EXTRA_DATA", item.getGuid());
                        YumStoreList2Activity.this.startActivity(intent);
                    }
                });
            }
        };

        mListView.setAdapter(adapter);
    }

    /**
     * 过滤门店列表
     */
    private void filterStores(String key) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one shows all stores.
        if (TextUtils.isEmpty(key)) {
            filteredStores.clear();
            filteredStores.addAll(allStores);
        } else {
            filteredStores.clear();
            for (YumStoreInfo store :allStores) {
                String storeName = store.getName();
                String storeCode = store.getCode();
                // Matching is a case-sensitive substring test, first on name and then on code; the
                // else-if adds a store once even when both match, and a store with null name and
                // code never matches. Example: key "12" keeps a store with code "A123" but drops
                // one with code "A132".
                if (storeName != null && storeName.contains(key) ){
                    filteredStores.add(store);
                }else if(storeCode != null && storeCode.contains(key)){
                    filteredStores.add(store);
                }
            }
        }
        // Must run after the list changes so the ListView redraws; called before initViews has
        // built the adapter, it throws NullPointerException.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.common_querylist_layout2);

        // initViews comes first because loadStores notifies the adapter that initViews creates.
        initViews();
        this.loadStores();
    }

}
