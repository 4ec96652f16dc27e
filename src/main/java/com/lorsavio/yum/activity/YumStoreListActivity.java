/*
 * Lists the stores near the device's current location, sorted by distance, with a search box that
 * narrows the list. onCreate builds the views and then starts locating. Each non-empty location
 * fix triggers a store query keyed by the fix's geohash. The result fills allStores, gets a
 * "distance" value per store and is sorted nearest first. It is then copied into shownStores, the
 * list the adapter renders. A search narrows allStores into shownStores, which is always refilled
 * in place so the adapter keeps the same list instance.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.NavigationUtil;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YumStoreListActivity extends BaseActivity {
    /**
     * Created in initViews and bound to shownStores; filterStores calls notifyDataSetChanged on
     * it, so initViews must run before any query result arrives.
     */
    private CommonAdapter<JSONObject> storeAdapter;
    /**
     * Complete result of the latest query, in query order until sortStoresByDistance reorders it;
     * searches read from this list and never modify it.
     */
    private List<JSONObject> allStores = new ArrayList<>();
    /**
     * The exact list instance handed to the adapter, so it is cleared and refilled rather than
     * reassigned.
     */
    private List<JSONObject> shownStores = new ArrayList<>();
    /**
     * Latest fix from startLocate's receiver; queryNearbyStores reads its geohash, so it must be
     * set before that call.
     */
    private LocationInfo location;

    /**
     * Sends the query and, on success, replaces both lists with the result and hands off to
     * sortStoresByDistance, which ends by refreshing the view.
     */
    private void queryNearbyStores() {
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                try {
                    // Both lists are cleared first so a repeated query replaces the previous
                    // stores instead of appending to them.
                    shownStores.clear();
                    allStores.clear();
                    List<JSONObject> arr = queryResultInfo.fetchJsonListResult();
                    shownStores.addAll(arr);
                    allStores.addAll(arr);
                    // An empty result still goes on to the sort step, so the list is refreshed to
                    // empty and the empty view appears.
                    if (allStores.isEmpty()) {
                        showWarningToast("附近无售点数据！");
                    }
                    sortStoresByDistance();
                } catch (Exception e) {
                    e.printStackTrace();
                    showWarningToast("售点数据加载失败！");
                    filterStores(null);
                }
            }
        });
        // The five-character geohash of the fix is sent as geo_hash with '%' appended; a hash such
        // as "wx4g0" goes out as "wx4g0%".
        String geohash = location.getGeohash(5);
        QueryInfo qi = new QueryInfo.Builder(
                "19102949F49941FBB2721D186E86546D")
                .addParameter("geo_hash", geohash+"%")
                .build();
        NetQueryMgr.queryList(qi, parser);
    }

    private void initViews() {
        TopBar pTop = findViewById(R.id.panel_top);
        SearchLayoutView pSearch = findViewById(R.id.panel_search);
        ListView pListView = findViewById(R.id.panel_listview);
        View pEmptyview = findViewById(R.id.panel_emptyview);
        String txt = getIntent().getStringExtra("EXTRA_TITLE");
        // The title falls back to a default when the caller passes no EXTRA_TITLE.
        pTop.setTitle(txt == null ? "售点查询" : txt);
        pListView.setEmptyView(pEmptyview);

        pTop.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        pSearch.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String txt) {
                filterStores(txt);
            }
        });
        // The adapter is assigned to the field inside the setAdapter call so filterStores can
        // notify it later.
        pListView.setAdapter(storeAdapter = new CommonAdapter<JSONObject>(this, R.layout.yum_list_item_storequery, shownStores) {
            @Override
            protected void convert(ViewHolder holder, JSONObject item, int position) {
                CommonImageView pStoreImage = holder.getView(R.id.store_image);
                TextView pAddrView = holder.getView(R.id.store_addr);
                pStoreImage.setDefaultImageResId(R.drawable.storeicon_default);
                String lat = item.getString("lat");
                String lng = item.getString("lon");
                String store_name = item.getString("store_name");
                String capital = item.getString("capital");
                String master = item.getString("master");
                String full_addr = item.getString("full_addr");
                String image = item.getString("image");
                // fastjson's getDoubleValue returns 0 for a missing key, so a store that never
                // received a distance shows as "0m".
                double distance = item.getDoubleValue("distance");
                // Null fields become "" so that the "地址: " concatenation below never shows the
                // text "null".
                store_name = store_name == null ? "" : store_name;
                capital = capital == null ? "" : capital;
                master = master == null ? "" : master;
                full_addr = full_addr == null ? "" : full_addr;

                // A negative distance shows blank space, under 1000 shows whole metres (856.7
                // becomes "856m"), and larger values show kilometres to one decimal (2345 is
                // divided to 2.345 and formatted with one digit).
                if (distance < 0) {
                    holder.setText(R.id.store_distance, "     ");
                }
                else if (distance < 1000) {
                    holder.setText(R.id.store_distance, ((int)distance)+"m");
                }
                else {
                    holder.setText(R.id.store_distance, StringUtils.formatDecimal(distance / 1000, 1) + "km");
                }
                holder.setText(R.id.store_name, store_name);
                holder.setText(R.id.store_amount, capital);
                holder.setText(R.id.store_master, master);
                pAddrView.setText("地址: " + full_addr);
                pStoreImage.loadUrlFromPath(image);
                // Rows are recycled, so the address listener is cleared explicitly when
                // coordinates are invalid; otherwise a previous store's navigation handler would
                // stay attached.
                if (!GeoDistanceUtil.areCoordsValid(lat, lng)) {
                    pAddrView.setOnClickListener(null);
                }
                else {
                    // store_name was reassigned above, so it cannot be captured by the inner
                    // class; this copy is effectively final.
                    String name = store_name;
                    pAddrView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Longitude is passed before latitude in this call.
                            NavigationUtil.startNavigation(YumStoreListActivity.this, lng, lat, name);
                        }
                    });
                }
                // Tapping anywhere on the row opens the detail screen, passing the store's
                // store_guid as EXTRA_DATA.
                holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent itt = new Intent(YumStoreListActivity.this, YumStoreDetailActivity.class);
                        itt.putExtra("EXTRA_DATA", item.getString("store_guid"));
                        startActivity(itt);
                    }
                });
            }
        });
    }

    /**
     * Empty or null text restores every store; otherwise a store is kept when its name or code
     * contains the text, case-sensitively. The else-if stops a store that matches both fields from
     * being added twice.
     */
    private void filterStores(String txt) {
        if (!TextUtils.isEmpty(txt)) {
            shownStores.clear();
            // match by store name or store code
            for (JSONObject o : allStores) {
                String store_name = o.getString("store_name");
                String store_code = o.getString("store_code");
                if (store_name != null && store_name.contains(txt)) {
                    shownStores.add(o);
                }
                else if (store_code != null && store_code.contains(txt)) {
                    shownStores.add(o);
                }
            }
        }
        else {
            shownStores.clear();
            shownStores.addAll(allStores);
        }
        storeAdapter.notifyDataSetChanged();
    }

    /**
     * Shows progress and starts the location client. A fix that reports an empty location restarts
     * locating, so a store query is only sent once a non-empty fix arrives. Exceptions in the
     * receiver are printed and swallowed.
     */
    private void startLocate() {
        showProgress("界面加载中...");
        LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
            @Override
            public void onReceive(LocationInfo locationInfo) {
                try {
                    location = locationInfo;
                    if (location.isEmptyLocate()) {
                        startLocate();
                    }
                    else {
                        queryNearbyStores();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Without a usable fix the stores keep their query order. Otherwise each store gets a
     * "distance" entry computed from its lat/lon and the fix, which the adapter later reads.
     */
    private void sortStoresByDistance() {
        if (location == null || location.isEmptyLocate()) {
            filterStores(null);
            return;
        }

        for (JSONObject o : allStores) {
            o.put("distance",
                    Double.valueOf(GeoDistanceUtil.distanceFromStrings(o.getString("lat"), o.getString("lon"),
                            location.getLat(), location.getLng())));
        }
        // Sorts ascending, nearest store first; equal distances compare as 0, so their relative
        // order is left to the stable sort.
        Collections.sort(allStores, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                double d1 = o1.getDoubleValue("distance");
                double d2 = o2.getDoubleValue("distance");
                if (d1 == d2) {
                    return 0;
                }
                else if (d1 < d2) {
                    return -1;
                }
                return 1;
            }
        });
        // Refills shownStores from the sorted full list; any search text currently entered is not
        // reapplied.
        filterStores(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // initViews must come first because the location and query callbacks use storeAdapter.
        initViews();
        startLocate();
    }
}
