/*
 * Lets the user enter a monthly target per store and submit all of them together. initViews sets
 * yearMonth to the current month, which is used by both the query and the submission, so it must
 * run first. The query appends one editable row per store. A single shared ListableTextWatcher,
 * keyed by "target", is attached to each row's input field. submitTargets reads the "target" value
 * of each row JSONObject and sends one record per store as a batch insert into bs_store_target.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.common.ListableTextWatcher;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.workflow.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YumStoreTargetSubmitActivity extends BaseActivity {
    /**
     * Row objects from the query; the adapter shows them and submitTargets reads "target",
     * "store_guid" and "target_guid" from each one.
     */
    private List<JSONObject> storeList = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;
    /**
     * Current month formatted as "yyyy-MM" from the device clock when the screen opens.
     */
    private String yearMonth;
    /**
     * Created on the first bind and then shared by every row, each registered under its adapter
     * position.
     */
    private ListableTextWatcher targetWatcher;

    private void queryStoreTargets() {
        showProgress("界面加载中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo info) {
                List<JSONObject> list = info.fetchJsonListResult();
                // Results are appended without clearing, since this query runs only once, from
                // onCreate.
                if (list != null && !list.isEmpty()) {
                    storeList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        QueryInfo qi = new QueryInfo.Builder("5E013878933A43DDA496030781DE77D7")
                .addParameter("year_month", yearMonth)
                .build();
        NetQueryMgr.queryList(qi, parser);
    }

    private void initViews() {
        TopBar pTop = findViewById(R.id.topBar);
        ImageView no_data = findViewById(com.lorsavio.yum.R.id.no_data);
        TextView monthView = findViewById(com.lorsavio.yum.R.id.monthView);
        RecyclerView recyclerView = findViewById(com.lorsavio.yum.R.id.panel_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        Calendar c = Calendar.getInstance();
        yearMonth = DateUtil.formatMillis(c.getTimeInMillis(), "yyyy-MM");
        monthView.setText(yearMonth);

        // The right-hand top bar button is labelled as submit and calls submitTargets.
        pTop.setRightText("提交");
        pTop.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                submitTargets();
            }
        });
        recyclerView.setAdapter(adapter = new CommonAdapter<JSONObject>(this, com.lorsavio.yum.R.layout.yum_list_item_storetarget, storeList) {
            @Override
            protected void convert(ViewHolder holder, JSONObject item, int position) {
                TextView storeNameView = holder.getView(com.lorsavio.sfa.passing.R.id.storeNameView);
                EditText countView = holder.getView(com.lorsavio.yum.R.id.countView);
                // Registers this item under its position in the shared watcher before the watcher
                // is attached to this row's EditText.
                bindTargetWatcher(position, item);
                ListableTextWatcher.initEditText(countView, targetWatcher, position);
                storeNameView.setText(item.getString("store_name"));
                String target = item.getString("target");
                // A missing or empty target shows an empty box.
                countView.setText(TextUtils.isEmpty(target) ? "" : target);
            }
        });
    }

    /**
     * Builds one record for each store in storeList. An empty target is sent as "0", and
     * target_guid is added only when the row has one. If every target is empty, nothing is sent
     * and a warning appears. For example, rows with "", "5" and "" are sent as "0", "5" and "0".
     */
    private void submitTargets() {
        List<JSONObject> items = new ArrayList<>();
        boolean isEmpty = true;
        for (JSONObject jo : storeList) {
            String store_guid = jo.getString("store_guid");
            String target = jo.getString("target");
            String target_guid = jo.getString("target_guid");

            JSONObject o = new JSONObject();
            // Each record carries the current user's id as emp_guid along with the store and
            // month.
            o.put("emp_guid", BaseApplication.getCurrentUserId());
            o.put("store_guid", store_guid);
            o.put("year_month", yearMonth);
            if (!TextUtils.isEmpty(target_guid)) {
                o.put("target_guid", target_guid);
            }
            if (TextUtils.isEmpty(target)) {
                o.put("target", "0");
            }
            else {
                isEmpty = false;
                o.put("target", target);
            }
            items.add(o);
        }
        if (isEmpty) {
            showWarningToast("请填写门店目标数据！");
            return;
        }
        showProgress("数据上报中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                showSuccessToast("上报成功");
                finishWithAnimation();
            }
        });
        // Inserts the records into bs_store_target with target_guid as the key field; on success
        // it shows a toast and closes the screen.
        NetWorkMgr.INSTANCE.execSimpleMultiCloudInsert("bs_store_target", "target_guid", items, null, null, parser);
    }

    private void bindTargetWatcher(int position, JSONObject jo) {
        // Lazily created once and keyed to "target"; later calls only add the position-to-item
        // mapping.
        if (targetWatcher == null) {
            targetWatcher = new ListableTextWatcher();
            targetWatcher.setKey("target");
        }
        targetWatcher.putJson(position, jo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_storetarget_submit);
        // Views first, because queryStoreTargets uses yearMonth and the adapter, both set in
        // initViews.
        initViews();
        queryStoreTargets();
    }
}
