/*
 * Lists stores from YumStoreInfo with a search field, and passes the tapped store to a listener
 * received as a serializable intent extra. initView creates the adapter over the shared stores
 * list, then loadStores fills it. Each search replaces the list contents in place and notifies the
 * adapter. The caller decides what a tap does through the listener it sends; with no listener,
 * taps do nothing.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class YumCommonStoreListActivity extends BaseActivity implements TopBarClickListener {

    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<YumStoreInfo> stores = new ArrayList<>();
    private CommonAdapter<YumStoreInfo> adapter;
    private OnItemClickListener itemClickListener;

    /**
     * Calls notifyDataSetChanged on the adapter that initView creates, so it must run after
     * initView; onCreate keeps that order.
     */
    private void loadStores() {
        stores.clear();
        List<YumStoreInfo> infoList = YumStoreInfo.getAll();
        stores.addAll(infoList);
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        TopBar topbar = findViewById(R.id.out_order_topbar);
        ListView listView = findViewById(R.id.out_order_list);
        SearchLayoutView searchView = findViewById(R.id.panel_search);

        if (title == null)
            topbar.setTitle("门店列表");
        else
            topbar.setTitle(title);

        topbar.setTopBarClickListener(this);
        searchView.setHint("请输入门店名称或者编码");
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                // An empty key reloads every store; any other key replaces the list with the rows
                // returned by queryLike.
                if(TextUtils.isEmpty(key)) {
                    loadStores();
                } else {
                    List<YumStoreInfo> infoList = YumStoreInfo.queryLike(key);
                    stores.clear();
                    stores.addAll(infoList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(adapter = new CommonAdapter<YumStoreInfo>(this, R.layout.item_outplan_store, stores) {
            @Override
            public void convert(ViewHolder holder, final YumStoreInfo storeInfo, int position) {
                StoreItemView item = holder.getView(R.id.panel_storeitem);
                // Distance and state views are hidden, and the second line shows the store's
                // custom_level instead.
                item.setDistanceViewVisbile(false);
                item.setStateViewVisbile(false);
                item.bindStoreInfoWithState(YumCommonStoreListActivity.this, storeInfo, 0, 0);
                item.setCaptitalViewVisible(false);
                item.setSaleTimeSegViewVisible(true);
                item.setSaleTimeSegViewText("客户级别:" + storeInfo.getCustom_level());
                item.setListener(new StoreItemView.OnItemClickListener() {
                    @Override
                    public void onClick() {
                        // The listener is null when the caller passed no EXTRA_DATA, and the tap
                        // is then ignored.
                        if(itemClickListener != null) {
                            itemClickListener.onItemClick(YumCommonStoreListActivity.this, storeInfo);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void rightBtnClick() {
    }

    @Override
    public void leftBtnClick() {
        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outorder);
        Intent intent = getIntent();
        // The listener crosses the Intent as a Serializable, so its implementation and everything
        // it captures must be serializable.
        itemClickListener = (OnItemClickListener) intent.getSerializableExtra("EXTRA_DATA");
        initView();
        loadStores();
    }

    /**
     * Gets the list activity itself, so an implementation can start screens from it or finish it.
     */
    public interface OnItemClickListener extends Serializable {
        void onItemClick(Activity activity, YumStoreInfo storeInfo);
    }
}
