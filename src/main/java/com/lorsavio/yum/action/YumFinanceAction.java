/*
 * Routes the finance menu by role to a report for one employee or department. Supervisors first
 * see YumLowLevelEmpListActivity and pick an employee or press the right button. Reps and
 * purchasers jump straight to their own report, and every other role picks from
 * YumReportDeptLevelListActivity. Each path ends in gotoReport, which opens one fixed data report
 * with the chosen guid as emp_guid.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.yum.activity.YumLowLevelEmpListActivity;
import com.lorsavio.yum.activity.YumReportDeptLevelListActivity;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumEmpInfo;
import com.lorsavio.yum.fragment.YumDeptLevelListFragment;
import com.lorsavio.yum.utils.YumVisitUtils;

public class YumFinanceAction extends MenuAction
{
    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem)
    {
        String userRole = DbEditor.INSTANCE.getString("rolesName", "");
        if (YumVisitUtils.isSupervisorRole(userRole))
        { // 督导角色：显示员工列表，点击进入对应的数据
            // The listener classes are static and hold no fields, so handing them to the next
            // screen keeps no reference to this action or its activity.
            YumLowLevelEmpListActivity.OnItemClickListener mdDeptListener = new YumFinanceMiddleLevelReportShowListener();
            YumLowLevelEmpListActivity
                    .startActivity(activity, null, BaseApplication.getCurrentUserId(), "查看自己", mdDeptListener);
        }
        else if (YumVisitUtils.isRepOrPurchaser(userRole))
        { // 采购、业务代表角色：直接跳转自己报表
            gotoReport(activity, BaseApplication.getCurrentUserId());
        }
        else
        { // 其他角色：通过部门层级列表选择后进入对应的数据
            YumReportDeptLevelListActivity.launch(activity, false, true, false, true, new YumFinanceHighLevelReportShowListener());
        }
        return null;
    }

    /**
     * On the supervisor path, the right button passes a department guid and a list item passes the
     * employee's id; both open the same report under emp_guid.
     */
    private static class YumFinanceMiddleLevelReportShowListener implements YumLowLevelEmpListActivity.OnItemClickListener {

        private static final long serialVersionUID = 6219013830958270491L;

        @Override
        public void onRightBtnClick(BaseActivity context, String deptGuid)
        {
            gotoReport(context, deptGuid);
        }

        @Override
        public void onItemClick(BaseActivity context, YumEmpInfo empInfo)
        {
            String empId = empInfo.getEmpId();
            gotoReport(context, empId);
        }
    }

    /**
     * For other roles, the guid of the selected address-book item, at whatever level it sits, is
     * sent as emp_guid.
     */
    private static class YumFinanceHighLevelReportShowListener implements YumReportDeptLevelListActivity.OnReportShowListener {

        private static final long serialVersionUID = -6831877598713503289L;

        @Override
        public void onReportShow(BaseActivity context, YumDeptLevelListFragment baseDeptLevelListFragment, YumAddressBookItemInfo itemInfo)
        {
            gotoReport(context, itemInfo.getGuid());
        }
    }

    /**
     * 通过员工guid，跳转到财务往来报表
     */
    private static void gotoReport(BaseActivity context, String empGuid)
    {
        // The key is emp_guid even when the value is a department guid, as it is from
        // onRightBtnClick or a department-level item.
        JSONObject urlParam = new JSONObject();
        urlParam.put("emp_guid", empGuid);
        NaviWebViewActivity.startDataReportFull(context, "688339997b294e6db448228d34760468", "财务往来", urlParam, false, true, false, true, false, true);
    }
}
