/*
 * Shows submitted visit plans grouped by day and lets an approver pass or refuse each day before
 * sending the decisions. loadData turns the flat list from EXTRA_DATA into one row per visit_date,
 * keeping that day's stores as a JSON string and taking status and reason from its first store.
 * The row buttons change status inside displayList; refusing goes through an input popup that
 * reads its settings from getParam. Submitting checks that every day has a decision and sends one
 * entry per store.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.AbstractDataListActivity;
import com.lorsavio.lib.component.popupwindow.PopupFrame;
import com.lorsavio.lib.component.popupwindow.PopupWindowMgr;
import com.lorsavio.lib.component.view.LinearLayoutListView;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.popupwindow.YumCommonInputPopupViewCreator;

import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Passed to PopupWindowMgr.show as the popup frame. selectedIndex tells both getParam and the
 * confirm listener which day row is being edited.
 */
public class PassingVisitPlanApproveDetailActivity extends AbstractDataListActivity<JSONObject> implements PopupFrame {
    /**
     * Set from the boolean param extra. When true, the submit button is not shown and leaving
     * needs no confirmation.
     */
    private boolean readOnly;
    private final String[] weekDayNames = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * Position of the day row whose pass or refuse button was tapped last.
     */
    private int selectedIndex = 0;
    /**
     * Set after a successful submit, so the following finishWithAnimation closes without asking.
     */
    private boolean submitted = false;

    /**
     * Binds one store inside a day. The name prefix depends on visit_type (store, employee, or
     * none for other types), and the visit time line is hidden for REST_1 entries.
     */
    private void bindStoreItem(ViewHolder holder, JSONObject group, int position) {
        String type = group.getString("visit_type");
        String prefix = "";
        if("SFA_STORE".equals(type)) {
            prefix = "门店名称：";
        } else if("SFA_EMPLOYEE".equals(type)) {
            prefix = "人员名称：";
        }
        holder.setText(R.id.item_storename, prefix + group.getString("store_name"));
        TextView visitTimeText = (TextView) holder.getView(R.id.item_visittime);
        if("REST_1".equals(type)) {
            visitTimeText.setVisibility(View.GONE);
        } else {
            visitTimeText.setVisibility(View.VISIBLE);
            visitTimeText.setText("拜访时间：" + group.getString("visit_time"));
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
     * weekDayNames directly. For example, a Monday gives 2, then index 1, which is 周一. The input
     * must match yyyy-MM-dd.
     */
    private String getWeekDay(String date) {
        Date dateObj = DateUtil.parseWithPattern(date, "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateObj);
        int index = calendar.get(Calendar.DAY_OF_WEEK);
        index--;
        return weekDayNames[index];
    }

    /**
     * Opens the reason popup. On confirm, the selected day becomes 拒绝 with the typed reason, and
     * the list is redrawn so its buttons follow the new status.
     */
    private void showRefuseDialog() {
        YumCommonInputPopupViewCreator creator = new YumCommonInputPopupViewCreator();
        creator.setOnConfirmListener(new YumCommonInputPopupViewCreator.OnConfirmListener() {
            @Override
            public void onConfirm(String inputText) {
                displayList.get(selectedIndex).put("status", "拒绝");
                displayList.get(selectedIndex).put("describe_message", inputText);
                refreshList();
            }
        });
        PopupWindowMgr.show(this, creator);
    }

    @Override
    public void finishWithAnimation() {
        // Leaving without a submit asks first. The confirm action calls finish directly, because
        // calling this method again would show the dialog again.
        if(readOnly || submitted) {
            super.finishWithAnimation();
        } else {
            CommonTools.showSimpleConfirmDialog(this, "提示", "返回后审核数据将不会保存", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },null);
        }
    }

    @Override
    protected void loadData() {
        String storeDataStr = getIntent().getStringExtra("EXTRA_DATA");
        List<JSONObject> storeDataList = JsonUtils.parseObjectList(storeDataStr);

        // LinkedHashMap keeps days in the order they first appear in the input. Stores dated D1,
        // D2, D1 give two rows: D1 with two stores, then D2.
        Map<String, List<JSONObject>> mapData = new LinkedHashMap<>();
        for(JSONObject obj : storeDataList) {
            String key = obj.getString("visit_date");
            List<JSONObject> rows = mapData.get(key);
            if(rows == null) {
                rows = new ArrayList<>();
                mapData.put(key, rows);
            }
            rows.add(obj);
        }
        for(String key : mapData.keySet()) {
            JSONObject row = new JSONObject();
            row.put("visit_date", key);
            List<JSONObject> storeList = mapData.get(key);
            row.put("stores", JSON.toJSONString(storeList));
            // A day's status and reason come from its first store only. On submit, every store of
            // that day is sent with the day's values.
            if(storeList != null && storeList.size() > 0) {
                JSONObject firstStore = storeList.get(0);
                row.put("status", firstStore.getString("status"));
                row.put("describe_message", firstStore.getString("describe_message"));
            }
            displayList.add(row);
        }
        refreshList();
    }

    @Override
    protected String getItemName() {
        return null;
    }

    @Override
    protected String getSearchHint() {
        return null;
    }

    @Override
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        readOnly = getIntent().getBooleanExtra("param", false);
        if(!readOnly) {
            setRightText("提交");
        }
    }

    @Override
    protected void onSearchText(String text) {}

    @Override
    protected void onRightBtnClick() {
        // Stops at the first day with no status, still 未审核, or 拒绝 without a reason. Otherwise each
        // store of each day becomes one item carrying guid, emp_guid and the day's status and
        // reason.
        JSONArray uploadData = new JSONArray();
        boolean exist = false;
        String errorMessage = "";
        for(JSONObject obj : displayList) {
            String storesStr = obj.getString("stores");
            String approvalStatus = obj.getString("status");
            String approveMessage = obj.getString("describe_message");
            if(TextUtils.isEmpty(approvalStatus)
                    || "未审核".equals(approvalStatus)
                    || ("拒绝".equals(approvalStatus)
                    && TextUtils.isEmpty(approveMessage))) {
                exist = true;
                errorMessage = obj.getString("visit_date") + " 的计划未审核";
                break;
            }
            List<JSONObject> storeList = JsonUtils.parseObjectList(storesStr);
            for(JSONObject item : storeList) {
                JSONObject uploadItem = new JSONObject();
                uploadItem.put("guid", item.getString("guid"));
                uploadItem.put("emp_guid", item.getString("emp_guid"));
                uploadItem.put("status", approvalStatus);
                uploadItem.put("describe_message", approveMessage);
                uploadData.add(uploadItem);
            }
        }
        if(exist) {
            showErrorToast(errorMessage);
        } else {
            showProgress("提交中...");
            NetResultParser parser = new NetResultParser(this);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String result) {
                    // submitted is set before finishWithAnimation, so that call closes the screen
                    // without the confirm dialog. RESULT_OK lets the caller refresh.
                    submitted = true;
                    setResult(RESULT_OK);
                    finishWithAnimation();
                }
            });
            NetWorkMgr.INSTANCE.execCloudInterface("pssing-biz/visit-plan/submit-visit-approval-data", uploadData, parser);
        }
    }

    @Override
    public JSONObject getParam() {
        JSONObject param = new JSONObject();
        param.put("title", "请填写拒绝原因");
        param.put("hint", "审批后将无法修改审批结果");
        JSONObject obj = displayList.get(selectedIndex);
        String describeMessage = obj.getString("describe_message");
        param.put("readOnly", readOnly);
        param.put("content", describeMessage);
        param.put("alert", "请填写拒绝原因");
        return param;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void dismiss() {}

    @Override
    protected void convertItem(ViewHolder holder, final JSONObject item, final int position) {
        String date = item.getString("visit_date");
        String weekDay = getWeekDay(date);
        holder.setText(R.id.item_date, weekDay + " " + date);
        final TextView refuseText = (TextView) holder.getView(R.id.item_refuse);
        final TextView passText = (TextView) holder.getView(R.id.item_pass);
        String approveStatus = item.getString("status");
        // 未审核 shows both buttons, 通过 only the pass button, and any other status, such as 拒绝, only
        // the refuse button. A refused day can therefore still open the popup to change its
        // reason.
        if("未审核".equals(approveStatus)) {
            refuseText.setVisibility(View.VISIBLE);
            passText.setVisibility(View.VISIBLE);
        } else if("通过".equals(approveStatus)) {
            refuseText.setVisibility(View.GONE);
            passText.setVisibility(View.VISIBLE);
        } else {
            refuseText.setVisibility(View.VISIBLE);
            passText.setVisibility(View.GONE);
        }
        LinearLayoutListView listView = (LinearLayoutListView) holder.getView(R.id.item_store_layout);
        String storesStr = item.getString("stores");
        List<JSONObject> storeList = JsonUtils.parseObjectList(storesStr);
        listView.setAdapter(new com.zhy.adapter.abslistview.CommonAdapter<JSONObject>(activity, R.layout.passing_list_item_visit_plan_approve_store, storeList) {
            @Override
            protected void convert(ViewHolder viewHolder, JSONObject item, int position) {
                bindStoreItem(viewHolder, item, position);
            }
        });
        refuseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                showRefuseDialog();
            }
        });
        // Pass only takes effect from 未审核. It sets 通过 and hides the refuse button directly,
        // without redrawing the list; tapping pass on any other status changes nothing.
        passText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                String status = item.getString("status");
                if("未审核".equals(status)) {
                    item.put("status", "通过");
                    refuseText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected View getFooterView(ViewGroup parent) {
        return null;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.passing_list_item_visit_plan_approve_detail;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
