/*
 * Builds a menu of business functions as name/icon maps, shows it in a ListView, and sends each
 * tap to another screen or query list based on its name. initMenuItems fills menuItems in onCreate
 * before initView attaches the adapter. The adapter and the click listener both index that same
 * list, so its order sets row positions. Which visit entries appear depends on
 * YumVisitUtils.isNotFieldStaff. handleMenuClick dispatches on the title text, so a menu name and
 * its case label must match exactly, and any name without a case shows an error toast.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.querymodule.navigation.QueryModuleNavigator;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.workflow.action.ApproveAction;
import com.lorsavio.yum.R;
import com.lorsavio.yum.querycreator.YumStrategyListQueryCreator;
import com.lorsavio.yum.utils.YumVisitUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumBusinessListActivity extends BaseActivity {

    /**
     * Each entry holds "name", the displayed title that handleMenuClick switches on, and "icon", a
     * drawable resource id stored as a decimal string.
     */
    private List<Map<String, String>> menuItems = new ArrayList<>();

    /**
     * Matching is by exact string equality on the menu title, and a null title returns with no
     * action. If an entry is renamed in initMenuItems but not here, taps on it fall through to the
     * default toast.
     */
    private void handleMenuClick(String title) {
        if (title == null) return;
        switch (title) {
            case "拜访计划":
                startActivity(new Intent(this, YumVisitPlanAddActivity.class));
                break;
            case "拜访总结":
                Intent intent = new Intent(this, YumVisitPlanActivity.class);
                intent.putExtra("EXTRA_TITLE", "拜访总结");
                startActivity(intent);
                break;
            case "拜访计划查看":
                openVisitPlanReport();
                break;
            case "统计分析":
                startActivity(new Intent(this, YumStatisticalListActivity.class));
                break;
            case "标准展示":
                startActivity(new Intent(this, YumTerminalImageActivity.class));
                break;
            // The two strategy cases differ only in the value passed to setType, 0 here and 1
            // below. The braces give each case its own local with the same name.
            case "产品策略": {
                YumStrategyListQueryCreator yumStrategyListQueryCreator = new YumStrategyListQueryCreator();
                yumStrategyListQueryCreator.setType(0);
                QueryModuleNavigator.openQueryListFrom(this, null, yumStrategyListQueryCreator);
                break;
            }
            case "运营商政策": {
                YumStrategyListQueryCreator yumStrategyListQueryCreator = new YumStrategyListQueryCreator();
                yumStrategyListQueryCreator.setType(1);
                QueryModuleNavigator.openQueryListFrom(this, null, yumStrategyListQueryCreator);
                break;
            }
            case "拜访审批":
                ApproveAction.gotoAction(this, "拜访审批");
                break;
            default:
                showErrorToast("暂未开放");
                break;
        }
    }

    /**
     * Chooses a report id and a filter by role. Business managers are checked first, then
     * non-field staff, who are split by the stored accounting center id; anyone else gets a toast.
     * Every filter carries the current user id as parent_guid, and parent_type is "dsm", absent or
     * "leader". Because of the check order, a user matching both role tests takes the first
     * branch.
     */
    private void openVisitPlanReport() {
        if (YumVisitUtils.isBusinessManager()) {
            JSONObject filterObj = new JSONObject();
            filterObj.put("parent_guid", BaseApplication.getCurrentUserId());
            filterObj.put("parent_type", "dsm");
            YumVisitPlanReportActivity.start(this, "1401156194a14e4dbf9e4212075acd23", filterObj);
        } else if (YumVisitUtils.isNotFieldStaff()) {
            // The stored center id defaults to "", so a missing value never equals "001" and takes
            // the "leader" branch.
            String centerId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
            if ("001".equals(centerId)) {
                JSONObject filterObj = new JSONObject();
                filterObj.put("parent_guid", BaseApplication.getCurrentUserId());
                YumVisitPlanReportActivity.start(this, "bdbb27fb7ef94d98b27eb51ebb316027", filterObj);
            } else {
                JSONObject filterObj = new JSONObject();
                filterObj.put("parent_guid", BaseApplication.getCurrentUserId());
                filterObj.put("parent_type", "leader");
                YumVisitPlanReportActivity.start(this, "a4c00d31941247e59f2daf1ed08a754c", filterObj);
            }
        } else {
            showErrorToast("暂未开放");
        }
    }

    private void initMenuItems() {
        Resources res = getResources();
        String pkgName = getPackageName();
        // The local holds the negation of isNotFieldStaff(). When that call returns false, the two
        // visit entries are added; when it returns true, only the report entry is. Example:
        // isNotFieldStaff() returns true, so the local is false. The list then starts with
        // "拜访计划查看" followed by the seven shared entries, eight rows in all; otherwise there are
        // nine.
        boolean isNotFieldStaff = !YumVisitUtils.isNotFieldStaff();
        if (isNotFieldStaff) {
            Map<String, String> menuItem1 = new HashMap<>();
            menuItem1.put("name", "拜访计划");
            // getIdentifier resolves the drawable by name at runtime and returns 0 if none exists;
            // that 0 is stored as "0".
            menuItem1.put("icon", String.valueOf(res.getIdentifier("visititem_icon_cmsb", "drawable", pkgName)));
            menuItems.add(menuItem1);
        }
        if (isNotFieldStaff) {
            Map<String, String> menuItem0 = new HashMap<>();
            menuItem0.put("name", "拜访总结");
            menuItem0.put("icon", String.valueOf(res.getIdentifier("visititem_icon_gtjc", "drawable", pkgName)));
            menuItems.add(menuItem0);
        }
        if (!isNotFieldStaff) {
            Map<String, String> menuItemLast = new HashMap<>();
            menuItemLast.put("name", "拜访计划查看");
            menuItemLast.put("icon", String.valueOf(res.getIdentifier("visititem_icon_cmsb", "drawable", pkgName)));
            menuItems.add(menuItemLast);
        }
        // The entries from here on are added for every user, in this order.
        Map<String, String> menuItem2 = new HashMap<>();
        menuItem2.put("name", "拜访审批");
        menuItem2.put("icon", String.valueOf(res.getIdentifier("storedata_icon_pxjdb", "drawable", pkgName)));
        menuItems.add(menuItem2);

        Map<String, String> menuItem3 = new HashMap<>();
        menuItem3.put("name", "统计分析");
        menuItem3.put("icon", String.valueOf(res.getIdentifier("storedata_icon_mdbfjl", "drawable", pkgName)));
        menuItems.add(menuItem3);

        Map<String, String> menuItem4 = new HashMap<>();
        menuItem4.put("name", "分级管理");
        menuItem4.put("icon", String.valueOf(res.getIdentifier("visititem_icon_kcpd", "drawable", pkgName)));
        menuItems.add(menuItem4);

        Map<String, String> menuItem5 = new HashMap<>();
        menuItem5.put("name", "产品策略");
        menuItem5.put("icon", String.valueOf(res.getIdentifier("visititem_icon_xxcj", "drawable", pkgName)));
        menuItems.add(menuItem5);

        Map<String, String> menuItem10 = new HashMap<>();
        menuItem10.put("name", "运营商政策");
        menuItem10.put("icon", String.valueOf(res.getIdentifier("visititem_icon_hdzd", "drawable", pkgName)));
        menuItems.add(menuItem10);

        Map<String, String> menuItem6 = new HashMap<>();
        menuItem6.put("name", "会员管理");
        menuItem6.put("icon", String.valueOf(res.getIdentifier("visititem_icon_sjwt", "drawable", pkgName)));
        menuItems.add(menuItem6);

        Map<String, String> menuItem7 = new HashMap<>();
        menuItem7.put("name", "图像识别");
        menuItem7.put("icon", String.valueOf(res.getIdentifier("visititem_icon_hbwh", "drawable", pkgName)));
        menuItems.add(menuItem7);
    }

    private void initView() {
        View frame = findViewById(R.id.panel_frame);
        TopBar topbar = findViewById(R.id.panel_top);
        SearchLayoutView searchView = findViewById(R.id.panel_search);
        ListView listView = findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        // The frame background and the list dividers use the same gray, and the divider height
        // equals the 10dp margin, so rows look like separate cards on the background.
        int bgColor = getResources().getColor(R.color.panelbg_gray);
        int margin = DensityUtils.dpToPx(this, 10.0F);
        frame.setBackgroundColor(bgColor);
        topbar.setTitle(TextUtils.isEmpty(title) ? "业务" : title);

        searchView.setVisibility(View.GONE);

        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(margin);
        // The cast relies on the ListView's parent in common_querylist_layout2 being a
        // FrameLayout; any other parent would throw ClassCastException.
        FrameLayout.LayoutParams listViewlp = (FrameLayout.LayoutParams) listView.getLayoutParams();
        listViewlp.leftMargin = margin;
        listViewlp.rightMargin = margin;
        listViewlp.topMargin = margin;
        listViewlp.bottomMargin = margin;
        listView.setLayoutParams(listViewlp);

        topbar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        CommonAdapter<Map<String, String>> adapter = new CommonAdapter<Map<String, String>>(this, R.layout.yum_list_item_storedata_query, menuItems) {
            @Override
            protected void convert(ViewHolder viewHolder, Map<String, String> item, int position) {
                ImageView icon = viewHolder.getView(R.id.item_icon);
                viewHolder.setText(R.id.item_name, item.get("name"));
                // The icon id is turned back from the string stored in initMenuItems into an int.
                icon.setImageResource(NumberUtil.parseInt(item.get("icon")));
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes menuItems directly. This works because the adapter is built
                // on the same list and no header views are added.
                Map<String, String> itemInfo = menuItems.get(position);
                String title = itemInfo.get("name");
                handleMenuClick(title);
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        // The menu is filled before initView hands the list to the adapter, so the first render
        // shows every entry without a later notify.
        initMenuItems();
        initView();
    }
}
