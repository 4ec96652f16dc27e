/*
 * Shows the employees under one department, with how complete each one's visit plan is for the
 * current week, and opens their plans. The static start method passes the department id and type
 * as extras, and onCreate reads them back under the same keys. onCreate resolves the text colours,
 * builds the adapter over empList in initViews, and only then calls loadEmployees. The network
 * success callback appends the parsed rows to empList and notifies the adapter. Each row colours
 * the name by completeness and builds an avatar letter from the name. The row's button opens the
 * employee's visit calendar, and a tap on the row opens YumPlanEmpListActivity.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.workflow.R;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YumPlanMiddleLevelEmpListActivity extends BaseActivity {
    private String deptId;
    private String deptType;
    /**
     * Backing list shared by reference with the adapter, so rows appear only after this list
     * changes and the adapter is notified.
     */
    private List<JSONObject> empList = new ArrayList<>();
    private CommonAdapter<JSONObject> adapter;

    /**
     * Resolved once in onCreate, before any row is bound, and picked per row by the completeness
     * value.
     */
    private int blackTextColor;
    private int blueTextColor;
    private int purpleTextColor;

    public static void start(Activity activity, String deptId, String deptType) {
        Intent intent = new Intent(activity, YumPlanMiddleLevelEmpListActivity.class);
        // These keys must match the ones onCreate reads: "EXTRA_DATA" carries the department id
        // and "param" carries the department type.
        intent.putExtra("EXTRA_DATA", deptId);
        intent.putExtra("param", deptType);
        activity.startActivity(intent);
    }

    // 加载下属人员数据
    private void loadEmployees() {
        showProgress("更新数据中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonResultStr) {
                List<JSONObject> list = JsonUtils.parseObjectList(jsonResultStr);
                // Rows are appended and never replaced. Because loadEmployees runs once, from
                // onCreate, the list starts empty. The adapter must already exist at this point,
                // which is why initViews runs first.
                empList.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });

        // The first and seventh entries bound the query range, so this needs at least seven dates;
        // with fewer, get(6) throws IndexOutOfBoundsException.
        List<String> currentWeekDates = YumTimeUtil.getCurrentWeekDates();
        String startDate = currentWeekDates.get(0);
        String endDate = currentWeekDates.get(6);

        String baseUrl = NetConfig.getBaseUrl();
        // The query carries the department id and type from the intent plus the week's start and
        // end dates. The base URL is passed to execCloudInterface as a separate argument.
        String url = "pssing-biz/v2/dept-subordinate-visit-completeness" +
                "?dept_id=" + deptId +
                "&dept_type=" + deptType +
                "&start_date=" + startDate +
                "&end_date=" + endDate;
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, url, false, netResultParser);
    }

    private void initViews() {
        TopBar plan_emplist_topbar = (TopBar) findViewById(R.id.topBar);
        ListView plan_emplist_listview = (ListView) findViewById(com.lorsavio.yum.R.id.panel_listview);
        ImageView no_data = (ImageView) findViewById(com.lorsavio.yum.R.id.no_data);
        // The no-data image shows whenever the adapter has zero rows, both before the response
        // arrives and after an empty response.
        plan_emplist_listview.setEmptyView(no_data);

        plan_emplist_topbar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        adapter = new CommonAdapter<JSONObject>(this, com.lorsavio.yum.R.layout.yum_list_item_emp, empList) {
            @Override
            protected void convert(ViewHolder holder, final JSONObject item, final int position) {
                TextView name = (TextView) holder.getView(com.lorsavio.yum.R.id.name);
                CommonImageView image = (CommonImageView) holder.getView(com.lorsavio.yum.R.id.image);
                TextView phone = (TextView) holder.getView(com.lorsavio.yum.R.id.phone);
                TextView queryBtn = (TextView) holder.getView(com.lorsavio.yum.R.id.queryBtn);

                String empName = item.getString("empName");
                String mobile = item.getString("mobile");
                String completeness = item.getString("completeness");
                // A missing or empty completeness counts as "0", so it gets purple. For example,
                // "1" gives blue, while "0.5" or any other value gives black.
                if (TextUtils.isEmpty(completeness)) {
                    completeness = "0";
                }
                if ("0".equals(completeness)) {
                    name.setTextColor(purpleTextColor);
                } else if ("1".equals(completeness)) {
                    name.setTextColor(blueTextColor);
                } else {
                    name.setTextColor(blackTextColor);
                }

                // Row views are reused by the adapter, so every bind sets visibility, colours,
                // text and listeners again instead of relying on earlier state.
                queryBtn.setVisibility(View.VISIBLE);

                image.setPhone(mobile);
                image.setCircularImage(true);
                name.setText(empName);
                phone.setText(mobile);
                if (TextUtils.isEmpty(empName)) {
                    image.setText("#");
                } else {
                    // The avatar shows the last character of the name: "Li Ming" gives "g", a
                    // one-character name is shown whole, and an empty or null name gives "#".
                    int nameLen = empName.length();
                    if (nameLen > 1) {
                        String showName = empName.substring(nameLen - 1, nameLen);
                        image.setText(showName);
                    } else {
                        image.setText(empName);
                    }
                }
                image.loadUrl(null);

                // 查询拜访计划
                queryBtn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        // The item was captured as final at bind time, so the handler reads the id
                        // and name of the row this view was last bound to.
                        String empId = item.getString("empId");
                        String empName = item.getString("empName");
                        YumVisitPlanCalendarActivity.start(YumPlanMiddleLevelEmpListActivity.this, empId, empName, null);
                    }
                });

                // 安排拜访计划
                holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        // Only the employee id is passed here, unlike the calendar button, which
                        // also passes the name and a null last argument.
                        String empId = item.getString("empId");
                        YumPlanEmpListActivity.start(YumPlanMiddleLevelEmpListActivity.this, empId);
                    }
                });
            }
        };
        plan_emplist_listview.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_plan_emplist);
        blackTextColor = getResources().getColor(com.lorsavio.yum.R.color.text_black);
        blueTextColor = getResources().getColor(com.lorsavio.yum.R.color.text_blue);
        purpleTextColor = getResources().getColor(com.lorsavio.yum.R.color.text_purple);

        deptId = getIntent().getStringExtra("EXTRA_DATA");
        deptType = getIntent().getStringExtra("param");

        // The order matters: loadEmployees' callback calls adapter.notifyDataSetChanged, so the
        // adapter must already exist.
        initViews();
        loadEmployees();
    }

}
