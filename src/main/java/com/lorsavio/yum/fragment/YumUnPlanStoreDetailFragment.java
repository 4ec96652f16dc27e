/*
 * Shows a read-only list of YumStoreInfo in a ListView with an empty-state image. Each row is a
 * StoreItemView with its capital, level, distance and state parts hidden; the sale-time line is
 * reused to show the customer level. setItems must be called before onActivityCreated, because the
 * adapter is built over the list held then.
 */
package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumUnPlanStoreDetailFragment extends Fragment {

    private Activity activity;

    /**
     * A null argument keeps the previous list; otherwise the reference is stored as given.
     */
    public void setItems(List<YumStoreInfo> items) {
        if (items != null) {
            this.items = items;
        }
    }

    private CommonAdapter<YumStoreInfo> adapter;

    private List<YumStoreInfo> items = new ArrayList<YumStoreInfo>();

    private void initUI() {
        View view = getView();
        // Returns without building anything if the view does not exist yet.
        if (view == null) {
            return;
        }
        ImageView emptyView = (ImageView) view.findViewById(R.id.panel_emptyview);
        ListView listView = (ListView) view.findViewById(R.id.panel_listview);
        listView.setEmptyView(emptyView);
        adapter = new CommonAdapter<YumStoreInfo>(activity, R.layout.item_outplan_store, items) {
            @Override
            protected void convert(ViewHolder helper, YumStoreInfo item, int position) {
                StoreItemView storeItemView = helper.getView(R.id.panel_storeitem);
                storeItemView.bindStoreInfoWithState(activity, item, 0, null);
                storeItemView.setCaptitalViewVisible(false);
                storeItemView.setSaleTimeSegViewVisible(true);
                storeItemView.setLevelViewVisible(false);
                storeItemView.setDistanceViewVisbile(false);
                storeItemView.setStateViewVisbile(false);

                // String concatenation prints "null" when the customer level is null.
                storeItemView.setSaleTimeSegViewText("客户级别:" + item.getCustom_level());
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        initUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_querylist_fragment2, null);
    }
}
