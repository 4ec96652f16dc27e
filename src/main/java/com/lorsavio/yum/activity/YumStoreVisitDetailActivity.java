/*
 * Shows the details of one visit. The arrival time, departure time and duration come from intent
 * extras, and the step list is built from a single queried record for the visit. Each listed step
 * shows its completion flag and its audit remark. Tapping a completed step opens that step's form
 * through YumVisitUtils and FormLauncher for the same visit. The colours are resolved in onCreate
 * before initViews, because both the sale field and the row binding use them.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumVisitUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumStoreVisitDetailActivity extends BaseActivity {
    /**
     * Visit id from EXTRA_DATA; it keys the query and is passed to every form opened from the
     * list.
     */
    private String visitGuid;
    /**
     * One row per listed step, holding name, complete, audit and the step's zero-based position.
     */
    private List<JSONObject> stepList = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;
    private String startTime;
    private String endTime;
    private String duration;
    private int doneColor;
    private int notDoneColor;
    
    /**
     * Queries a single record for the visit and turns its per-step fields into list rows.
     */
    private void loadVisitSteps() {
        showProgress("加载数据中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo info) {
                // The record may be null; each read below is guarded, so a null record still
                // yields the listed steps as not done with no remark.
                JSONObject o = info.fetchJsonResult();
                // only steps 3, 6 and 9 are listed
                for (int i = 1; i < 13; ++i) {
                    if (i == 3 || i == 6 || i == 9) {
                        int position = i - 1;
                        String stepname = YumVisitUtils.getVisitStepLabel(position);
                        String isDone = o == null ? null : o.getString("step_" + i + "_complete");
                        // A missing flag becomes "否", so the row is treated as not done and cannot
                        // be opened.
                        isDone = TextUtils.isEmpty(isDone) ? "否" : isDone;
                        String result = o == null ? null : o.getString("step_" + i + "_audit_remark");
                        // An empty remark is stored as null; convert shows "---" for it.
                        result = TextUtils.isEmpty(result) ? null : result;

                        JSONObject stepItem = new JSONObject();
                        stepItem.put("name", stepname);
                        stepItem.put("complete", isDone);
                        stepItem.put("audit", result);
                        stepItem.put("position", position);
                        stepList.add(stepItem);
                    }
                }
                // stepList is not cleared first; this load runs once, from onCreate.
                adapter.notifyDataSetChanged();
            }
        });
        QueryInfo qi = new QueryInfo.Builder("748D2F449F333627E050840A06394E6A")
                .addParameter("visit_guid", visitGuid)
                .build();
        NetQueryMgr.queryOne(qi, parser);
    }

    private void initViews() {
        TopBar pTop = findViewById(R.id.panel_top);
        FormTextView pStartTime = findViewById(R.id.start_time);
        FormTextView pEndTime = findViewById(R.id.end_time);
        FormTextView pSale = findViewById(R.id.sale_amount);
        FormTextView pDuration = findViewById(R.id.visit_duration);
        ListView pListView = findViewById(R.id.panel_listview);
        pListView.setEmptyView(findViewById(R.id.panel_emptyview));

        pStartTime.setLabel("到店时间:");
        pStartTime.setContentGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        pStartTime.setContent(startTime);

        pEndTime.setLabel("离店时间:");
        pEndTime.setContentGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        pEndTime.setContent(endTime);

        pDuration.setLabel("拜访时长:");
        pDuration.setContentGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // An empty duration shows a single space; otherwise the value gets the minutes suffix, so
        // "25" shows as "25分钟".
        if (TextUtils.isEmpty(duration)) {
            pDuration.setContent(" ");
        }
        else {
            pDuration.setContent(duration+"分钟");
        }

        pSale.setLabel("销售数量:");
        pSale.setContentGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        pSale.setDividerViewVisible(false);

        // The sale amount is always "0", shown in the not-done colour.
        pSale.setContent("0");
        pSale.setContentTextColor(notDoneColor);

        pTop.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        pListView.setAdapter(adapter = new CommonAdapter<JSONObject>(this, R.layout.yum_list_item_storevisit_detail, stepList) {
            @Override
            protected void convert(ViewHolder holder, JSONObject item, int i) {
                View pIcon = holder.getView(R.id.item_icon);
                TextView pIsDone = holder.getView(R.id.item_isdone);

                holder.setText(R.id.item_name, item.getString("name"));

                String isDone = item.getString("complete");
                pIsDone.setText(isDone);
                // Only the exact value "是" counts as done. INVISIBLE hides the icon but keeps its
                // space, so rows stay aligned.
                if ("是".equals(isDone)) {
                    pIcon.setVisibility(View.VISIBLE);
                    pIsDone.setTextColor(doneColor);
                }
                else {
                    pIcon.setVisibility(View.INVISIBLE);
                    pIsDone.setTextColor(notDoneColor);
                }

                String checkresult = item.getString("audit");
                // Rows without an audit remark show "---".
                if (checkresult == null || TextUtils.isEmpty(checkresult)) {
                    holder.setText(R.id.item_checkresult, "---");
                }
                else {
                    holder.setText(R.id.item_checkresult, checkresult);
                }
            }
        });
        pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the click position indexes stepList directly.
                JSONObject item = stepList.get(position);
                String isDone = item.getString("complete");
                // Steps not marked "是" ignore clicks.
                if (!"是".equals(isDone)) {
                    return;
                }
                // The step's stored position, not the row index, selects the form; the second row,
                // for example, opens position 5.
                int visitposition = item.getIntValue("position");
                ICreateForm form = YumVisitUtils.createVisitItemForm(YumStoreVisitDetailActivity.this, visitposition, true);
                FormLauncher.openForm(YumStoreVisitDetailActivity.this, form, visitGuid, null, null, null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_storevisit_detail);
        visitGuid = getIntent().getStringExtra("EXTRA_DATA");
        startTime = getIntent().getStringExtra("EXTRA_STARTTIME");
        endTime = getIntent().getStringExtra("EXTRA_ENDTIME");
        duration = getIntent().getStringExtra("EXTRA_DURATION");
        // Both colours must be resolved before initViews, which applies notDoneColor to the sale
        // field.
        notDoneColor = getResources().getColor(R.color.text_red);
        doneColor = getResources().getColor(R.color.text_blue);

        initViews();
        loadVisitSteps();
    }
}
