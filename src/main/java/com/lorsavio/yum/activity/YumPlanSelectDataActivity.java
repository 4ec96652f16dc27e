/*
 * Shows a searchable list of either stores or people for a visit plan and passes the chosen time
 * slot back to the caller. Stores arrive in the launching intent's DataInfo list, while people are
 * fetched from the cloud subordinate endpoint once the adapter exists. allItems holds the full set
 * and displayItems the filtered rows the adapter reads, so search refills displayItems in place
 * and refreshList updates the empty state and the count. Tapping a row opens either the sale-time
 * screen (request 101, whose result is written into that row) or the time-segment screen (102 or
 * 103), whose result is forwarded as this activity's own result.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.abslistview.MultiItemTypeAdapter;
import com.zhy.adapter.abslistview.ViewHolder;
import com.zhy.adapter.abslistview.base.ItemViewDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拜访计划：选择人员或者门店
 */
public class YumPlanSelectDataActivity extends BaseActivity{
    private SearchLayoutView searchView;
    private ListView listView;
    private ImageView noDataView;

    private int blueColor;
    private int redColor;

    /**
     * Full unfiltered set; every search filters from it, and an empty search copies it back into
     * displayItems.
     */
    private List<Map<String,String>> allItems = new ArrayList<>();
   /**
    * This same list instance is handed to the adapter, so it must be cleared and refilled in
    * place, never reassigned, or the adapter would keep rendering the old list.
    */
   private List<Map<String,String>> displayItems = new ArrayList<>();

    /**
     * Passed to StoreItemView.bindStoreInfoWithState for every store row; read from the DbEditor
     * key "bf_list_limit" with 2000 as the fallback.
     */
    private int listLimit;
    /**
     * Also picks the row delegate, the title and hint, and whether search matches on code or on
     * mobile besides name.
     */
    private int dataType = 0;// 0门店, 1人员
    /**
     * 1 routes a store tap to the sale-time screen (request 101); any other value routes it to the
     * time-segment screen (request 102).
     */
    private int selectType = 0;
    private String week;
    private String planDate;// 选择日期(用于获取下级)

    private String typeName;

    /**
     * Index into displayItems taken at tap time; onActivityResult for request 101 uses it to find
     * the row to update.
     */
    private int clickedPosition;

    /**
     * Keyed by guid, and only membership is tested: it marks stores as planned and enables the
     * selection mark for people.
     */
    private Map<String, JSONObject> selectedItems;

    private MultiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_plan_select_data);
        blueColor = getResources().getColor(R.color.text_blue);
        redColor = getResources().getColor(R.color.text_red);
        // Must run before initTopBarAndList, because the title, hint, count text and adapter all
        // read dataType and displayItems.
        initIntentData();
        initTopBarAndList();

        // Runs after the adapter exists, because the success callback calls refreshList, which
        // needs the adapter.
        if (dataType == 1) {
            loadSubordinates();
        }
    }

    private void initIntentData() {
        listLimit = DbEditor.INSTANCE.getInt("bf_list_limit", 2000);

        dataType = getIntent().getIntExtra("data_type", 0);
        selectType = getIntent().getIntExtra("select_type", 0);
        typeName = dataType == 1 ? "人员" : "门店";
        week = getIntent().getStringExtra("week");
        planDate = getIntent().getStringExtra("param");

        // The caller must supply EXTRA_DATA: its map is the already-selected set, and for stores
        // its list is the whole store set.
        DataInfo dataInfo = getIntent().getParcelableExtra("EXTRA_DATA");
        selectedItems = (Map<String, JSONObject>) dataInfo.getMap();
        if (selectedItems == null) {
            selectedItems = new HashMap<>();
        }

        // For people the intent list is ignored; rows come only from loadSubordinates.
        if (dataType != 1) {
            List stores = dataInfo.getList();
            allItems.addAll(stores);
            displayItems.addAll(allItems);
        }
    }

    /**
     * Fetches the current user's subordinates for planDate, parses the response into maps, appends
     * them to both lists and calls refreshList(null) so the views update without replacing
     * displayItems; because it appends, it is called only once, from onCreate.
     */
    private void loadSubordinates() {
        showProgress("加载界面中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                List<Map<String,String>> list = JsonUtils.parseMapList(s);
                allItems.addAll(list);
                displayItems.addAll(list);
                refreshList(null);
            }
        });

        String host = NetConfig.getCloudBaseUrl();
        // planDate is the intent's "param" extra, sent as visit_plan_date next to the current
        // user's id.
        String path = "pssing-biz/visit-plan/ts-subordinate-emp?emp_id=" + BaseApplication.getCurrentUserId() + "&visit_plan_date=" + planDate;
        NetWorkMgr.INSTANCE.execCloudInterface(host, path, false, netResultParser);
    }

    private void initTopBarAndList() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        String title = dataType == 1 ?  "人员列表" : "门店列表";
        topBar.setTitle(title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });
        searchView = (SearchLayoutView) findViewById(R.id.panel_search);
        listView = (ListView) findViewById(R.id.lv_plan_select_data);
        noDataView = (ImageView) findViewById(R.id.no_data);

        String hint = dataType == 1 ? "请输入人员名称或手机号" : "请输入门店名称或编码";
        searchView.setHint(hint);
        // Initial count: the intent list size for stores, and 0 for people until the load finishes
        // and refreshList rewrites it.
        searchView.setAlert(typeName + "数:" + displayItems.size());
        searchView.setAlertVisible(true);
        adapter = new MultiAdapter(this, displayItems);
        listView.setAdapter(adapter);

        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                // An empty key restores every item by copying allItems into displayItems through
                // refreshList.
                if (TextUtils.isEmpty(key)) {
                    refreshList(allItems);
                } else {
                    // Substring match, name first; the continue keeps a row from being added
                    // twice, e.g. key "12" with name "A12" and code "0012" adds that store once.
                    displayItems.clear();
                    for (Map<String,String> m : allItems) {
                        String name = m.get("name");
                        if (!TextUtils.isEmpty(name) && name.contains(key)) {
                            displayItems.add(m);
                            continue;
                        }
                        if (dataType == 1) {
                            String mobile = m.get("mobile");
                            if (!TextUtils.isEmpty(mobile) && mobile.contains(key)) {
                                displayItems.add(m);
                            }
                        } else {
                            String code = m.get("code");
                            if (!TextUtils.isEmpty(code) && code.contains(key)) {
                                displayItems.add(m);
                            }
                        }
                    }
                    refreshList(null);
                }
            }
        });
    }

    /**
     * A non-null list replaces displayItems' contents; null just re-renders what displayItems
     * already holds. It returns early while the adapter is still null, and it switches between the
     * list and the no-data image while rewriting the count.
     */
    private void refreshList(List<Map<String,String>> list) {
        if (adapter == null || displayItems == null) return;
        if (list != null) {
            displayItems.clear();
            displayItems.addAll(list);
        }
        if (displayItems == null || displayItems.isEmpty()) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            searchView.setAlert(typeName + "数:0");
        } else {
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            searchView.setAlert(typeName + "数:" + displayItems.size());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sale-time result is stored in the tapped row's map; since store rows are rebuilt
        // from their map on every bind, the new sale_time shows after the notify.
        if (requestCode == 101) {
            if (data != null) {
                String sale_time = data.getStringExtra("sale_time");
                Map<String,String> store = displayItems.get(clickedPosition);
                store.put("sale_time", sale_time);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Requests 102 and 103 come from the time-segment screen, and its result is forwarded
            // as-is. A child that returns no data leaves this screen open.
            if (data != null) {
                setResult(RESULT_OK, data);
                finishWithAnimation();
            }
        }
    }

    /**
     * Both delegates test dataType rather than the item, so all rows of one screen share a layout:
     * 0 gives the store layout, 1 the contact layout.
     */
    private class MultiAdapter extends MultiItemTypeAdapter<Map<String,String>> {

        MultiAdapter(Context context, List<Map<String,String>> datas) {
            super(context, datas);
            addItemViewDelegate(new ItemViewDelegate<Map<String,String>>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_outplan_store;
                }

                @Override
                public boolean isForViewType(Map<String,String> item, int position) {
                    return dataType == 0;// 门店
                }

                @Override
                public void convert(ViewHolder holder, Map<String,String> m, int position) {
                    // The map is serialised to JSON and parsed into YumStoreInfo on each bind, so
                    // edits made to the map later are picked up.
                    YumStoreInfo storeInfo = JSON.parseObject(JsonUtils.toJsonString(m), YumStoreInfo.class);
                    bindStoreItem(holder, storeInfo, position);
                }
            });
            addItemViewDelegate(new ItemViewDelegate<Map<String,String>>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.adapter_contacts_list;
                }

                @Override
                public boolean isForViewType(Map<String,String> item, int position) {
                    return dataType == 1;// 人员
                }

                @Override
                public void convert(ViewHolder holder, Map<String,String> user, int position) {
                    bindContactItem(holder, user, position);
                }
            });
        }
    }

    /**
     * Binds one store row and sets up its click target; position is the row's index in
     * displayItems at bind time.
     */
    private void bindStoreItem(ViewHolder holder, final YumStoreInfo storeInfo, final int position) {
        final StoreItemView storeView = holder.getView(R.id.panel_storeitem);
        storeView.bindStoreInfoWithState(this, storeInfo, listLimit, storeInfo.getState_check());
        storeView.setDistanceViewVisbile(false);
        storeView.setCaptitalViewVisible(false);
        storeView.setSaleTimeSegViewVisible(true);
        storeView.setSaleTimeSegViewText("客户级别:" + storeInfo.getCustom_level());
        // A store counts as planned only when its guid is a key of selectedItems.
        if (selectedItems.containsKey(storeInfo.getGuid())) {
            storeView.setStateViewText("已计划");
            storeView.setStateViewBackground(R.drawable.labelicon_bubble_green);
        } else {
            storeView.setStateViewText("未计划");
            storeView.setStateViewBackground(R.drawable.labelicon_bubble_red);
        }

        storeView.setListener(new StoreItemView.OnItemClickListener() {
            @Override
            public void onClick() {
                clickedPosition = position;
                if (selectType == 1) {
                    Intent intent = new Intent(YumPlanSelectDataActivity.this, YumSaleTimeActivity.class);
                    intent.putExtra("EXTRA_DATA", storeInfo);
                    startActivityForResult(intent, 101);
                } else {
                    Intent intent = new Intent(YumPlanSelectDataActivity.this, YumPlanSelectTimeSegActivity.class);
                    intent.putExtra("week", week);
                    intent.putExtra("guid", storeInfo.getGuid());
                    intent.putExtra("name", storeInfo.getName());
                    intent.putExtra("sale_time", storeInfo.getSale_time());
                    // EXTRA_TYPE 0 makes the time-segment screen show this store's sale time;
                    // people pass 1, which hides it.
                    intent.putExtra("EXTRA_TYPE", 0);
                    startActivityForResult(intent, 102);
                }
            }
        });
    }

    /**
     * Binds one person row from its map through IMUser; a tap always goes to the time-segment
     * screen with request 103.
     */
    private void bindContactItem(ViewHolder holder, final Map<String,String> user, final int position) {
        final IMUser contact = new IMUser(user);
        holder.setText(R.id.name, contact.getName()); // 姓名
        String phone = contact.getMobile();

        // Both branches set the text, so a recycled row never keeps the previous person's phone,
        // and a missing phone shows blank.
        if (TextUtils.isEmpty(phone)) {
            holder.setText(R.id.phone, "");
        } else {
            holder.setText(R.id.phone, phone);
        }
        CommonImageView icon = (CommonImageView) holder.getView(R.id.name_view);
        icon.setCircularImage(true);
        icon.setPlaceholderText(contact.getName(), phone);
        icon.loadUrl(null);

        TextView roleView = (TextView) holder.getView(R.id.role);
        roleView.setVisibility(View.VISIBLE);
        roleView.setText(contact.getRole_name());// 角色名称

        TextView statusView = (TextView) holder.getView(R.id.status);
        statusView.setVisibility(View.VISIBLE);
        // Only hadPlan == 1 counts as planned (blue); every other value shows as not planned
        // (red).
        if (contact.getHadPlan() == 1) {
            statusView.setText("已制定");
            statusView.setTextColor(blueColor);
        } else {
            statusView.setText("未制定");
            statusView.setTextColor(redColor);
        }

        TextView siteView = (TextView) holder.getView(R.id.selected);
        siteView.setVisibility(View.VISIBLE);
        // The selection mark is enabled exactly when the person's guid is a key of selectedItems.
        if (selectedItems.containsKey(contact.getGuid())) {// 已选择
            siteView.setEnabled(true);
        } else {
            siteView.setEnabled(false);
        }
        LinearLayout panelLayout = (LinearLayout) holder.getView(R.id.panel_layout);
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               clickedPosition = position;
                Intent intent = new Intent(YumPlanSelectDataActivity.this, YumPlanSelectTimeSegActivity.class);
                intent.putExtra("week", week);
                intent.putExtra("guid", contact.getGuid());
                intent.putExtra("name", contact.getName());
                intent.putExtra("EXTRA_TYPE", 1);
                startActivityForResult(intent, 103);
            }
        });
    }
}
