/*
 * Lets a user pick stores for a visit plan from a list loaded from the server. A static map keyed
 * by store guid holds the committed selection: callers fill it with setSelectedStores, read it
 * with getSelectedStore or getSelectedStoresSorted, and empty it with clearSelectedStores. On
 * creation the screen copies that map into pendingSelection and edits only the copy as rows are
 * tapped. The copy is written back only when the top bar's right button confirms a non-empty
 * choice, so leaving by the back button drops the edits. Loaded stores are given a distance from
 * the user and a position index inside each object.
 */
package com.lorsavio.lib.core.visitplan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class VisitPlanSelectStoreActivity extends BaseActivity {

    /**
     * Committed selection shared across screen instances. Keys are guids and values are the store
     * objects themselves, not copies, so later changes to an object are visible here too.
     */
    private static HashMap<String, JSONObject> selectedStores = new HashMap<String, JSONObject>();

    public static void clearSelectedStores() {
        selectedStores.clear();
    }

    private void confirmSelection() {
        // An empty choice is refused with a toast and the screen stays open, so confirming can
        // never leave the committed map empty.
        if (pendingSelection.isEmpty()) {
            showErrorToast("请选择门店");
            return;
        }
        // A new map replaces the old one instead of being refilled, so pendingSelection and the
        // committed map never share an instance. RESULT_OK reaches callers that started the screen
        // with a request code.
        selectedStores = new HashMap<>(pendingSelection);
        setResult(RESULT_OK);
        finishWithAnimation();
    }

    public static JSONObject getSelectedStore(String guid) {
        return selectedStores.get(guid);
    }

    /**
     * Sorts by the {sort} index that loadStores writes, which restores the order the stores had in
     * the loaded list. Objects without the key read as 0 and come first. For example, values 2, 0
     * and 1 come back in the order 0, 1, 2. The result is a new list, so callers may change it
     * freely.
     */
    public static List<JSONObject> getSelectedStoresSorted() {
        ArrayList<JSONObject> sortedList = new ArrayList<>(selectedStores.values());
        Collections.sort(sortedList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int sort1 = o1.getIntValue("{sort}");
                int sort2 = o2.getIntValue("{sort}");
                return sort1 < sort2 ? -1 : (sort1 == sort2 ? 0 : 1);
            }
        });
        return sortedList;
    }

    public static void setSelectedStores(List<JSONObject> selectedStores) {
        VisitPlanSelectStoreActivity.selectedStores.clear();
        // The old selection is cleared first, so passing null leaves nothing selected. When two
        // entries share a guid, the later one wins.
        if(selectedStores == null) {
            return;
        }
        for (JSONObject select : selectedStores) {
            String guid = select.getString("guid");
            VisitPlanSelectStoreActivity.selectedStores.put(guid, select);
        }
    }

    private int planType;
    private String visitMonth;
    private double userLat, userLng;
    private boolean monthMode;

    private List<JSONObject> allStores = new ArrayList<>();
    private List<JSONObject> displayStores = new ArrayList<>();
    private HashMap<String, JSONObject> pendingSelection = new HashMap<>();

    private CommonAdapter<JSONObject> storeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);

        // Missing extras default to plan type 4, coordinates of 0, and month mode off.
        planType = getIntent().getIntExtra("EXTRA_DATA", 4);
        visitMonth = getIntent().getStringExtra("param");
        userLat = getIntent().getDoubleExtra("EXTRA_LAT", 0);
        userLng = getIntent().getDoubleExtra("EXTRA_LNG", 0);
        monthMode = getIntent().getBooleanExtra("EXTRA_CONTENT", false);
        // Edits start from a copy of the committed selection so they can be thrown away on cancel.
        pendingSelection=new HashMap<>(selectedStores);

        initViews();
        loadStores();
    }

    private void loadStores() {
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                List<JSONObject> stores = JSON.parseArray(result, JSONObject.class);
                // 设置距离信息
                if(GeoDistanceUtil.areCoordsValid(userLat,userLng)){
                    for(JSONObject store:stores){
                        double lat = store.getDoubleValue("lat");
                        double lng = store.getDoubleValue("lng");
                        if(GeoDistanceUtil.areCoordsValid(lat,lng)){
                            double distance=GeoDistanceUtil.distanceOf(userLat, userLng, lat, lng);
                            store.put("distance_select", VisitPlanSelectedStoreActivity.formatDistance(distance));
                            store.put("distance_select_num", distance);
                        }
                        else{
                            // Stores without valid coordinates get a dash for display and
                            // Integer.MAX_VALUE as their numeric distance, which puts them after
                            // every real distance when sorted.
                            store.put("distance_select", "-");
                            store.put("distance_select_num", Integer.MAX_VALUE);
                        }
                    }
                    // 按距离排序
                    Collections.sort(stores, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            // Collections.sort is stable, so stores at equal distance keep the
                            // order the server sent.
                            double distance1 = o1.getDoubleValue("distance_select_num");
                            double distance2 = o2.getDoubleValue("distance_select_num");
                            return Double.compare(distance1,distance2);
                        }
                    });
                }

                // 设置排序
                for(int i = 0; i < stores.size(); i++){
                    // Each store's position after the optional distance sort is saved as {sort},
                    // and getSelectedStoresSorted later orders the committed selection by it.
                    JSONObject store = stores.get(i);
                    store.put("{sort}", i);
                }

                // Both lists are refilled in place because the adapter was built on the
                // displayStores instance. Assigning a new list object would leave the adapter
                // showing the old one.
                allStores.clear();
                displayStores.clear();
                allStores.addAll(stores);
                displayStores.addAll(stores);
                storeAdapter.notifyDataSetChanged();
            }
        });

        // In month mode the employee and month are posted as JSON. Otherwise a cloud URL is built
        // from the employee and plan type, and the month is added only for plan type 4.
        if (monthMode) {
            JSONObject reqData = new JSONObject();
            reqData.put("emp_guid", BaseApplication.getCurrentUserId());
            reqData.put("visit_month", visitMonth);
            NetWorkMgr.INSTANCE.postJson(null, "get_visit_stores", reqData.toJSONString(), parser, null, true);
        } else {
            String url = "api/visit-service/visit-plan/v2/get-emp-all-store?emp_guid=" + BaseApplication.getCurrentUserId() + "&plan_type=" + planType;
            if(planType == 4){
                url += "&month=" + visitMonth;
            }
            String service = NetConfig.getCloudBaseUrl();
            NetWorkMgr.INSTANCE.execCloudInterface(service, url, false, parser);
        }
    }

    private void initViews() {

        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        ImageView emptyView = (ImageView) findViewById(R.id.panel_emptyview);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        topBar.setTitle("门店选择");
        topBar.setRightText("完成");
        
        searchLayout.setHint("请输入名称");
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
                confirmSelection();
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                displayStores.clear();
                // An empty keyword restores the full list. Otherwise only stores whose name
                // contains the keyword, matched case-sensitively, are shown, and stores without a
                // name are dropped.
                if (TextUtils.isEmpty(keyword)) {
                    displayStores.addAll(allStores);
                } else {
                    for (JSONObject store : allStores) {
                        String name = store.getString("name");
                        if (name != null && name.contains(keyword)) {
                            displayStores.add(store);
                        }
                    }
                }
                // The listener is attached before the adapter is created below, hence the null
                // check.
                if (storeAdapter != null) {
                    storeAdapter.notifyDataSetChanged();
                }
            }
        });

        storeAdapter = new CommonAdapter<JSONObject>(this, R.layout.visitplan_list_item_store_select, displayStores) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                CheckableImageView checkBox = (CheckableImageView) holder.getView(R.id.checkbox);
                TextView nameView = (TextView) holder.getView(R.id.nameView);
                TextView typeView = (TextView) holder.getView(R.id.typeView);
                TextView addressView = (TextView) holder.getView(R.id.addrView);
                TextView distanceView = (TextView) holder.getView(R.id.distanceView);
                TextView countView = (TextView) holder.getView(R.id.countView);

                final String guid = item.getString("guid");
                String address = item.getString("address");
                if(address==null) address="";

                // The checked state is read from pendingSelection by guid on every bind, since
                // rows are reused for different stores.
                if (pendingSelection.containsKey(guid)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                nameView.setText(item.getString("name"));
                typeView.setText(item.getString("storeType"));
                addressView.setText("地址: " + address);
                distanceView.setText(item.getString("distance_select"));
                if(monthMode){
                    countView.setText("计划频次: " + item.getString("configNum"));
                }
                else{
                    countView.setText("整体计划内已选次数: " + item.getString("configNum"));
                }

                // The click listener is replaced on each bind, so a reused row always toggles the
                // store it currently shows.
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pendingSelection.containsKey(guid)) {
                            JSONObject jsonObject=pendingSelection.get(guid);
                            // Removal is blocked when allowDelete is 0, which includes objects
                            // that lack the key. Stores picked on this screen are marked with 1
                            // below so they can be unchecked again. That flag is written into the
                            // loaded object itself, so it also stays on the entry in allStores.
                            if(jsonObject!=null && jsonObject.getIntValue("allowDelete")==0){
                                showErrorToast("已拜访的门店不可删除");
                            }
                            else {
                                checkBox.setChecked(false);
                                pendingSelection.remove(guid);
                            }
                        } else {
                            checkBox.setChecked(true);
                            item.put("allowDelete",1);
                            pendingSelection.put(guid, item);
                        }
                    }
                });
            }
        };
        listView.setAdapter(storeAdapter);
    }

    public static void start(Activity activity, int planType, double lat, double lng, String visitMonth, boolean monthMode, Integer requestCode) {
        Intent intent = new Intent(activity, VisitPlanSelectStoreActivity.class);
        intent.putExtra("EXTRA_DATA", planType);
        intent.putExtra("param", visitMonth);
        intent.putExtra("EXTRA_LAT", lat);
        intent.putExtra("EXTRA_LNG", lng);
        intent.putExtra("EXTRA_CONTENT", monthMode);
        // Without a request code the screen is started plainly and no result comes back, though
        // confirming still updates the static selection.
        if(requestCode == null){
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
