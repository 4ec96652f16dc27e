/*
 * Shows a statistics menu whose rows depend on the user's role, and opens the matching report when
 * a row is tapped. onCreate fills menuItems first, and initViews then binds that same list to the
 * adapter, so a clicked row's position indexes menuItems directly. A click passes the row's name
 * to handleMenuClick, which switches on the exact name strings written in loadMenuItems; changing
 * a name in only one of those places sends its click to the default toast. Deeper screens receive
 * one of the two static listener classes and call it back with their own activity and selected
 * item.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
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
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.bean.YumEmpInfo;
import com.lorsavio.yum.fragment.YumDeptLevelListFragment;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumStatisticalListActivity extends BaseActivity {
    /**
     * Each row maps "name" to the title that is both shown and matched in handleMenuClick, and
     * maps "icon" to a drawable resource id written as a decimal string.
     */
    private List<Map<String, String>> menuItems = new ArrayList<>();

    /**
     * 加载菜单项数据
     */
    private void loadMenuItems() {
        Resources res = getResources();
        String packageName = getPackageName();

        // When isNotFieldStaff is true the user gets three rows (visit plan, visit situation,
        // store visit); otherwise only the store visit row. Both checks read the same flag, so the
        // first two rows appear together or not at all.
        boolean isNotFieldStaff = YumVisitUtils.isNotFieldStaff();
        if (isNotFieldStaff) {
            Map<String, String> storeVisitItem = new HashMap<>();
            storeVisitItem.put("name", "拜访计划统计");
            // getIdentifier looks the drawable up by name at runtime; the int id is kept as text
            // because the map holds only strings, and the adapter parses it back.
            storeVisitItem.put("icon", String.valueOf(res.getIdentifier("storedata_icon_mdbfjl", "drawable", packageName)));
            menuItems.add(storeVisitItem);
        }

        if (isNotFieldStaff) {
            Map<String, String> sellPointItem = new HashMap<>();
            sellPointItem.put("name", "拜访情况统计");
            sellPointItem.put("icon", String.valueOf(res.getIdentifier("storedata_icon_pxjdb", "drawable", packageName)));
            menuItems.add(sellPointItem);
        }

        // Added for every user and always last, so its index is 0 or 2 depending on the flag; that
        // does not matter because clicks dispatch by name.
        Map<String, String> storeStatItem = new HashMap<>();
        storeStatItem.put("name", "门店拜访统计");
        storeStatItem.put("icon", String.valueOf(res.getIdentifier("storedata_icon_pxjdb", "drawable", packageName)));
        menuItems.add(storeStatItem);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        View frameView = this.findViewById(R.id.panel_frame);
        TopBar topBarView = (TopBar) this.findViewById(R.id.panel_top);
        SearchLayoutView searchLayout = (SearchLayoutView) this.findViewById(R.id.panel_search);
        ListView listView = (ListView) this.findViewById(R.id.panel_listview);
        View emptyView = this.findViewById(R.id.panel_emptyview);

        int bgColor = getResources().getColor(R.color.panelbg_gray);
        // One 10 dp value in pixels serves as the divider height and as all four list margins, so
        // the gap between rows matches the gap around the list.
        int dividerHeight = DensityUtils.dpToPx(this, 10f);
        frameView.setBackgroundColor(bgColor);
        topBarView.setTitle("统计分析");
        searchLayout.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(bgColor));
        listView.setDividerHeight(dividerHeight);

        // The casts require the list view's parent to be a FrameLayout; any other parent type
        // makes them throw ClassCastException. Setting the params back makes the view apply the
        // new margins.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        ((FrameLayout.LayoutParams) layoutParams).leftMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).rightMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).topMargin = dividerHeight;
        ((FrameLayout.LayoutParams) layoutParams).bottomMargin = dividerHeight;
        listView.setLayoutParams(layoutParams);

        topBarView.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        // The adapter is given menuItems itself, so it shows whatever loadMenuItems added before
        // this point.
        com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>> adapter = new com.zhy.adapter.abslistview.CommonAdapter<Map<String, String>>(
                this, R.layout.yum_list_item_storedata_query, this.menuItems
        ) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder viewHolder, Map<String, String> item, int position) {
                ImageView itemIcon = (ImageView) viewHolder.getView(R.id.item_icon);
                viewHolder.setText(R.id.item_name, item.get("name"));
                // Turns the stored string back into the int resource id for the row icon.
                itemIcon.setImageResource(NumberUtil.parseInt(item.get("icon")));
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes menuItems directly because the adapter shows that same list
                // with no header rows. A missing name is passed as an empty string, which matches
                // no case and reaches the default info toast.
                Map<String, String> itemData = menuItems.get(position);
                if (itemData != null) {
                    String name = itemData.get("name");
                    handleMenuClick(name != null ? name : "");
                }
            }
        });

        listView.setAdapter(adapter);
    }

    /**
     * 处理菜单点击事件
     * @param name 菜单名称
     */
    private void handleMenuClick(String name) {
        // A String switch compares with equals and throws on null, which the click handler rules
        // out by passing an empty string instead.
        switch (name) {
            case "拜访计划统计":
                // The role name comes from local storage and defaults to an empty string.
                // Supervisor is tested before rep or purchaser, so a role passing both tests
                // counts as supervisor; both get an error toast here, and any other role opens the
                // department level list.
                String employeeRole = DbEditor.INSTANCE.getString("rolesName", "");
                if (YumVisitUtils.isSupervisorRole(employeeRole)) {
                    showErrorToast("暂未开放");
                } else if (YumVisitUtils.isRepOrPurchaser(employeeRole)) {
                    showErrorToast("暂未开放");
                } else {
                    // Passes the high-level listener with type 0, so picking a department later
                    // builds the visit plan report; this call differs from the type 1 call below
                    // only in the fourth flag and the listener type.
                    YumReportDeptLevelListActivity.launch(
                            YumStatisticalListActivity.this,
                            true, true, true, false,
                            new YumStatisticalHighLevelReportShowListener(0)
                    );
                }
                break;
            case "拜访情况统计":
                String employeePosition = DbEditor.INSTANCE.getString("rolesName", "");
                // Supervisors go to an employee list for the current user labelled as viewing
                // themselves, with the middle-level listener; other roles that are not rep or
                // purchaser get the department list with type 1.
                if (YumVisitUtils.isSupervisorRole(employeePosition)) {
                    YumStatisticalMiddleLevelReportShowListener listener1 = new YumStatisticalMiddleLevelReportShowListener(1);
                    YumLowLevelEmpListActivity.startActivity(
                            YumStatisticalListActivity.this, null,
                            BaseApplication.getCurrentUserId(), "查看自己", listener1
                    );
                } else if (YumVisitUtils.isRepOrPurchaser(employeePosition)) {
                    showErrorToast("暂未开放");
                } else {
                    YumReportDeptLevelListActivity.launch(
                            YumStatisticalListActivity.this,
                            true, true, true, true,
                            new YumStatisticalHighLevelReportShowListener(1)
                    );
                }
                break;
            case "门店拜访统计":
                // Each role level picks its own query id and filter. Level 1 sends a null filter;
                // level 2 filters on the accounting center; level 3 sends the accounting center as
                // parent and the performance center as target; every other value, including 0 or
                // negatives, sends the performance center as parent and the current user as
                // target. Example: roleLevel 3, accounting A, performance P gives
                // {parent_target_id: A, target_id: P}.
                int roleLevel = YumVisitUtils.getRoleLevel();
                // Both center ids default to empty strings when not stored, in which case the
                // filter keys are still sent, with empty values.
                String accountingCenterId = DbEditor.INSTANCE.getString("yum_accounting_centerid", "");
                String performanceCenterId = DbEditor.INSTANCE.getString("yum_performance_centerid", "");
                JSONObject json = null;
                String queryId = "";
                if (roleLevel == 1) {
                    queryId = "46afbb4692994a1abd158724c5a232d2";
                } else if (roleLevel == 2) {
                    json = new JSONObject();
                    queryId = "46afbb5692994a1abd158724c5a232d2";
                    json.put("target_id", accountingCenterId);
                } else if (roleLevel == 3) {
                    json = new JSONObject();
                    queryId = "46afbb6692994a1abd158724c5a232d2";
                    json.put("parent_target_id", accountingCenterId);
                    json.put("target_id", performanceCenterId);
                } else {
                    json = new JSONObject();
                    queryId = "46afbb7692994a1abd158724c5a232d2";
                    json.put("parent_target_id", performanceCenterId);
                    json.put("target_id", BaseApplication.getCurrentUserId());
                }
                NaviWebViewActivity.startDataReport(YumStatisticalListActivity.this,
                        queryId, "门店拜访统计",
                        json, false, true, false, true, false);
                break;
            default:
                CommonTools.showInfoToast(this, "暂未开放");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.common_querylist_layout2);

        this.loadMenuItems();
        this.initViews();
    }

    /**
     * 高层级-拜访计划&拜访情况-报表显示事件
     */
    private static class YumStatisticalHighLevelReportShowListener implements YumReportDeptLevelListActivity.OnReportShowListener {
        private static final long serialVersionUID = -3790033605360930296L;
        private int type;//0：拜访计划；1；拜访情况

        /**
         * The class is static, so it holds no reference to this activity; the calling screen
         * supplies its own activity and fragment on each callback.
         */
        private YumStatisticalHighLevelReportShowListener(int type) {
            this.type = type;
        }

        @Override
        public void onReportShow(BaseActivity activity, YumDeptLevelListFragment fragment, YumAddressBookItemInfo item) {
            // A new filter object is built for every tapped item, so nothing from an earlier tap
            // carries over.
            JSONObject json = new JSONObject();
            // Any type other than 0 takes the visit situation branch.
            if(type == 0){//拜访计划
                json.put("dept_id", item.getDeptId());
                // dept_type is sent as a string by concatenating it with an empty string.
                json.put("dept_type", "" + item.getDeptType());
                boolean isBusinessRe = fragment.isLowLevelFilterChecked();
                boolean isSupervisorRe = fragment.isMiddleLevelFilterChecked();
                // A position filter is added only when exactly one box is checked: low-level alone
                // gives business representative, middle-level alone gives supervisor; both or
                // neither leave position out of the report filter.
                if (isBusinessRe && !isSupervisorRe) {
                    json.put("position", "业务代表");
                } else if (!isBusinessRe && isSupervisorRe) {
                    json.put("position", "督导");
                }
                NaviWebViewActivity.startDataReport(
                        activity,
                        "00E69D58A5604062A1FEAB05E7CA4891", "拜访计划统计",
                        json, false, true, false, true, false);
            }else{// 拜访情况
                YumAddressBookLevel level = item.getLevel();
                json.put("dept_id", item.getDeptId());
                json.put("dept_type", "" + item.getDeptType());
                // A tapped middle- or low-level employee narrows the report to that employee's
                // guid and skips the position filter; department items use the checkbox rule
                // instead.
                if(level == YumAddressBookLevel.MiddleLevelEmp || level == YumAddressBookLevel.LowLevelEmp){
                    json.put("emp_id", item.getGuid());
                }else{
                    boolean isBusinessReChecked = fragment.isLowLevelFilterChecked();
                    boolean isSupervisorChecked = fragment.isMiddleLevelFilterChecked();
                    if (isBusinessReChecked && !isSupervisorChecked) {
                        json.put("position", "业务代表");
                    } else if (!isBusinessReChecked && isSupervisorChecked) {
                        json.put("position", "督导");
                    }
                }
                // Uses its own query id and passes false in the eighth flag where the plan report
                // passes true.
                NaviWebViewActivity.startDataReport(
                        activity,
                        "8AE9C48E7B37432A982E8EB192AB02D7", "拜访情况统计",
                        json, false, true, false, false, false);
            }

        }
    }


    /**
     * 中层级-员工列表点击事件
     */
    private static class YumStatisticalMiddleLevelReportShowListener implements YumLowLevelEmpListActivity.OnItemClickListener {
        private static final long serialVersionUID = 2833646105776103295L;
        private int type;//0：拜访计划；1；拜访情况

        private YumStatisticalMiddleLevelReportShowListener(int type) {
            this.type = type;
        }

        @Override
        public void onItemClick(BaseActivity activity, YumEmpInfo item) {
            // Both branches show the same error toast whatever the type, so tapping an employee
            // opens no report.
            if(type == 0){
                activity.showErrorToast("暂未开放");
            }else{
                activity.showErrorToast("暂未开放");
            }
        }

        @Override
        public void onRightBtnClick(BaseActivity activity, String empId) {
            // The right button behaves the same as an item tap: a toast for either type.
            if(type == 0){
                activity.showErrorToast("暂未开放");
            }else{
                activity.showErrorToast("暂未开放");
            }
        }
    }

}
