package com.lorsavio.yum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick at most two of five fixed sale periods for one store and submit them. The
 * store comes from EXTRA_DATA and is shown in the header view. Row clicks toggle periods in
 * selectedtimeSegList and enforce the limit of two. Confirm builds the payload from the selection
 * and the store. Whether the store already has a sale time sets the route. With one, workflow
 * fields go in params and the row is sent with audit_status and is_valid 0. Without one, they are
 * 1, and on success the choice is written to the local yum_store_info table and returned as the
 * sale_time result.
 */
public class YumSaleTimeActivity extends BaseActivity {
    /**
     * The activity itself, used for toasts inside the anonymous listeners.
     */
    private Context context = this;
    private YumStoreInfo storeInfo;
    private StoreItemView storeItemView;
    /**
     * Read from the local key bf_list_limit, with 2000 when unset, and only passed on to
     * bindStoreInfoWithState.
     */
    private int listLimit;
    private RecyclerView recyclerView;
    /**
     * The five periods offered, in display order.
     */
    private List<String> timeSegList = new ArrayList<String>();
    /**
     * Chosen periods in click order, never more than two. That order sets the sale_time_N
     * numbering and the saved string.
     */
    private List<String> selectedtimeSegList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_sale_time);
        listLimit = DbEditor.INSTANCE.getInt("bf_list_limit", 2000);
        // The intent must carry a YumStoreInfo: later code reads its guid and sale time.
        storeInfo = (YumStoreInfo) getIntent().getSerializableExtra("EXTRA_DATA");
        // Filled before initViews, so the adapter starts with all five rows.
        initTimeSegList();
        initViews();
    }

    private void initTimeSegList() {
        timeSegList.add("07:00~10:00");
        timeSegList.add("10:00~13:00");
        timeSegList.add("13:00~16:00");
        timeSegList.add("16:00~19:00");
        timeSegList.add("19:00~22:00");
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });
        storeItemView = (StoreItemView) findViewById(R.id.storeview);
        storeItemView.setPhoneAndDistanceVisible(false);
        storeItemView.setStateViewVisbile(false);
        storeItemView.setCaptitalViewVisible(false);
        // 控制最佳售卖时段的tv显示，必须显示
        storeItemView.setSaleTimeSegViewVisible(true);
        storeItemView.bindStoreInfoWithState(this, storeInfo, listLimit, 0);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        CommonAdapter baseRecyclerAdapter = new CommonAdapter(this, R.layout.yum_recycle_item_sale_time, timeSegList) {
            @Override
            protected void convert(ViewHolder holder, final Object item, int position) {
                // The adapter is raw, so each item arrives as an Object and is cast back to
                // String.
                holder.setText(R.id.item_time, (String) item);
                final TextView item_cb = (TextView) holder.getView(R.id.item_cb);
                LinearLayout item_frame = (LinearLayout) holder.getView(R.id.item_frame);
                // item_cb's enabled state marks selection. Setting it from selectedtimeSegList on
                // every bind keeps recycled rows correct.
                if (selectedtimeSegList.contains(item)) {
                    item_cb.setEnabled(true);
                } else {
                    item_cb.setEnabled(false);
                }
                item_frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a selected row deselects it. Tapping an unselected row adds it,
                        // unless two are chosen already: then a third tap only shows the toast and
                        // changes nothing.
                        if (item_cb.isEnabled()) {
                            selectedtimeSegList.remove((String) item);
                            item_cb.setEnabled(false);
                        } else {
                            if (selectedtimeSegList.size() >= 2) {
                                CommonTools.showInfoToast(context, "最多可以选择两个时间段");
                                return;
                            }
                            selectedtimeSegList.add((String) item);
                            item_cb.setEnabled(true);
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(baseRecyclerAdapter);

        TextView plan_sale_time_confirm = (TextView) findViewById(R.id.plan_sale_time_confirm);
        plan_sale_time_confirm.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The confirm button's only action is submitSaleTime.
                submitSaleTime();
            }
        });
    }

    private void submitSaleTime() {
        // Sends nothing when no period is chosen. This check also guarantees saveSaleTime gets at
        // least one entry.
        if (selectedtimeSegList.size() <= 0) {
            CommonTools.showInfoToast(context, "请选择时间段");
            return;
        }
        // buildSubmitParams fills params only on the workflow route, so otherwise it is sent
        // empty.
        final JSONObject params = new JSONObject();
        JSONObject submitParams=buildSubmitParams(params);

        //2.提交表单数据
        NetResultParser resultParser = new NetResultParser(this);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                CommonTools.showWarningToast(context, "提交成功");
                // Only a store without a prior sale time saves the choice locally and returns it.
                // Changing an existing time leaves the local row and the result untouched. The
                // screen finishes in both cases.
                if (TextUtils.isEmpty(storeInfo.getSale_time())) {
                    //2.1保存门店销售的
                    String saveTime = saveSaleTime();

                    //2.2将销售时间返回前一个界面显示
                    Intent intent = new Intent();
                    intent.putExtra("sale_time", saveTime);
                    setResult(RESULT_OK, intent);
                }
                finishWithAnimation();
            }
        });
        // Inserts submitParams into bs_store_sale_time, with params carrying any workflow fields.
        NetWorkMgr.INSTANCE.execCloudInsertForWorkflow("bs_store_sale_time", null, submitParams, params,null, resultParser);
    }

    /**
     * 组装提交的参数
     **/
    private JSONObject buildSubmitParams(JSONObject params) {
        JSONObject submitParams = new JSONObject();
        submitParams.put("emp_guid", BaseApplication.getCurrentUserId());
        submitParams.put("store_guid", storeInfo.getGuid());
        // Keys count from 1 in click order. Picking 16:00~19:00 and then 07:00~10:00 gives
        // sale_time_1="16:00~19:00" and sale_time_2="07:00~10:00".
        for (int i = 0; i < selectedtimeSegList.size(); i++) {
            submitParams.put("sale_time_" + (i + 1), selectedtimeSegList.get(i));
        }
        // The role stored under rolesName picks the process key: "督导" gets bs_workflow_1 and any
        // other role bs_workflow_3.
        String role = DbEditor.INSTANCE.getString("rolesName", "");
        // An existing sale time sends the submission through the workflow branch.
        if (!TextUtils.isEmpty(storeInfo.getSale_time())) {
            String processKey = "";
            if ("督导".equals(role)) {
                processKey = "bs_workflow_1";
            } else {
                processKey = "bs_workflow_3";
            }
            params.put("type", "custom");
            params.put("processKey", processKey);
            params.put("bizKey", "7ADA6C3EA8A33D5AE050840A063960A0");
            params.put("empName", BaseApplication.getUserName());
            // This branch sends audit_status and is_valid as 0, while a store with no prior time
            // gets 1 for both.
            submitParams.put("audit_status", 0);
            submitParams.put("is_valid", 0);
        } else {
            submitParams.put("audit_status", 1);
            submitParams.put("is_valid", 1);
        }
        return submitParams;
    }

    /**
     * 保存选择的销售时间
     **/
    private String saveSaleTime() {
        String saveTime = "";
        StringBuilder builder = new StringBuilder();
        // Joins the periods with commas: ["10:00~13:00","19:00~22:00"] becomes
        // "10:00~13:00,19:00~22:00".
        for (String s : selectedtimeSegList) {
            builder.append(s).append(",");
        }
        // Removes the trailing comma. This needs at least one entry: on an empty builder,
        // deleteCharAt(-1) would throw.
        builder.deleteCharAt(builder.length() - 1);
        saveTime = builder.toString();
        // Writes the joined string into the local yum_store_info row whose guid matches this
        // store.
        DbOperations.execSql("update yum_store_info set sale_time = ? where guid = ?",
                new String[]{saveTime, storeInfo.getGuid()});
        return saveTime;
    }
}
