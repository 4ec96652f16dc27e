/*
 * One visit step for an inventory count. It loads the current user's customer inventory rows and
 * shows them in a FormTableView whose rows each have an editable count field. refresh validates
 * that count and submits every row. onCreateView creates tableView; onActivityCreated installs the
 * row binder and then loads data. A single ListableTextWatcher, keyed to stock_check_quantity, is
 * tied to each row's JSON object. That field is the one refresh sums and sends.
 */
package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.visitstep.VisitStepFragment;
import com.lorsavio.lib.component.common.ListableTextWatcher;
import com.lorsavio.lib.component.view.FormTableView;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;

import java.util.List;

public class YumVisitItemKCPDFragment extends VisitStepFragment {

    private BaseActivity activity;
    private FormTableView tableView;
    /**
     * One watcher shared by all rows, created lazily on the first bind.
     */
    private ListableTextWatcher watcher;

    /**
     * Acts as the step's submit. submitable comes from the base class; when it is null, only an
     * error toast is shown.
     */
    @Override
    public void refresh() {
        if (submitable==null){
            activity.showErrorToast("参数异常");
            return;
        }
        List<JSONObject> dataList = tableView.getDataList();
        long amount = 0;
        // getLongValue yields 0 for a missing value. Rows of 3, 0 and blank total 3 and pass;
        // all-blank rows total 0 and are refused.
        for (JSONObject jsonObject : dataList){
            long stock_check_quantity = jsonObject.getLongValue("stock_check_quantity");
            amount += stock_check_quantity;
        }

        if (amount<=0){
            activity.showErrorToast("请填写库存信息");
            return;
        }

        activity.showProgress("数据提交中...");

        final NetResultParser parser=new NetResultParser(activity);
        parser.setShowErrorMessage(false);
        parser.setSuccessCallback(new SuccessCallback() {
            // On success the caller gets RESULT_OK with isSteps set to true, and the activity
            // finishes.
            @Override
            public void doWhenSucc(String resultJson) {

                Intent intent=new Intent();
                intent.putExtra("isSteps",true);
                activity.setResult(Activity.RESULT_OK,intent);
                activity.showWarningToast("上报成功");
                activity.finishWithAnimation();
            }
        });

        // Session values come from DbEditor, with "" wherever a key is absent.
        String userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        String userName = DbEditor.INSTANCE.getString("userName", "");
        String step_guid = DbEditor.INSTANCE.getString("step_guid", "");
        String accountingCenter = DbEditor.INSTANCE.getString("yum_accounting_center", "");
        String accountingCenterId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
        String centerId = DbEditor.INSTANCE.getString("yum_performance_centerid", "");
        String performanceCenter = DbEditor.INSTANCE.getString("yum_performance_center", "");
        JSONObject root = new JSONObject();
        root.put("step_guid", step_guid);
        root.put("visit_guid", submitable.getVisitGuid());
        root.put("store_guid", submitable.getStoreGuid());
        root.put("step_item_guid", submitable.getStepItemGuid());
        root.put("perf_center_id", centerId);
        root.put("performance", performanceCenter);
        root.put("acctg_center_id", accountingCenterId);
        root.put("accounting", accountingCenter);
        root.put("user_id", userGuid);
        root.put("user_name", userName);
        root.put("store_name", submitable.getStoreName());

        // Each row is copied to snake_case keys, with every quantity sent as the string read from
        // the row.
        JSONArray jsonArray = new JSONArray();
        for (JSONObject jsonObject : dataList){
            String productModel = jsonObject.getString("productModel");
            String orderQuantity = jsonObject.getString("orderQuantity");
            String saleQuantity = jsonObject.getString("saleQuantity");
            String returnQuantity = jsonObject.getString("returnQuantity");
            String invQuantity = jsonObject.getString("invQuantity");
            String stock_check_quantity = jsonObject.getString("stock_check_quantity");

            JSONObject item = new JSONObject();
            item.put("product_model",productModel);
            item.put("order_quantity",orderQuantity);
            item.put("sale_quantity",saleQuantity);
            item.put("return_quantity",returnQuantity);
            item.put("inv_quantity",invQuantity);
            item.put("stock_check_quantity",stock_check_quantity);

            jsonArray.add(item);
        }
        // Posts the rows together with the header object root to the pssing_visit_kcpd insert.
        NetWorkMgr.INSTANCE.execCloudInsert("pssing_visit_kcpd", null, jsonArray, root, null, null, parser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a BaseActivity. initUI runs before initData so the row binder exists
        // before the table is given data.
        activity = (BaseActivity) getActivity();

        initUI();
        initData();
    }

    /**
     * Requests inventory for the current user's id. On success the rows go to the table with the
     * row layout named by its resource name.
     */
    private void initData() {
        activity.showProgress("加载界面中...");
        NetResultParser parser = new NetResultParser(activity);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultJson) {
                List<JSONObject> list = JsonUtils.parseObjectList(resultJson);

                TableRowInfo rowInfo = new TableRowInfo();
                rowInfo.setItemResName("yum_recycle_item_kcpd");
                rowInfo.setList(list);
                tableView.setData(rowInfo);
            }
        });

        String configUrl = NetConfig.getBaseUrl();
        String path = "pssing-biz/v2/customer-inventory?emp_id=" + BaseApplication.getCurrentUserId();

        NetWorkMgr.INSTANCE.execCloudInterface(configUrl, path, false, parser);
    }

    private void initUI() {
        tableView.setListener(new FormTableView.ICovertDataView() {
            private static final long serialVersionUID = -1084503728872455605L;

            @Override
            public void covertDataView(Context context, FormTableView tableView, View view, JSONObject data, int position) {

                TextView productname = (TextView) view.findViewById(R.id.item_productname);
                TextView name = (TextView) view.findViewById(R.id.item_name);
                TextView price = (TextView) view.findViewById(R.id.item_price);
                TextView price2 = (TextView) view.findViewById(R.id.item_price2);
                TextView check = (TextView) view.findViewById(R.id.item_check);
                EditText stock_real = (EditText) view.findViewById(R.id.item_stock_real);

                productname.setText("产品: " + data.getString("productModel"));
                name.setText(data.getString("orderQuantity"));
                price.setText(data.getString("saleQuantity"));
                price2.setText(data.getString("returnQuantity"));
                check.setText(data.getString("invQuantity"));

                saveStockCount(position,data);
                ListableTextWatcher.initEditText(stock_real,watcher,position);
                stock_real.setText(data.getString("stock_check_quantity"));
            }
        });
    }

    /**
     * Maps position to the row's JSON in the shared watcher. A rebind of the same position
     * replaces the earlier entry.
     */
    private void saveStockCount(int position,JSONObject data) {
        if (watcher == null){
            watcher = new ListableTextWatcher();
            watcher.setKey("stock_check_quantity");
        }
        watcher.putJson(position,data);
    }

    /**
     * tableView is created here as the root view, so it exists before onActivityCreated uses it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tableView = new FormTableView(inflater.getContext());
        return tableView;
    }

}
