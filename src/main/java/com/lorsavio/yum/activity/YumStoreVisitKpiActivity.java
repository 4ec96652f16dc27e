/*
 * Shows the current user's store-visit KPI for one month: three summary counters plus a per-day
 * list of visit counts, with a month picker to switch months. onCreate lays out the views first
 * and then loads the current month, because the query callbacks write into the views that
 * initViews looks up. loadKpiData starts two queries for the same user and month: a single-record
 * query that fills the counters, and a list query that refills visitList and dismisses the
 * progress dialog. Tapping a day row opens a store-visit query list filtered to that row's
 * visit_date.
 */
package com.lorsavio.yum.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.view.DateTimeSelectionView;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.querycreator.YumStoreVisitListQueryCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class YumStoreVisitKpiActivity extends BaseActivity {

    /**
     * Built lazily on the first tap on the month header, then reused for every later tap.
     */
    private TimePickerView monthPicker;

    private TextView topTimeView;
    private TextView totalNumView;
    private TextView completeNumView;
    private View statusPanel;
    private TextView noCompleteNumView;

    private com.zhy.adapter.abslistview.CommonAdapter<JSONObject> visitAdapter;
    /**
     * Rows behind the adapter; the list query refills it, and the item click handler reads it by
     * position.
     */
    private List<JSONObject> visitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_storevisit_kpi);

        initViews();
        // Null selects the current month; see loadKpiData.
        loadKpiData(null);
    }

    /**
     * visitMonth is "yyyy-MM" when it comes from the picker, and null falls back to
     * DateUtil.currentYearMonth(); both queries get the same month and user id.
     */
    private void loadKpiData(String visitMonth){
        showProgress("加载数据中...");
        if (visitMonth == null) {
            visitMonth = DateUtil.currentYearMonth();
        }

        NetQueryResultParser resultParser = new NetQueryResultParser(this);
        // Both parsers keep the progress dialog shown at the top; only the list success handler
        // dismisses it explicitly.
        resultParser.setKeepProgress(true);
        resultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                JSONObject jb = queryResultInfo.fetchJsonResult();
                // getIntValue yields 0 for a missing key, and the empty-string prefix makes the
                // count a String, so the int-resource-id overload of setText is not called.
                completeNumView.setText("" + jb.getIntValue("complete_num"));
                totalNumView.setText("" + jb.getIntValue("total_num"));
                noCompleteNumView.setText("" + jb.getIntValue("no_complete_num"));
            }
        });
        String defaultVisitMonth = visitMonth;
        NetQueryMgr.queryOne(new QueryInfo.Builder("748D2F449F313627E050840A06394E6A").
                        addParameter("emp_guid", BaseApplication.getCurrentUserId()).
                        addParameter("visit_month", defaultVisitMonth).build(),
                resultParser);

        NetQueryResultParser listParser = new NetQueryResultParser(this);
        listParser.setKeepProgress(true);
        listParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                // Old rows are cleared before the new month's rows go in, so switching months
                // never mixes results.
                visitList.clear();
                List<JSONObject> visits = queryResultInfo.fetchJsonListResult();
                visitList.addAll(visits);
                visitAdapter.notifyDataSetChanged();
                // The dialog is dismissed here, after the list has been refreshed.
                dismissProgressDialog();
            }
        });
        NetQueryMgr.queryList(new QueryInfo.Builder("748D2F449F323627E050840A06394E6A")
                        .addParameter("emp_guid", BaseApplication.getCurrentUserId())
                        .addParameter("visit_month", defaultVisitMonth).build(),
                listParser);
    }

    private void initViews() {
        View leftLayout=findViewById(R.id.left_layout);
        topTimeView=(TextView)findViewById(R.id.top_time);
        TextView userNameView= (TextView) findViewById(R.id.top_user_name);
        statusPanel=findViewById(R.id.panel_statusbar);

        totalNumView= (TextView) findViewById(R.id.kpi_total_num);
        completeNumView= (TextView) findViewById(R.id.kpi_complete_num);
        noCompleteNumView= (TextView) findViewById(R.id.kpi_no_complete_num);

        ListView listView=(ListView) findViewById(R.id.panel_listview);
        // The empty view shows in place of the list when the month has no visit rows.
        listView.setEmptyView(findViewById(R.id.panel_emptyview));

        // Header starts at the current month in the same "yyyy年M月" form the picker later writes.
        topTimeView.setText(DateUtil.formatMillis(System.currentTimeMillis(),"yyyy年M月"));
        userNameView.setText(BaseApplication.getUserName());

        // Debounced listeners drop rapid repeat taps, so one burst of taps finishes once or opens
        // the picker once.
        leftLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishWithAnimation();
            }
        });

        topTimeView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                showMonthPicker();
            }
        });

        visitAdapter=new com.zhy.adapter.abslistview.CommonAdapter<JSONObject>(this, R.layout.yum_list_item_storevisit_kpi,visitList) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, JSONObject item, int position) {
                // Each row shows the day's visit_date and a sentence built around its visit_num.
                holder.setText(R.id.item_date,item.getString("visit_date"));
                holder.setText(R.id.item_count,"拜访门店"+item.getString("visit_num")+"次");
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes visitList directly; no header views are added to this
                // ListView, so the positions line up.
                JSONObject curJo=visitList.get(i);
                YumStoreVisitListQueryCreator creator=new YumStoreVisitListQueryCreator();
                HashMap<String,String> queryParams=new HashMap<>();
                queryParams.put("visit_date",curJo.getString("visit_date"));
                // Only visit_date is passed as a query parameter; the other arguments are null.
                QueryModuleNavigator.openQueryListWithParams(YumStoreVisitKpiActivity.this,null,creator,null,queryParams);
            }
        });
        listView.setAdapter(visitAdapter);
    }

    private void showMonthPicker(){
        if (monthPicker == null) {
            // On selection the picked date and today are both normalised to midnight on the 1st of
            // their month, so the check is per month: any day of the current month passes, and any
            // later month is rejected with a warning and no reload.
            TimePickerBuilder bb = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {

                    // curMonth is the first instant of the current month.
                    Calendar cal=Calendar.getInstance();
                    cal.set(Calendar.DATE,1);
                    cal.set(Calendar.HOUR_OF_DAY,0);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);
                    Date curMonth=cal.getTime();

                    // The same calendar is reused for the selection, which discards the picked day
                    // and time.
                    cal.setTime(date);
                    cal.set(Calendar.DATE,1);
                    cal.set(Calendar.HOUR_OF_DAY,0);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);
                    Date selMonth=cal.getTime();

                    if(selMonth.after(curMonth)){
                        showWarningToast("不能选择未来的日期！");
                        return;
                    }

                    // Two renderings of the same month: "yyyy年M月" for the header and "yyyy-MM" for
                    // the query parameter.
                    String showTxt = DateUtil.formatMillis(selMonth.getTime(), "yyyy年M月");
                    String selMonthStr=DateUtil.formatMillis(selMonth.getTime(), "yyyy-MM");
                    topTimeView.setText(showTxt);
                    loadKpiData(selMonthStr);
                }
            });
            bb.isCyclic(false);

            // Only the year is set on the range bounds; the other fields keep the current date's
            // values.
            Calendar minCal=Calendar.getInstance();
            minCal.set(Calendar.YEAR,2010);
            Calendar maxCal=Calendar.getInstance();
            maxCal.set(Calendar.YEAR,2100);
            bb.setRangDate(minCal,maxCal);
            // The picker shows year and month columns only.
            bb.setType(DateTimeSelectionView.getDateFieldFlags(DateTimeSelectionView.Type.YEAR_MONTH));
            bb.setDate(Calendar.getInstance());
            monthPicker = bb.build();
        }
        // Skips show() when the picker is already open.
        if (!monthPicker.isShowing()) {
            monthPicker.show();
        }
    }
    @Override
    protected void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtil.setTranslucentStatus(this);
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            if (statusBarHeight < 0) {
                statusBarHeight = 20;
            }
            ViewGroup.LayoutParams layoutParams = statusPanel.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusPanel.setLayoutParams(layoutParams);
        } else {
            statusPanel.setVisibility(View.GONE);
        }
    }
}
