/*
 * Home panel for field staff. setData stores the role data and inflates one of two layouts, then
 * fills and wires the views from values cached in DbEditor and from the local understock table.
 * initUI then sends the visit-record and visit-plan-rate requests. submitData sends the
 * main-page-info request on every call and the KPI summary only on the first. Every request
 * callback writes into view fields that initViews assigns, so setData must run before initUI or
 * submitData. hasAlert turns true only after visit records have loaded for a role that
 * isNotRepOrPurchaserRole rejects.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumEmpStoreListActivity;
import com.lorsavio.yum.activity.YumLowLevelEmpListActivity;
import com.lorsavio.yum.bean.YumEmpInfo;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务员 主页
 */
public class YumEmpMainUIView extends YumAbstractMainUIView {

    /**
     * Set only in the success callback of loadVisitRecords, and only when
     * isNotRepOrPurchaserRole(data) is false; hasAlert returns it.
     */
    private boolean loaded = false;
    /**
     * Makes loadKpiSummary run on the first submitData call only.
     */
    private boolean firstLoad = true;


    private Context context;

    private TextView taskCompleteView;
    private TextView panelSeasonScore;
    private TextView panelMonthScore;
    private TextView visitCompleteView;
    private View notifyLayout;

    private MarqueeView marqueeView;

    private TextView storeNameView1;
    private TextView storeStatusView1;
    private TextView storeNameView2;
    private TextView storeStatusView2;

    private DonutProgress salesProgress;
    private TextView salesProgressContent;

    private TextView panelAlert;
    private TextView panelAlert3;

    /**
     * Store guids of the first and second visit records shown, recorded by loadVisitRecords.
     */
    private String firstStoreGuid;
    private String secondStoreGuid;

    /**
     * Cached alert lines; null both before the first lookup and after a lookup found the table
     * empty.
     */
    private List<String> alertList;

    public YumEmpMainUIView(Context context) {
        this(context, null);
    }

    public YumEmpMainUIView(Context context,@Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YumEmpMainUIView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context =context;
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void initUI() {
        loadVisitRecords();
        loadVisitPlanRate();
    }

    @Override
    public boolean hasAlert() {
        return loaded;
    }

    @Override
    public void submitData() {
        // Runs on every call, so the task and visit completion rates are refreshed each time.
        loadMainPageInfo();

        if (firstLoad) {
            firstLoad = false;

            loadKpiSummary();
        }
    }

    @Override
    public List<String> getAlertList() {
        // Only a non-empty result is cached. An empty table leaves alertList null, so the next
        // call queries the table again.
        if(alertList==null){
            String sql = "select * from yum_customer_understock_info";
            List<?> items = DbOperations.queryJsonObjects(sql, null);
            if(items.isEmpty()){
                alertList = null;
            }else {
                alertList = new ArrayList<>();
                // One summary line with the row count built into the message.
                alertList.add("有"+items.size()+"个客户低库存 请注意查看");
            }
        }
        return alertList;
    }

    @Override
    public void setData(String data) {
        // data is stored before initViews because the layout choice and the role checks read it.
        this.data = data;

        initViews();
    }

    private void initViews(){
        // Chooses the supervisor or the employee layout. Both must contain every id looked up
        // below, because the results are used without null checks.
        if(YumVisitUtils.isNotRepOrPurchaserRole(data)){
            LayoutInflater.from(context).inflate(R.layout.yum_view_mainui_supervisor,this);
        }else {
            LayoutInflater.from(context).inflate(R.layout.yum_view_mainui_emp,this);
        }

        TextView dateView = (TextView)findViewById(R.id.dateView);
        panelSeasonScore =(TextView) findViewById(R.id.panel_season_score);
        panelMonthScore =(TextView) findViewById(R.id.panel_month_score);
        View panelSeasonScoreLayout=findViewById(R.id.panel_season_score_layout);
        View panelMonthScoreLayout=findViewById(R.id.panel_month_score_layout);

        taskCompleteView=(TextView) findViewById(R.id.taskCompleteView);
        visitCompleteView=(TextView) findViewById(R.id.visitCompleteView);
        notifyLayout=findViewById(R.id.notifyLayout);
        marqueeView = (MarqueeView)findViewById(R.id.marqueeView);

        storeNameView1=(TextView)findViewById(R.id.storeNameView1);
        storeNameView2=(TextView)findViewById(R.id.storeNameView2);
        storeStatusView1=(TextView)findViewById(R.id.storeStatusView1);
        storeStatusView2=(TextView)findViewById(R.id.storeStatusView2);

        View label1=findViewById(R.id.progress_salecomplete_label);
        View label2=findViewById(R.id.progress_salecomplete_label2);

        salesProgress=(DonutProgress)findViewById(R.id.progress_salecomplete);
        salesProgressContent=(TextView) findViewById(R.id.progress_salecomplete_content);

        panelAlert=(TextView)findViewById(R.id.panel_alert);
        panelAlert3=(TextView)findViewById(R.id.panel_alert3);

        // Shows today's date from DateUtil.today, the same value the visit query filters on.
        dateView.setText(DateUtil.today());

        // Scores start at 0 and stay there until the response to loadKpiSummary arrives after the
        // first submitData.
        panelSeasonScore.setText("0");
        panelMonthScore.setText("0");

        // getAlertList may return null, so a one-item placeholder list keeps the marquee from
        // being empty.
        List<String> targetData = getAlertList();
        if(targetData==null){
            targetData = new ArrayList<>();
            targetData.add("暂无通知");
        }
        marqueeView.startWithList(targetData, R.anim.anim_bottom_in, R.anim.anim_top_out);

        String deptName = DbEditor.INSTANCE.getString("deptName","");
        String position =  DbEditor.INSTANCE.getString("yum_mainpost_name","");
        // Department and post name come from values cached in DbEditor; both default to empty
        // strings.
        panelAlert.setText(deptName+"-"+position);

        // 总经理岗位不显示完成率
        if (position.contains("总经理")) {
            // 隐藏DonutProgress
            salesProgress.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the space of the hidden widgets, so the rest of the
            // layout does not shift.
            salesProgressContent.setVisibility(View.INVISIBLE);
            label1.setVisibility(View.INVISIBLE);
            label2.setVisibility(View.INVISIBLE);
        }

        // isRepOrPurchaser and isNotRepOrPurchaserRole are separate checks. This branch shows the
        // cached store count and opens the current user's store list. The other branch shows two
        // cached employee counts and opens the list of subordinates.
        if(YumVisitUtils.isRepOrPurchaser(data)){
            int storeCount = DbEditor.INSTANCE.getInt("yum_maincount_store",0);
            panelAlert3.setText(storeCount+"家门店");
            panelAlert3.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    YumEmpStoreListActivity.start(context, BaseApplication.getCurrentUserId());
                }
            });
        }else {
            int empNum = DbEditor.INSTANCE.getInt("yum_maincount_emp",0);
            int empNum2 = DbEditor.INSTANCE.getInt("yum_maincount_emp2",0);
            panelAlert3.setText(empNum+"个业代，"+empNum2+"个导购");
            panelAlert3.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // A static nested listener carries no reference to this view into the started
                    // activity.
                    YumEmpStoreListShowListener listener = new YumEmpStoreListShowListener();
                    YumLowLevelEmpListActivity.startActivity(context,null,BaseApplication.getCurrentUserId(),null,listener);
                }
            });
        }

        panelSeasonScoreLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Both score panels open a report page by a fixed report id and title, passing the
                // same boolean flags to startReport.
                String url_id = "2a4771cd4c6d436daece9c2fcf26eb9b";
                String url_title = "绩效";
                NaviWebViewActivity.startReport(context, url_id, url_title, true, false, false, true);
            }
        });

        panelMonthScoreLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String url_id = "a10b1e0106144ad5b25886bebd77ff59";
                String url_title = "提成";
                NaviWebViewActivity.startReport(context, url_id, url_title, true, false, false, true);
            }
        });
    }

    /**
     * Opens the store list of the employee picked in the subordinate list; the right-button
     * callback does nothing.
     */
    private static class YumEmpStoreListShowListener implements YumLowLevelEmpListActivity.OnItemClickListener{
        private static final long serialVersionUID = -7368272704915095283L;

        @Override
        public void onItemClick(BaseActivity activity, YumEmpInfo emp) {
            YumEmpStoreListActivity.start(activity,emp.getEmpId());
        }

        @Override
        public void onRightBtnClick(BaseActivity activity, String checkItems) {

        }
    }


    //加载巡店打卡信息
    private void loadVisitRecords(){
        NetQueryResultParser parser = new NetQueryResultParser(context);
        parser.setKeepProgress(true);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                try {
                    JSONArray result = queryResultInfo.fetchJsonArrayResult();
                    if(result!=null){
                        // The role decides what each of the two slots shows. For roles that
                        // isNotRepOrPurchaserRole rejects, a slot gets visit_time and the name of
                        // the store found by store_guid. For the others, it gets visit_time and
                        // the name of the visiting employee.
                        boolean isNotRepOrPurchaser = YumVisitUtils.isNotRepOrPurchaserRole(data);
                        for (int i = 0; i < result.size(); i++) {
                            JSONObject record = result.getJSONObject(i);
                            String storeName="";
                            //根据角色不同取值不同
                            if(!isNotRepOrPurchaser){
                                storeName = record.getString("visit_time");
                                // A missing visit_time is shown as empty text.
                                storeName=storeName==null?"":storeName;
                                //第1条记录
                                if(i==0){
                                    storeNameView1.setText(storeName);
                                    firstStoreGuid=record.getString("store_guid");
                                    // The status view keeps its old text when no local store
                                    // matches the guid.
                                    YumStoreInfo storeInfo = YumStoreInfo.getStoreStausWithGuid(firstStoreGuid);
                                    if(storeInfo!=null){
                                        String location = storeInfo.getName();
                                        storeStatusView1.setText(location);
                                    }
                                }else if(i==1){
                                    storeNameView2.setText(storeName);
                                    secondStoreGuid=record.getString("store_guid");
                                    YumStoreInfo storeInfo = YumStoreInfo.getStoreStausWithGuid(secondStoreGuid);
                                    if(storeInfo!=null){
                                        String location = storeInfo.getName();
                                        storeStatusView2.setText(location);
                                    }
                                    // Only the first two records are shown; the loop stops after
                                    // the second.
                                    break;
                                }
                            }else {
                                String empName = record.getString("visit_emp_name");
                                storeName = record.getString("visit_time");

                                boolean isEmpNameEmpty = TextUtils.isEmpty(empName);
                                boolean isStoreNameEmpty = TextUtils.isEmpty(storeName);
                                // visit_emp_name或visit_time为空时跳过该记录
                                if (isEmpNameEmpty || isStoreNameEmpty) {
                                    // Slots are chosen by the raw index i. If record 0 is skipped,
                                    // slot 1 keeps its old text while record 1 still goes to slot
                                    // 2; records from index 2 on are never shown.
                                    continue;
                                }

                                if(i==0){
                                    storeNameView1.setText(storeName);
                                    storeStatusView1.setText(empName);
                                }else if(i==1){
                                    storeNameView2.setText(storeName);
                                    storeStatusView2.setText(empName);
                                    break;
                                }
                            }
                        }

                        // loaded is set even when the array is empty, but not when result is null
                        // or an exception is thrown.
                        if(!isNotRepOrPurchaser){
                            loaded = true;
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view error is logged and leaves the remaining slots and the
                    // loaded flag unchanged.
                    e.printStackTrace();
                }
            }
        });

        String currentDate = DateUtil.today();
        // Limits the query to today's visits, compared as text, for the stored user guid and
        // tenant; missing stored values fall back to empty strings.
        QueryCnd dateRangeCondition = new QueryCnd("visit_date", "=", currentDate);
        dateRangeCondition.setType("text");

        String url_id="908083462D9E41F78CA3860B77E9D6FD";
        QueryInfo queryInfo = new QueryInfo.Builder(url_id)
                .addCondition(dateRangeCondition)
                .addCondition(new QueryCnd("emp_guid","=", DbEditor.INSTANCE.getString("userGuid","")))
                .addCondition(new QueryCnd("tenant_id","=",DbEditor.INSTANCE.getString("tenantId","")))
                .build();
        NetQueryMgr.queryList(queryInfo,parser);

    }

    //加载拜访计划完成率
    private void loadVisitPlanRate(){
        // Rep and purchaser roles get their progress from visitCompleteRateThisWeek in
        // loadMainPageInfo instead.
        if(YumVisitUtils.isRepOrPurchaser(data)){
            return;
        }
        NetResultParser parser = new NetResultParser(context);
        parser.setKeepProgress(true);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                float temp = NumberUtil.parseFloat(result);
                // The rate is a fraction scaled to a whole percent and truncated: 0.756 gives 75.
                int pro = (int) (temp*100);
                salesProgress.setProgress(pro);
                salesProgressContent.setText(pro+"%");
            }
        });

        String cloudServer = NetConfig.getCloudBaseUrl();
        String url = "pssing-biz/v2/visit-plan-rate?emp_guid="+BaseApplication.getCurrentUserId();

        NetWorkMgr.INSTANCE.execCloudInterface(cloudServer,url,false, parser);
    }

    private void loadKpiSummary() {
        NetResultParser netResultParser = new NetResultParser(context);
        // Failures are silent, and the panels keep the 0 set in initViews.
        netResultParser.setShowErrorMessage(false);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                JSONObject json = JSON.parseObject(result);
                if (json != null) {
                    // getIntValue yields 0 for a missing key, so an absent kpi or commission shows
                    // 0.
                    int kpi = json.getIntValue("kpi");
                    int commission = json.getIntValue("commission");

                    panelSeasonScore.setText(String.valueOf(kpi));
                    panelMonthScore.setText(String.valueOf(commission));
                }
            }
        });
        String url = "pssing-biz/v2/kpi-summary?emp_id=" + BaseApplication.getCurrentUserId();
        // Unlike the other requests, this one uses the overload that takes no explicit cloud base
        // URL.
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, netResultParser);
    }

    private void loadMainPageInfo(){
        String cloudServer = NetConfig.getCloudBaseUrl();
        String url = "pssing-biz/v1/get-main-page-info?user_guid=" + BaseApplication.getCurrentUserId();
        NetResultParser netResultParser = new NetResultParser(context);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    if(json!=null){
                        float td1 = json.getFloatValue("taskCompleteRate");
                        float td2 = json.getFloatValue("visitCompleteRate");
                        // The cast truncates, so a rate of 0.999 shows 99%.
                        taskCompleteView.setText((int)(td1 * 100) + "%");
                        visitCompleteView.setText((int)(td2 * 100) + "%");

                        // For rep and purchaser roles the donut shows this week's visit
                        // completion; loadVisitPlanRate fills the same view for the other roles.
                        if(YumVisitUtils.isRepOrPurchaser(data)) {
                            float td3 = json.getFloatValue("visitCompleteRateThisWeek");
                            int pro = (int) (td3*100);
                            salesProgress.setProgress(pro);
                            salesProgressContent.setText(pro+"%");
                        }
                    }
                }catch (Exception e){
                    // A malformed response is logged and leaves the panels as they were.
                    e.printStackTrace();
                }
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface(cloudServer, url, false, netResultParser);
    }
}
