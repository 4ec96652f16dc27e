/*
 * Builds a sales-data submenu and routes each tapped entry to a report web view, a native screen,
 * or a competitor-sales page that depends on the user's role. loadMenuItems fills the inherited
 * menuItems list with fourteen name, code and icon maps. onMenuItemClick dispatches on the display
 * name, and the competitor and report helpers assemble parameters from stored preferences and the
 * current user. On every resume, two list queries run against the server and write their row
 * counts into the inherited specialItems entries for the sales-quota and stock menu codes, then
 * refresh menuAdapter.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for menuItems, specialItems, menuAdapter and the toast and progress
 * helpers; this class only supplies entries, click routing and count loading.
 */
public class YumSalesDataSubMenuActivity extends AbstractSubMenuActivity {
    /**
     * The role checks run in a fixed order and the first match wins, so a role name that satisfies
     * several checks gets the earliest branch's layer and parameters.
     */
    private void openCompetitorSalesQuery() {
        JSONObject paramObj = new JSONObject();
        // Reads the stored role name, defaulting to an empty string; if no branch matches,
        // layerName stays null.
        String roleName = DbEditor.INSTANCE.getString("rolesName", "");
        String layerName =null;
        if(YumVisitUtils.isRepOrPurchaser(roleName)) {
            paramObj.put("ob_guid",BaseApplication.getCurrentUserId());
            layerName = "c1b53a8dc88e4f24b0c9731ed13581e4";
        }
        else if(YumVisitUtils.isSupervisorRole(roleName)) {
            paramObj.put("ob_guid",BaseApplication.getCurrentUserId());
            layerName = "9362807f449745f8bfb66b44634e2296";
        }
        else if(YumVisitUtils.isBusinessManagerRole(roleName)) {
            // Business managers are filtered by the stored performance center id instead of their
            // own user id.
            String orgId = DbEditor.INSTANCE.getString("yum_performance_centerid", "");
            paramObj.put("ob_guid",orgId);
            layerName = "8b2d3ea8ee924e03ab9a785d44916dcd";
        }
        else if(YumVisitUtils.isNotFieldStaffRole(roleName)) {
            String orgId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
            // When the accounting center id equals "001", no ob_guid is added, so the report opens
            // with an empty parameter object and a different layer.
            if("001".equals(orgId)) {
                layerName = "ddbb1ddd34a9463e9a1eacfdaaf77a1e";
            }
            else {
                paramObj.put("ob_guid",orgId);
                layerName = "6f28a920abd041c7abd2d32ac1383560";
            }
        }

        // A null layerName means none of the four role checks matched, so an error toast appears
        // and no page opens.
        if(layerName==null) {
            showErrorToast("暂不支持");
        }
        else {
            NaviWebViewActivity.startDataReport(this, layerName, "竞品销量查询", paramObj, false, true, false, true, false);
        }
    }

    /**
     * Only representatives or purchasers and supervisors get a URL; every other role falls through
     * to the toast below. The two URLs differ only in the position value and the hash route after
     * "#".
     */
    private void openCompetitorSalesReport() {
        String roleName = DbEditor.INSTANCE.getString("rolesName", "");
        String reportUrl =null;
        if(YumVisitUtils.isRepOrPurchaser(roleName)) {
            // The URL is relative and carries tenant, user id, user name and the stored token as
            // query parameters, followed by a hash route for the front-end page.
            reportUrl = "pssing-biz/competing-sale/index.html/?tenantId="+ BaseApplication.getTenantId()+"&submitEmpGuid="+BaseApplication.getCurrentUserId()+
                    "&submitEmpName="+BaseApplication.getUserName()+"&token="+DbEditor.INSTANCE.getString("token", "")+"&position=业务代表#/sale-report-yd";
        }
        else if(YumVisitUtils.isSupervisorRole(roleName)) {
            reportUrl = "pssing-biz/competing-sale/index.html/?tenantId="+ BaseApplication.getTenantId()+"&submitEmpGuid="+BaseApplication.getCurrentUserId()+
                    "&submitEmpName="+BaseApplication.getUserName()+"&token="+DbEditor.INSTANCE.getString("token", "")+"&position=督导#/sale-report-dd";
        }


        if(reportUrl==null) {
            showErrorToast("暂不支持");
        }
        else {
            // Prefixes the relative path with the cloud base URL so the web view receives an
            // absolute address.
            String temp = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), reportUrl);
            NaviWebViewActivity.startWithRightText(YumSalesDataSubMenuActivity.this, temp, "竞品销量上报", null, false, true, false);
        }
    }

    /**
     * Shared entry for the full-screen data reports. It accepts a null parameter object and always
     * stamps emp_id with the current user.
     */
    private void openReportPage(String title,String layerGuid,JSONObject paramObj) {
        if(paramObj==null) {
            paramObj = new JSONObject();
        }
        // Runs after the caller's own puts, so any emp_id a caller set is overwritten with the
        // current user id.
        paramObj.put("emp_id", BaseApplication.getCurrentUserId());
        NaviWebViewActivity.startDataReportFull(YumSalesDataSubMenuActivity.this, layerGuid, title, paramObj, false, true, false, true, false, true);
    }

    @Override
    protected void onMenuItemClick(String menuCode, String text) {
        // Dispatch uses the display text, not menuCode. Renaming a "name" in loadMenuItems without
        // changing the matching case sends that entry to the default toast.
        if(text==null) {
            return;
        }

        switch (text){
            case "核算中心同比" :
                // Passes null, so the report receives only the emp_id added by openReportPage.
                openReportPage("核算中心同比","2234bc6dd6df460ab6e15f6c49b72063",null);
                break;
            case "业绩中心同比" :
                JSONObject paramObj1 = new JSONObject();
                // Falls back to an empty string when no accounting center id is stored.
                paramObj1.put("acctg_center_id",DbEditor.INSTANCE.getString("yum_accounting_centerid", ""));
                openReportPage("业绩中心同比","270b6308479d4987833d48da7dd28f50",paramObj1);
                break;
            case "督导总销量同比" :
                JSONObject paramObj2 = new JSONObject();
                paramObj2.put("perf_center_id",DbEditor.INSTANCE.getString("yum_performance_centerid", ""));
                openReportPage("督导总销量同比","eb835e21f4294dfe8e53a905022b724e",paramObj2);
                break;
            case "基层总销量" :
                JSONObject paramObj3 = new JSONObject();
                paramObj3.put("emp_id", BaseApplication.getCurrentUserId());
                // The date range runs from the first day of the current month through today.
                paramObj3.put("start_date", DateUtil.firstDayOfMonth());
                paramObj3.put("end_date", DateUtil.today());
                openReportPage("基层总销量","adc45efe093148adb8dc2aa54631d394",paramObj3);
                break;
            case "下级销量查询" :
                // Listed in the menu but handled like the default branch, with a not-yet-open
                // toast.
                CommonTools.showErrorToast(this, "暂未开放");
                break;
            case "机型销售明细" :
                JSONObject paramObj5 = new JSONObject();
                paramObj5.put("emp_id", BaseApplication.getCurrentUserId());
                paramObj5.put("start_date", DateUtil.firstDayOfMonth());
                paramObj5.put("end_date", DateUtil.today());
                openReportPage("机型销售明细","7fa1c2bba18d4b21996933dd774b29b7",paramObj5);
                break;
            case "管道销售明细" :
                openReportPage("管道销售明细","262108b65f544221bd6cb603b8b09cad",null);
                break;
            case "销售份额":
                Intent intent = new Intent(this, YumSaleQuotaActivity.class);
                intent.putExtra("EXTRA_TITLE","销售份额");
                startActivity(intent);
                break;
            case "库存信息":
                Intent intent1 = new Intent(this, YumStockInfoActivity.class);
                intent1.putExtra("EXTRA_TITLE","库存信息");
                startActivity(intent1);
                break;
            case "销量上报":
                // The listener travels inside the Intent to the store list. Being a static nested
                // class, it carries no reference to this activity; the store list later calls it
                // with its own Activity.
                YumSaleSubmitActionClickListener clickListener = new YumSaleSubmitActionClickListener();

                Intent intent2 = new Intent(this, YumCommonStoreListActivity.class);
                // After a store is picked, the listener opens the sale submit screen for that
                // store.
                intent2.putExtra("EXTRA_DATA",clickListener);
                startActivity(intent2);
                break;
            case "已上报查询":
                Intent intent3 = new Intent(this, YumSaleSubmitListActivity.class);
                startActivity(intent3);
                break;
            case "串码查询":
                Intent intent4 = new Intent(this, YumSaleSubmitListActivity2.class);
                startActivity(intent4);
                break;
            case "竞品销量上报":
                openCompetitorSalesReport();
                break;
            case "竞品销量查询":
                openCompetitorSalesQuery();
                break;
            default:
                CommonTools.showErrorToast(this, "暂未开放");
                break;
        }
    }

    @Override
    protected void loadMenuItems() {
        // Each entry is a map of name (the text matched in onMenuItemClick), code (the key used
        // for specialItems) and icon (a drawable resource id stored as a string). Entries are
        // appended in the order written here.
        Resources resources = getResources();
        String pkgName = getPackageName();

        Map<String, String> map11 = new HashMap<>();
        map11.put("name", "核算中心同比");
        map11.put("code", "yum_submenu_hszxtb");
        // Resolved by resource name at runtime; a drawable that does not exist yields 0, stored as
        // "0".
        map11.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_hszxtb", "drawable", pkgName)));
        menuItems.add(map11);

        Map<String, String> map12 = new HashMap<>();
        map12.put("name", "业绩中心同比");
        map12.put("code", "yum_submenu_yjzxtb");
        map12.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_yjzxtb", "drawable", pkgName)));
        menuItems.add(map12);

        Map<String, String> map13 = new HashMap<>();
        map13.put("name", "督导总销量同比");
        map13.put("code", "yum_submenu_ddxltb");
        map13.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_ddxltb", "drawable", pkgName)));
        menuItems.add(map13);

        Map<String, String> map14 = new HashMap<>();
        map14.put("name", "基层总销量");
        map14.put("code", "yum_submenu_jczxl");
        map14.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_jczxl", "drawable", pkgName)));
        menuItems.add(map14);

        Map<String, String> map15 = new HashMap<>();
        map15.put("name", "下级销量查询");
        map15.put("code", "yum_submenu_xjxlcx");
        map15.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_xjxlcx", "drawable", pkgName)));
        menuItems.add(map15);

        Map<String, String> map16 = new HashMap<>();
        map16.put("name", "机型销售明细");
        map16.put("code", "yum_submenu_jxxsmx");
        map16.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_jxxsmx", "drawable", pkgName)));
        menuItems.add(map16);

        Map<String, String> map1 = new HashMap<>();
        map1.put("name", "管道销售明细");
        map1.put("code", "yum_submenu_gdxsmx");
        map1.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_gdxsmx", "drawable", pkgName)));
        menuItems.add(map1);

        Map<String, String> map2 = new HashMap<>();
        map2.put("name", "销量上报");
        map2.put("code", "yum_submenu_xlsb");
        map2.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_xlsb", "drawable", pkgName)));
        menuItems.add(map2);

        Map<String, String> map3 = new HashMap<>();
        map3.put("name", "已上报查询");
        map3.put("code", "yum_submenu_ysbcx");
        map3.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_ysbcx", "drawable", pkgName)));
        menuItems.add(map3);

        Map<String, String> map4 = new HashMap<>();
        map4.put("name", "串码查询");
        map4.put("code", "yum_submenu_cmcx");
        map4.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_cmcx", "drawable", pkgName)));
        menuItems.add(map4);

        Map<String, String> map5 = new HashMap<>();
        map5.put("name", "竞品销量上报");
        map5.put("code", "yum_submenu_jpxlsb");
        map5.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_jpxlsb", "drawable", pkgName)));
        menuItems.add(map5);

        Map<String, String> map6 = new HashMap<>();
        map6.put("name", "竞品销量查询");
        map6.put("code", "yum_submenu_jpxlcx");
        map6.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_jpxlcx", "drawable", pkgName)));
        menuItems.add(map6);

        Map<String, String> map7 = new HashMap<>();
        map7.put("name", "销售份额");
        // This code is the key that loadSalesQuotaCount looks up in specialItems.
        map7.put("code", "yum_submenu_xsfe");
        map7.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_xsfe", "drawable", pkgName)));
        menuItems.add(map7);

        Map<String, String> map8 = new HashMap<>();
        map8.put("name", "库存信息");
        // This code is the key that loadStockInfoCount looks up in specialItems.
        map8.put("code", "yum_submenu_kcxx");
        map8.put("icon", String.valueOf(resources.getIdentifier("ic_sd_menu_kcxx", "drawable", pkgName)));
        menuItems.add(map8);
    }

    /**
     * Callback handed to YumCommonStoreListActivity through an Intent extra; the serialVersionUID
     * keeps its serialized form stable.
     */
    private static class YumSaleSubmitActionClickListener implements YumCommonStoreListActivity.OnItemClickListener {

        private static final long serialVersionUID = -5718117843314090305L;

        public YumSaleSubmitActionClickListener() {
        }

        @Override
        public void onItemClick(Activity activity, YumStoreInfo item) {
            // Uses the activity passed in, which is the store list screen, so the submit screen
            // opens on top of it.
            Intent intent = new Intent(activity, YumSaleSubmitActivity.class);
            intent.putExtra("EXTRA_DATA",item);
            activity.startActivity(intent);
        }
    }

    /**
     * Returning true tells the base class that this menu has items with extra state, here the
     * counts held in specialItems.
     */
    @Override
    protected boolean hasSpecialItems() {
        return true;
    }

    @Override
    protected void onResume() {
        // Counts reload on every resume, so returning from the quota or stock screens shows fresh
        // numbers. The two queries are independent and may finish in either order.
        super.onResume();
        loadSalesQuotaCount();
        loadStockInfoCount();
    }

    private void loadSalesQuotaCount() {
        // Returns without querying when the base class has no special entry for this code.
        Map<String,String> map = specialItems.get("yum_submenu_xsfe");
        if( map ==null) {
            return;
        }
        // Shown before the query; this method does not dismiss it.
        showProgress("加载数据中...");
        NetQueryResultParser netParser = new NetQueryResultParser(YumSalesDataSubMenuActivity.this);
        netParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo info) {
                // A null result counts as zero. For example, three returned rows store "3" under
                // "count".
                List<JSONObject> resultList = info.fetchJsonListResult();
                int count = resultList !=null ? resultList.size():0;
                // Mutates the same map that the adapter renders, so notifyDataSetChanged is enough
                // to redraw the count.
                map.put("count",String.valueOf(count));
                // Guards against the adapter not having been created yet when the callback fires.
                if(menuAdapter!=null) {
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
        // Lists rows for the current user by passing emp_guid to the server-side query with this
        // id.
        QueryInfo condition = new QueryInfo.Builder("B2CDECAC88CF4DC783C20021F38487A5").addParameter("emp_guid", BaseApplication.getCurrentUserId()).build();
        NetQueryMgr.queryList(condition, netParser);
    }

    /**
     * Mirrors loadSalesQuotaCount, but uses the stock menu code and a different query id.
     */
    private void loadStockInfoCount() {
        Map<String,String> map = specialItems.get("yum_submenu_kcxx");
        if( map ==null) {
            return;
        }
        showProgress("加载数据中...");
        NetQueryResultParser netParser = new NetQueryResultParser(YumSalesDataSubMenuActivity.this);
        netParser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo info) {
                List<JSONObject> resultList = info.fetchJsonListResult();
                int count = resultList !=null ? resultList.size():0;
                // Writes into the stock entry's map, and the adapter refresh shows the new count.
                map.put("count",String.valueOf(count));
                if(menuAdapter!=null) {
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
        // Same emp_guid filter as the quota query, applied to the stock query id.
        QueryInfo condition = new QueryInfo.Builder("E44D598863DE4AE186DFD9A115A13FD0").addParameter("emp_guid", BaseApplication.getCurrentUserId()).build();
        NetQueryMgr.queryList(condition, netParser);
    }
}
