/*
 * Shows a short list of report entries and opens a web report for the chosen one, picking its page
 * id and parameters by the user's role level. onCreate builds menuItems first and then initViews
 * binds them to the list, so the adapter sees the filled list. A tap maps the row position back to
 * its entry's name. openMenuTarget then reads the role level and two stored center ids before it
 * branches on that name. Field staff get three entries; other staff do not see the
 * order-information entry.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumVisitUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumCustomerStockSubMenuActivity extends BaseActivity {

    /**
     * Each entry maps "name" to its label and "icon" to a drawable id stored as a string; list row
     * positions index straight into this list.
     */
    private List<Map<String,String>> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);

        buildMenuItems();
        initViews();
    }

    private void buildMenuItems() {
        Resources res = getResources();
        String packageName = getPackageName();
        Map<String, String> item;

        // The order-information entry is added only when isNotFieldStaff is false, so the
        // positions of the later entries shift by one between the two cases; clicks still resolve
        // correctly because they are dispatched by name.
        boolean isNotFieldStaff = YumVisitUtils.isNotFieldStaff();
        if(!isNotFieldStaff){
            item = new HashMap<>();
            item.put("name", "订单信息");
            item.put("icon", String.valueOf(res.getIdentifier("storedata_icon_mdbfjl", "drawable", packageName)));
            menuItems.add(item);
        }

        item = new HashMap<>();
        item.put("name", "订货逻辑");
        item.put("icon", String.valueOf(res.getIdentifier("storedata_icon_pxjdb", "drawable", packageName)));
        menuItems.add(item);

        item = new HashMap<>();
        item.put("name", "进销存报表");
        item.put("icon", String.valueOf(res.getIdentifier("visititem_icon_kcpd", "drawable", packageName)));
        menuItems.add(item);
    }

    private void initViews() {
        View frameView = findViewById(R.id.panel_frame);
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        SearchLayoutView panelSearch = (SearchLayoutView) findViewById(R.id.panel_search);
        ListView listView = (ListView) findViewById(R.id.panel_listview);
        View emptyView = findViewById(R.id.panel_emptyview);

        int bgColor = getResources().getColor(R.color.panelbg_gray);
        int margin = DensityUtils.dpToPx(this, 10);
        frameView.setBackgroundColor(bgColor);
        // title is inherited; when no title was supplied, the screen falls back to the default
        // label.
        if(title == null){
            title = "客户周转";
        }
        topBar.setTitle(title);
        // The shared layout's search bar is hidden because this list offers no filter.
        panelSearch.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        // Dividers use the panel background colour and the same 10 dp as the outer margins, so the
        // gaps between rows match the gaps to the edges.
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(margin);
        // The cast requires the list view's parent in common_querylist_layout2 to give FrameLayout
        // params; any other parameter type would throw ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = margin;
        listView.setLayoutParams(layoutParams);

        topBar.setTopBarClickListener(new TopBarClickListener() {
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
            protected void convert(ViewHolder holder, Map<String, String> item, int position) {
                ImageView iconView = (ImageView) holder.getView(R.id.item_icon);
                holder.setText(R.id.item_name, item.get("name"));

                // The stored string is turned back into the resource id that getIdentifier found
                // in buildMenuItems.
                iconView.setImageResource(NumberUtil.parseInt(item.get("icon")));
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> item = menuItems.get(position);
                // A null entry becomes an empty name, which reaches the default branch and shows
                // the not-yet-open toast.
                String menuName = (item==null ? "" : item.get("name"));
                openMenuTarget(menuName);
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * 打开子菜单目标功能
     * @param selectedName 选择的子菜单名称
     */
    private void openMenuTarget(String selectedName) {
        if (selectedName == null)
            return;

        // The role level and both stored ids are read on every tap; a missing id gives an empty
        // string, which is still sent to the report.
        int roleLevel = YumVisitUtils.getRoleLevel();
        String centerId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
        String empAgencyId = DbEditor.INSTANCE.getString("yum_performance_centerid", "");

        switch (selectedName) {
            case "订单信息": {
                // 按角色级别选择页面和参数
                JSONObject param;
                String pageId;
                // Role 1 sends only target_type and role 2 adds the accounting center id. Role 3
                // and every other level send target_type 5 with the current user as
                // parent_target_id, and differ only in page id. Any level outside 1 to 3, such as
                // 0, takes the last branch.
                if (roleLevel == 1) {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "1");
                    param = p;
                    pageId = "4e63e28b36e6461eb96cfce69583659f";
                } else if (roleLevel == 2) {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "2");
                    p.put("target_id", centerId);
                    param = p;
                    pageId = "4e64e28b36e6461eb96cfce69583659f";
                }
                else if (roleLevel == 3) {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "5");
                    p.put("parent_target_id", BaseApplication.getCurrentUserId());
                    param = p;
                    pageId = "4e66e28b36e6461eb96cfce69583659f";
                }
                else {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "5");
                    p.put("parent_target_id", BaseApplication.getCurrentUserId());
                    param = p;
                    pageId = "4e67e28b36e6461eb96cfce69583659f";
                }

                NaviWebViewActivity.startDataReportFull(this,
                        pageId, "订单信息", param, false, true, false, true, false, true);
            } break;
            case "订货逻辑": {
                JSONObject param;
                String pageId;
                // Here role 3 pairs the accounting center as parent with the performance center as
                // target. The last branch pairs the performance center as parent with the current
                // user; for example, roleLevel 4 sends target_type 4, parent_target_id from
                // yum_performance_centerid and target_id set to the user id.
                if (roleLevel == 1) {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "1");
                    param = p;
                    pageId = "df395f2f17d7430b8882378a8b9aa936";
                } else if (roleLevel == 2) {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "2");
                    p.put("target_id", centerId);
                    param = p;
                    pageId = "df396f2f17d7430b8882378a8b9aa936";
                } else if (roleLevel == 3){
                    JSONObject p = new JSONObject();
                    p.put("target_type", "3");
                    p.put("parent_target_id", centerId);
                    p.put("target_id", empAgencyId);
                    param = p;
                    pageId = "df397f2f17d7430b8882378a8b9aa936";
                }
                else {
                    JSONObject p = new JSONObject();
                    p.put("target_type", "4");
                    p.put("parent_target_id", empAgencyId);
                    p.put("target_id", BaseApplication.getCurrentUserId());
                    param = p;
                    pageId = "df398f2f17d7430b8882378a8b9aa936";
                }
                NaviWebViewActivity.startDataReportFull(this,
                        pageId, "订货逻辑", param, false, true, false, true, false, true);
            }
            break;
            case "进销存报表" : {
                openStockReport(roleLevel,centerId,empAgencyId);
            } break;
            // Reached for any name without a case, including the empty name produced from a null
            // entry.
            default: {
                showErrorToast("暂未开放");
            }
        }
    }

    /**
     * Branches on the role level the same way as openMenuTarget, but every branch also sends the
     * current user as emp_id. Level 3 and the fallback branch also set target_id to the user.
     * Their parent_target_id comes from the accounting center for level 3 and from the performance
     * center otherwise.
     */
    private void openStockReport(int roleLevel, String centerId, String empAgencyId) {
        JSONObject param;
        String pageId;
        if (roleLevel == 1) {
            JSONObject p = new JSONObject();
            p.put("target_type", "1");
            p.put("emp_id", BaseApplication.getCurrentUserId());
            param = p;
            pageId = "5b20ae48641a414b8c9ee7fd0faf4505";
        } else if (roleLevel == 2) {
            JSONObject p = new JSONObject();
            p.put("target_type", "2");
            p.put("emp_id", BaseApplication.getCurrentUserId());
            p.put("target_id", centerId);
            param = p;
            pageId = "dd308f5f176f4e32a651c7ab0d17fcfb";
        }
        else if (roleLevel == 3){
            JSONObject p = new JSONObject();
            p.put("target_type", "3");
            p.put("emp_id", BaseApplication.getCurrentUserId());
            p.put("parent_target_id", centerId);
            p.put("target_id", BaseApplication.getCurrentUserId());
            param = p;
            pageId = "7f051cf351d14dd2b7d80836c9adb2a0";
        }
        else {
            JSONObject p = new JSONObject();
            p.put("target_type", "4");
            p.put("emp_id", BaseApplication.getCurrentUserId());
            p.put("parent_target_id", empAgencyId);
            p.put("target_id", BaseApplication.getCurrentUserId());
            param = p;
            pageId = "7f051df351d14dd2b7d80836c9adb2a0";
        }
        NaviWebViewActivity.startDataReportFull(this,
                pageId, "进销存报表", param, false, true, false, true, false, true);
    }
}
