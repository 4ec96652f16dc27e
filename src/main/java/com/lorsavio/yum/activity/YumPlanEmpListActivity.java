/*
 * Lists a person's subordinates with their visit completeness for the current week. onCreate
 * caches three text colours, reads the id from the intent, builds the adapter, then requests
 * completeness for the week's first to seventh date. Each row's name colour reflects completeness,
 * and the avatar shows the last character of the name. Tapping a row opens that employee's visit
 * plan calendar.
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

public class YumPlanEmpListActivity extends BaseActivity {
    private CommonAdapter<JSONObject> empAdapter;
    private List<JSONObject> emps = new ArrayList<>();
    private String tsGuid;
    /**
     * Resolved once in onCreate so binding a row does not look the colours up again.
     */
    private int blackColor;
    private int blueColor;
    private int purpleColor;

    /**
     * Passes the id as EXTRA_DATA, which onCreate reads back into tsGuid.
     */
    public static void start(Activity activity, String tsGuid) {
        Intent intent = new Intent(activity,YumPlanEmpListActivity.class);
        intent.putExtra("EXTRA_DATA",tsGuid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lorsavio.yum.R.layout.yum_activity_plan_emplist);

        blackColor = getResources().getColor(com.lorsavio.yum.R.color.text_black);
        blueColor = getResources().getColor(com.lorsavio.yum.R.color.text_blue);
        purpleColor = getResources().getColor(com.lorsavio.yum.R.color.text_purple);

        tsGuid = getIntent().getStringExtra("EXTRA_DATA");

        initViews();

        loadCompleteness();
    }

    private void loadCompleteness() {
        showProgress("更新数据中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String data) {
                List<JSONObject> result = JsonUtils.parseObjectList(data);
                // Rows are appended to the adapter's backing list, which is never reassigned.
                emps.addAll(result);
                empAdapter.notifyDataSetChanged();
            }
        });

        // The query uses entries 0 and 6 as the range, so the list must hold at least seven dates.
        List<String> dateList = YumTimeUtil.getCurrentWeekDates();
        final String url = NetConfig.getBaseUrl();
        final String call = "pssing-biz/v2/ts-subordinate-visit-completeness?ts_guid="+tsGuid+"&start_date="+dateList.get(0)+"&end_date="+dateList.get(6);

        NetWorkMgr.INSTANCE.execCloudInterface(url, call, false, netResultParser);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.topBar);
        ListView listView = findViewById(com.lorsavio.yum.R.id.panel_listview);
        ImageView noDataView = findViewById(com.lorsavio.yum.R.id.no_data);

        listView.setEmptyView(noDataView);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        // adapter
        empAdapter = new CommonAdapter<JSONObject>(this, com.lorsavio.yum.R.layout.yum_list_item_emp, emps) {
            @Override
            protected void convert(ViewHolder holder, final JSONObject item, int position) {
                TextView txtName = holder.getView(com.lorsavio.yum.R.id.name);
                CommonImageView imageView = holder.getView(com.lorsavio.yum.R.id.image);
                TextView txtPhone = holder.getView(com.lorsavio.yum.R.id.phone);

                String empName = item.getString("empName");
                String empPhone = item.getString("mobile");
                String positionName = item.getString("positionName");
                String completeness = item.getString("completeness");
                // An empty or missing value counts as "0": "0" gives purple, "1" gives blue, and
                // any other value, such as "0.5", gives black.
                if(TextUtils.isEmpty(completeness)) completeness = "0";

                if("0".equals(completeness)) {
                    txtName.setTextColor(purpleColor);
                }
                else if("1".equals(completeness)) {
                    txtName.setTextColor(blueColor);
                }
                else {
                    txtName.setTextColor(blackColor);
                }
                imageView.setPhone(empPhone);
                imageView.setCircularImage(true);

                txtName.setText(empName);
                txtPhone.setText(empPhone);
                // The avatar shows "#" for no name, otherwise the last character, e.g. "Anna" has
                // length 4, so substring(3,4) gives "a". A one-character name is shown whole.
                if(TextUtils.isEmpty(empName)) {
                    imageView.setText("#");
                } else {
                    int nameLen = empName.length();
                    if(nameLen > 1) {
                        imageView.setText(empName.substring(nameLen-1,nameLen));
                    } else {
                        imageView.setText(empName);
                    }
                }
                imageView.loadUrl(null);

                // The name is read again from the row JSON at click time, and the calendar is
                // started with null as its last argument.
                holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String empId = item.getString("empId");
                        String empName = item.getString("empName");
                        YumVisitPlanCalendarActivity.start(YumPlanEmpListActivity.this,empId,empName,null);
                    }
                });
            }
        };
        listView.setAdapter(empAdapter);
    }

}
