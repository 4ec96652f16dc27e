/*
 * Team-manager submenu built on AbstractSubMenuActivity. loadMenuItems adds String maps holding
 * name, code and drawable id to the inherited menuItems, and onMenuItemClick dispatches on that
 * code to a native screen, a web page or a server-defined data report. Several reports choose
 * their id and parameters from the user's role or role level read from DbEditor. Because
 * hasSpecialItems returns true, every onResume re-queries the pending plan-approval count and
 * stores it on the "yum_submenu_jhsp" entry of specialItems so the adapter can redraw its badge.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.bean.YumClockInRuleInfo;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumTeamManagerSubMenuActivity extends AbstractSubMenuActivity {
    @Override
    protected void onMenuItemClick(String code, String name) {
        // A null code is ignored without any toast.
        if(code==null){
            return;
        }
        switch (code){
            case "yum_submenu_hunter_plan":{
                Intent intent=new Intent(this, YumHunterPlanActivity.class);
                intent.putExtra("EXTRA_TITLE","猎人计划");
                startActivity(intent);
                break;
            }
            case "yum_submenu_meeting_apply": {
                // The meeting page URL is the cloud base URL plus a hash route, with the tenant id
                // and the current user id appended as query parameters.
                NaviWebViewActivity.startWebPage(this,
                        StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(),
                        "pssing-biz/meeting-m/index.html#/?tenant_id=" + BaseApplication.getTenantId() + "&emp_guid=" + BaseApplication.getCurrentUserId()),
                        "会议预约", false, true, false);
                break;
            }
            case "yum_submenu_gzt":{
                JSONObject obj=new JSONObject();
                obj.put("user_guid",BaseApplication.getCurrentUserId());
                // The payslip report receives only the current user's guid.
                NaviWebViewActivity.startDataReportFull(this, "A739238932851A13E050840A06390A47","工资条",obj,false,true,false,true,false,false);
                break;
            }
            case "yum_submenu_kqdk":{
                // Both clock-in entries start the main location client first; they differ only in
                // which screen they open.
                LocateManager.INSTANCE.startMainLocationClient(null);
                PassingAttendanceClockInActivity.start(this, "考勤打卡");
                break;
            }
            case "yum_submenu_kqdk_new":{
                LocateManager.INSTANCE.startMainLocationClient(null);
                YumAttendanceManageActivity.start(this, "考勤打卡");
                break;
            }
            case "yum_submenu_bftj":{
                // Role level picks the report and its parameters: 1 sends no parameters (obj stays
                // null); 2 sends the accounting centre as target; 3 sends it as parent and the
                // performance centre as target; any other value, including 0, sends the
                // performance centre as parent and the user as target.
                int roleLevel=YumVisitUtils.getRoleLevel();
                // Missing keys read as empty strings, which are then sent as parameters.
                String acCenterId=DbEditor.INSTANCE.getString("yum_accounting_centerid","");
                String ppCenterId=DbEditor.INSTANCE.getString("yum_performance_centerid","");
                String url="";
                JSONObject obj=null;
                if ( roleLevel == 1) {
                    url = "46afbb4692994a1abd158724c5a232d2";
                } else if (roleLevel == 2) {
                    obj=new JSONObject();
                    obj.put("target_id",acCenterId);
                    url = "46afbb5692994a1abd158724c5a232d2";
                } else if (roleLevel == 3) {
                    obj=new JSONObject();
                    obj.put("parent_target_id",acCenterId);
                    obj.put("target_id",ppCenterId);
                    url = "46afbb6692994a1abd158724c5a232d2";
                } else {
                    obj=new JSONObject();
                    obj.put("parent_target_id",ppCenterId);
                    obj.put("target_id",BaseApplication.getCurrentUserId());
                    url = "46afbb7692994a1abd158724c5a232d2";
                }
                NaviWebViewActivity.startDataReport(this,url,"拜访客户统计",obj,false,true,false,true,false);
                break;
            }
            case "yum_submenu_kqdk_report":{
                JSONObject jo = new JSONObject();
                // Uses network time rather than the device clock, then steps back one day;
                // Calendar.add rolls over months and years, so on the 1st it gives the last day of
                // the previous month, formatted as yyyyMMdd.
                long netTime = TimeUtil.getNetTimeMillis();
                Calendar curTime=Calendar.getInstance();
                curTime.setTimeInMillis(netTime);
                curTime.add(Calendar.DATE,-1);
                jo.put("query_time", DateUtil.formatMillis(curTime.getTimeInMillis(),"yyyyMMdd"));
                jo.put("emp_guid", BaseApplication.getCurrentUserId());
                // is_work_day is 0 when YumTimeUtil.isCheckedToday returns true for the clock-in
                // rules, and 1 otherwise.
                jo.put("is_work_day", YumTimeUtil.isCheckedToday(YumClockInRuleInfo.getData()) ? 0 : 1);
                NaviWebViewActivity.startDataReportFull(this, "2d5255a720a54132b74b0945f252d100", "考勤日报", jo, false, true, false, true, false, false);
                break;
            }
            case "yum_submenu_jcbfqk":{
                openBaseSalesQuery();
                break;
            }
            case "yum_submenu_ddbfqk":{
                openSupervisionSalesQuery();
                break;
            }
            case "yum_submenu_jhsp":{
                Intent intent=new Intent(this, PassingVisitPlanApproveListActivity.class);
                intent.putExtra("EXTRA_TITLE","计划审批");
                startActivity(intent);
                break;
            }
            default:{
                // Any code without a case here shows the not-yet-open toast.
                CommonTools.showInfoToast(this,"暂未开放");
            }
        }
    }

    @Override
    protected void loadMenuItems() {

        // getIdentifier returns 0 when a drawable name is not found, so such an item stores "0" as
        // its icon; ids are stored as strings because the maps are String to String.
        Resources res=getResources();
        String packageName=this.getPackageName();

        Map<String,String> hunterPlan=new HashMap<>();
        hunterPlan.put("name","猎人计划");
        hunterPlan.put("code","yum_submenu_hunter_plan");
        hunterPlan.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_lrjh","drawable",packageName)));
        this.menuItems.add(hunterPlan);

        Map<String,String> gztTm=new HashMap<>();
        gztTm.put("name","工资条");
        gztTm.put("code","yum_submenu_gzt");
        gztTm.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_gzt","drawable",packageName)));
        this.menuItems.add(gztTm);

        Map<String,String> kqdkTm=new HashMap<>();
        kqdkTm.put("name","考勤打卡");
        kqdkTm.put("code","yum_submenu_kqdk");
        kqdkTm.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_kqdk","drawable",packageName)));
        this.menuItems.add(kqdkTm);

        // Same display name and icon as the entry above; only the code differs, which routes to
        // the newer clock-in screen.
        Map<String,String> xKqdkTm=new HashMap<>();
        xKqdkTm.put("name","考勤打卡");
        xKqdkTm.put("code","yum_submenu_kqdk_new");
        xKqdkTm.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_kqdk","drawable",packageName)));
        this.menuItems.add(xKqdkTm);

        Map<String,String> bftjTm=new HashMap<>();
        bftjTm.put("name","拜访统计");
        bftjTm.put("code","yum_submenu_bftj");
        bftjTm.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_bftj","drawable",packageName)));
        this.menuItems.add(bftjTm);

        Map<String,String> kqdkReport=new HashMap<>();
        kqdkReport.put("name","考勤日报");
        kqdkReport.put("code","yum_submenu_kqdk_report");
        // This entry borrows an icon whose name uses a different prefix from the other
        // team-manager items.
        kqdkReport.put("icon",String.valueOf(res.getIdentifier("ic_cm_menu_bfjh","drawable",packageName)));
        this.menuItems.add(kqdkReport);

        Map<String,String> jcbfqk=new HashMap<>();
        jcbfqk.put("name","基层拜访情况");
        jcbfqk.put("code","yum_submenu_jcbfqk");
        jcbfqk.put("icon",String.valueOf(res.getIdentifier("ic_amt_menu_jcjx","drawable",packageName)));
        this.menuItems.add(jcbfqk);

        Map<String,String> ddbfqk=new HashMap<>();
        ddbfqk.put("name","督导拜访情况");
        ddbfqk.put("code","yum_submenu_ddbfqk");
        ddbfqk.put("icon",String.valueOf(res.getIdentifier("ic_amt_menu_ddjx","drawable",packageName)));
        this.menuItems.add(ddbfqk);

        Map<String,String> jhsp=new HashMap<>();
        jhsp.put("name","计划审批");
        jhsp.put("code","yum_submenu_jhsp");
        jhsp.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_jhsp","drawable",packageName)));
        this.menuItems.add(jhsp);

        Map<String,String> hyyy=new HashMap<>();
        hyyy.put("name","会议预约");
        hyyy.put("code","yum_submenu_meeting_apply");
        hyyy.put("icon",String.valueOf(res.getIdentifier("ic_tm_menu_hyyy","drawable",packageName)));
        this.menuItems.add(hyyy);
    }

    @Override
    protected boolean hasSpecialItems() {
        // Returning true goes with loadApprovalCount, which expects specialItems to hold the
        // plan-approval entry.
        return true;
    }

    @Override
    protected void onResume() {
        // The count is reloaded on every resume, so returning from the approval list shows the
        // updated number.
        super.onResume();
        loadApprovalCount();
    }

    private void loadApprovalCount(){
        // specialItems is keyed by menu code; without that entry, no progress dialog is shown and
        // no query runs.
        Map<String, String> item = specialItems.get("yum_submenu_jhsp");
        if (item == null) {
            return;
        }
        showProgress("加载数据中...");
        NetQueryResultParser resultParser=new NetQueryResultParser(this);
        // Errors stay silent, so a failed query leaves the previous count in place.
        resultParser.setShowErrorMessage(false);
        resultParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                // The count comes from the "num" field of the first row; a null or empty result
                // gives 0.
                List<JSONObject> jos=queryResultInfo.fetchJsonListResult();
                int count=0;
                if(jos!=null&&jos.size()>0){
                    JSONObject countJo=jos.get(0);
                    count=countJo.getIntValue("num");
                }
                // The count is written into the shared item map as a string, then the adapter is
                // told to redraw.
                item.put("count",String.valueOf(count));
                if(menuAdapter!=null){
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
        String empId= BaseApplication.getCurrentUserId();
        // Indices 0 and 6 are used as the start and end of the week, so getNextWeekDates must
        // return at least seven entries.
        List<String> weekInfo=YumTimeUtil.getNextWeekDates();
        NetQueryMgr.queryList(new QueryInfo.Builder("323152A9BBE74BD6B6CF7BD3187BEDE2").addParameter("emp_guid",empId).addParameter("start_time",weekInfo.get(0)).addParameter("end_time",weekInfo.get(6)).build(),resultParser);
    }

    /**
     * Role checks run in order and the first match wins. Reps, purchasers and supervisors pass
     * their own user id; business managers pass the performance centre name; non-field staff whose
     * accounting centre id is "001" get a report with no parameters, and others pass the
     * accounting centre name. No matching role leaves url null and shows an error toast.
     */
    private void openBaseSalesQuery(){
        JSONObject queryParams=new JSONObject();
        String rolesName=DbEditor.INSTANCE.getString("rolesName","");
        String url = null;
        if(YumVisitUtils.isRepOrPurchaser(rolesName)){
            queryParams.put("emp_id", BaseApplication.getCurrentUserId());
            url = "99e66f9261644eca807d8b35244056d1";
        }else if(YumVisitUtils.isSupervisorRole(rolesName)){
            queryParams.put("emp_id", BaseApplication.getCurrentUserId());
            url = "a39631d86c384add9f9701a0538231c7";
        }else if(YumVisitUtils.isBusinessManagerRole(rolesName)){
            queryParams.put("performance",DbEditor.INSTANCE.getString("yum_performance_center",""));
            url = "1f249a6fb3884fc2983605abd1060a01";
        }else if(YumVisitUtils.isNotFieldStaffRole(rolesName)){
            // The check reads the centre id key, while the parameter below is filled from the
            // centre name key.
            if("001".equals(DbEditor.INSTANCE.getString("yum_accounting_centerid",""))){
                url = "8164ddec55994f2e9a1125ef6b5e93c0";
            }else{
                queryParams.put("accounting",DbEditor.INSTANCE.getString("yum_accounting_center",""));
                url = "f4157d9ea3b84ffb92176152e9a15434";
            }
        }
        if(url == null){
            showErrorToast("暂不支持");
        } else {
            NaviWebViewActivity.startDataReport(this, url, "竞品销量查询", queryParams, false, true, false, true, false);
        }
    }

    /**
     * Same role ladder as openBaseSalesQuery with different report ids, except that reps and
     * purchasers match the first branch and get no report, so they see the error toast.
     */
    private void openSupervisionSalesQuery(){
        JSONObject queryParams=new JSONObject();
        String rolesName= DbEditor.INSTANCE.getString("rolesName","");
        String url=null;
        if(YumVisitUtils.isRepOrPurchaser(rolesName)){
            // not supported for this role
        }else if(YumVisitUtils.isSupervisorRole(rolesName)){
            queryParams.put("emp_id",BaseApplication.getCurrentUserId());
            url="d907d6da20dc4936b7d6ed9fdcc1f4b6";
        }else if(YumVisitUtils.isBusinessManagerRole(rolesName)){
            queryParams.put("performance",DbEditor.INSTANCE.getString("yum_performance_center",""));
            url="8cfc5c0e9aaa4c3ebaa2c95ca834b0f0";
        }else if(YumVisitUtils.isNotFieldStaffRole(rolesName)){
            if("001".equals(DbEditor.INSTANCE.getString("yum_accounting_centerid",""))){
                url="d8d3788e3b9640f8838f583385bca998";
            }else{
                queryParams.put("accounting",DbEditor.INSTANCE.getString("yum_accounting_center",""));
                url="97d728bba7354343b0179f0e458d2a5a";
            }
        }
        if(url == null){
            showErrorToast("暂不支持");
        } else {
            // Both sales queries open with the same page title.
            NaviWebViewActivity.startDataReport(this, url, "竞品销量查询", queryParams, false, true, false, true, false);
        }
    }
}
