/*
 * Lets the user pick stores to visit on a given date and saves that choice as visit-plan rows.
 * onCreate reads the visit date and the stores chosen earlier from the intent. It builds the
 * views, then loads every store from the local yum_store_info table. allStores keeps the full
 * table, and displayedStores is the adapter's list, which searches filter and mergeSelectedStores
 * reorders in place. Submitting sends the adapter's current selection as one insert request. On
 * success the stores go back to the caller with result code 1001.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.lorsavio.yum.adapter.YumPlanSelectAdapter;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择拜访门店
 */
public class YumPlanSelectActivity extends BaseActivity
{
    private SearchLayoutView searchLayout;
    private ListView storeListView;
    /**
     * Full, unfiltered store list. It is filled once by loadStores and restored into the display
     * when the search text is cleared.
     */
    private List<YumStoreInfo> allStores = new ArrayList<>();
    /**
     * The same list object the adapter holds, so it is always cleared and refilled in place rather
     * than reassigned.
     */
    private List<YumStoreInfo> displayedStores = new ArrayList<>();
    private ImageView noDataView;
    private YumPlanSelectAdapter storeAdapter;
    private String visitDate;
    /**
     * Used in both the search hint and the count text, for example "门店数:12".
     */
    private String storeLabel = "门店";

    private List<YumStoreInfo> selectedStores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_plan_select);

        visitDate = getIntent().getStringExtra("param");
        // The caller must supply a DataInfo under "EXTRA_DATA"; its list is cast unchecked to
        // store objects.
        DataInfo selectedStoresDataInfo = getIntent().getParcelableExtra("EXTRA_DATA");
        selectedStores = (List<YumStoreInfo>) selectedStoresDataInfo.getList();

        // initViews must run first, because loadStores uses storeListView and noDataView, and
        // mergeSelectedStores calls storeAdapter.
        initViews();
        loadStores();
    }

    private void loadStores() {
        List<YumStoreInfo> storeInfos = DbOperations.queryList(YumStoreInfo.class, "select * from yum_store_info", null);
        // With an empty table only the no-data view is switched on; the count text is not set on
        // this path.
        if(storeInfos.size() > 0) {
            allStores.addAll(storeInfos);
            displayedStores.addAll(storeInfos);
            mergeSelectedStores();
        } else {
            storeListView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {

        TopBar topBar = (TopBar) findViewById(R.id.plan_select_topbar);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        searchLayout = findViewById(R.id.panel_search);
        searchLayout.setHint("请输入" + storeLabel + "名称或编码");
        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                if(TextUtils.isEmpty(text)) {
                    // Empty text copies every store back into the display through
                    // refreshStoreList.
                    refreshStoreList(allStores);
                } else {
                    displayedStores.clear();

                    // A store matches when the text is a substring of its name or its code;
                    // String.contains is case-sensitive. Because of the else-if, a store matching
                    // both is still added once. For example, "12" matches code "S120" even when
                    // the name lacks it.
                    for(YumStoreInfo storeInfo : allStores) {
                        String storeName = storeInfo.getName();
                        String storeCode = storeInfo.getCode();
                        if(!TextUtils.isEmpty(storeName) && storeName.contains(text)) {
                            displayedStores.add(storeInfo);
                        } else if(!TextUtils.isEmpty(storeCode) && storeCode.contains(text)) {
                            displayedStores.add(storeInfo);
                        }
                    }
                    // Null tells refreshStoreList to keep displayedStores as it was just filtered
                    // here.
                    refreshStoreList(null);
                }
            }
        });

        noDataView = (ImageView) findViewById(R.id.no_data);
        storeListView = (ListView) findViewById(R.id.lv_plan_select);
        storeAdapter = new YumPlanSelectAdapter(this, displayedStores);
        // Seeds the adapter's selection with the stores handed in. From here on, the adapter owns
        // the selection that submitPlan reads.
        storeAdapter.addSelectedStores(selectedStores);
        storeListView.setAdapter(storeAdapter);

        TextView saveBtn = (TextView) findViewById(R.id.plan_select_submit);
        saveBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                submitPlan();
            }
        });
    }

    /**
     * Puts already selected stores first, followed by every other displayed store. Example:
     * selected [A] and displayed [B, A] show [A, B]; a selected store that is not displayed stays
     * out. Equality comes from YumStoreInfo.equals.
     */
    private void mergeSelectedStores() {
        if(selectedStores != null && selectedStores.size() > 0) {
            // The new order is built in a copy and then written back with clear and addAll, so the
            // adapter keeps the same list object.
            List<YumStoreInfo> mergedStores = new ArrayList<>(selectedStores);
            mergedStores.retainAll(displayedStores);
            for(int i = 0; i < displayedStores.size(); i++) {
                if(!mergedStores.contains(displayedStores.get(i))) {
                    mergedStores.add(displayedStores.get(i));
                }
            }

            displayedStores.clear();
            displayedStores.addAll(mergedStores);
        }

        // Runs even when nothing was preselected, so a filter or refresh still redraws the list.
        storeAdapter.notifyDataSetChanged();
    }

    private void submitPlan() {
        // The submitted stores come from the adapter's selection, which the user's taps change,
        // not from selectedStores, the stores handed in.
        final List<YumStoreInfo> storeList = storeAdapter.getSelectedStores();
        // An empty selection shows an error toast and sends nothing.
        if(storeList == null || storeList.size() <= 0) {
            CommonTools.showErrorToast(this, "请选择门店！");
            return;
        }

        showProgress("提交数据中...");

        // Request shape: tableName, plus values holding tenant_id, emp_guid, visit_date,
        // create_emp and a value array with one store_guid and arrangement entry per store.
        // emp_guid and create_emp both take the current user id. Missing stored settings default
        // to empty strings.
        JSONObject root = new JSONObject();
        JSONObject values = new JSONObject();
        JSONArray valArray = new JSONArray();

        root.put("tableName", "sfa_visit_plan");
        root.put("values", values);

        String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
        String userId = DbEditor.INSTANCE.getString("userGuid", "");
        values.put("tenant_id", tenantId);
        values.put("emp_guid", userId);
        values.put("visit_date", visitDate);
        values.put("create_emp", userId);
        values.put("value", valArray);

        for(YumStoreInfo storeInfo : storeList) {
            JSONObject info = new JSONObject();
            info.put("store_guid", storeInfo.getGuid());
            // Each entry gets the clock time at the moment it is built, so entries in one request
            // may share a value or differ by a few milliseconds.
            info.put("arrangement", System.currentTimeMillis());

            valArray.add(info);
        }

        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonResultStr) {
                CommonTools.showWarningToast(YumPlanSelectActivity.this, "保存成功");

                Intent intent = new Intent();
                DataInfo dataInfo = new DataInfo();
                // The stores return under "EXTRA_DATA", the same key used to receive them, wrapped
                // in a DataInfo with result code 1001.
                dataInfo.setList(storeList);
                intent.putExtra("EXTRA_DATA", dataInfo);
                setResult(1001, intent);
                finishWithAnimation();
            }
        });

        NetWorkMgr.INSTANCE.execCloudInterface("data-service/persist/v1/insert",
                root, netResultParser);
    }

    public void refreshStoreList(final List<YumStoreInfo> storeInfos) {
        // Returns without doing anything if it is called before initViews has created the adapter.
        if(storeAdapter == null || displayedStores == null) return;

        // The list, the view changes and the merge run on the UI thread, the only thread that may
        // touch the adapter's list and views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(storeInfos != null) {
                    displayedStores.clear();
                    displayedStores.addAll(storeInfos);
                }

                // The count text and the empty view follow the size of the list right before the
                // merge. The merge keeps the same stores and only changes their order.
                if(null == displayedStores || displayedStores.isEmpty()) {
                    storeListView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    searchLayout.setAlert(storeLabel + "数:0");
                } else {
                    storeListView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    searchLayout.setAlert(storeLabel + "数:" + displayedStores.size());
                }

                mergeSelectedStores();
            }
        });

    }

}
