/*
 * Builds a fixed list of nine menu entries, each a map of name, code and icon resource id, and
 * sends a tapped entry to its screen by its display name. loadMenuItems fills the inherited
 * menuItems list and onMenuItemClick dispatches on the name. onResume refreshes the count entry of
 * the visit-plan item from a stored flag and asks the adapter to redraw. Entries that have no
 * screen show an error toast instead of navigating.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.form.activity.CommonFormActivity;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class YumCustomerModuleSubMenuActivity extends  AbstractSubMenuActivity {
    @Override
    protected void onMenuItemClick(String code, String name) {
        if (name == null)
            return;

        switch (name) {
            case "客户拜访": {
                Intent intent = new Intent(this, YumVisitPlanActivity.class);
                startActivity(intent);
                break;
            }
            case "拜访计划": {
                startActivity(new Intent(this, YumVisitPlanAddActivity.class));
                break;
            }
            case "拜访总结": {
                // Opens the same screen as the first entry; only the EXTRA_TITLE extra tells the
                // two apart.
                Intent intent = new Intent(this, YumVisitPlanActivity.class);
                intent.putExtra("EXTRA_TITLE","拜访总结");
                startActivity(intent);
                break;
            }
            case "客户订单查询": {
                Intent intent = new Intent(this, YumCustomerListActivity.class);
                intent.putExtra("EXTRA_TITLE","客户订单查询");
                startActivity(intent);
                break;
            }
            case "管道库存": {
                JSONObject param = new JSONObject();
                // The report receives the current user's id as emp_id.
                param.put("emp_id", BaseApplication.getCurrentUserId());
                NaviWebViewActivity.startDataReportFull(this,
                        "858727c79aa64b249ccac36b29e70cd0", "管道库存", param, false, true, false, true, false, true);
                break;
            }
            case "客户库存": {
                CommonTools.showErrorToast(this, "暂未开放");
                break;
            }
            case "阵地形象": {
                CommonFormActivity.startViewForm(this, "阵地形象", "f53a5163c8cb4365bbfaf150ae13a274");
                break;
            }
            case "库存状态": {
                CommonTools.showErrorToast(this, "暂未开放");
                break;
            }
            case "数据查询": {
                Intent intent = new Intent(this, YumStoreDataQueryActivity.class);
                startActivity(intent);
                break;
            }
            // Any name not listed above shows the same not-yet-open toast, including one added to
            // loadMenuItems without a matching case here.
            default: {
                CommonTools.showErrorToast(this, "暂未开放");
                break;
            }
        }
    }

    @Override
    protected void loadMenuItems() {
        Resources res = getResources();
        String packageName = getPackageName();
        Map<String, String> item;
        item = new HashMap<>();
        item.put("name", "客户拜访");
        item.put("code", "yum_submenu_customer_visit");
        // getIdentifier returns 0 when no drawable has that name; the id is stored as a string
        // because each entry is a map of String to String.
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_khbf", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "拜访计划");
        item.put("code", "yum_submenu_visit_plan");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_bfjh", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "拜访总结");
        item.put("code", "yum_submenu_visit_summary");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_bfzj", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "客户订单查询");
        item.put("code", "yum_submenu_order_query");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_khddcx", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "管道库存");
        item.put("code", "yum_submenu_pip_stock");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_ptkc", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "客户库存");
        item.put("code", "yum_submenu_customer_stock");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_khkc", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "阵地形象");
        item.put("code", "yum_submenu_battlefield_image");
        item.put("icon", String.valueOf(res.getIdentifier("ic_cm_menu_zdxx", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "库存状态");
        item.put("code", "yum_submenu_stock_status");
        item.put("icon", String.valueOf(res.getIdentifier("ic_sd_menu_kcxx", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "数据查询");
        item.put("code", "yum_submenu_dataquery");
        item.put("icon", String.valueOf(res.getIdentifier("ic_sd_menu_dataquery", "drawable", packageName)));
        menuItems.add(item);
    }

    @Override
    protected boolean hasSpecialItems() {
        return true;
    }

    @Override
    protected void onResume() {
        // The refresh runs on every resume, not only on first creation, so the count follows the
        // stored flag after the user returns from other screens.
        super.onResume();

        refreshVisitPlanCount();
    }

    private void refreshVisitPlanCount() {
        String code = "yum_submenu_visit_plan";
        // Looks up the visit-plan entry by the code given in loadMenuItems; when specialItems has
        // no entry for it there is nothing to update and the method returns.
        Map<String,String> map = specialItems.get(code);
        if (map == null)
            return;

        // The flag is read with false as the default, so a flag that was never written gives a
        // count of 0.
        Boolean visitPlanResult = DbEditor.INSTANCE.getBoolean("visitplan_approved_result", false);//拜访计划是否有审批结果
        // The count is "1" when the flag is true and "0" otherwise, and the map is changed in
        // place rather than replaced.
        map.put("count", String.valueOf(visitPlanResult ? 1 : 0));
        // The adapter may not exist yet on an early resume, so the redraw is guarded.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }
}
