/*
 * Opens the competing-sale data report, choosing the report link and the ob_guid filter from the
 * stored role names. Roles are tested in a fixed order (rep or purchaser, supervisor, business
 * manager, non-field staff), and the first match wins. Reps and supervisors filter by their own
 * user id, and business managers and non-field staff by the stored accounting center id. When no
 * role matches, an error toast is shown instead of a report.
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
import com.lorsavio.yum.utils.YumVisitUtils;

public class PassingCompetingSaleReportAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        JSONObject obj = new JSONObject();
        String roles = DbEditor.INSTANCE.getString("rolesName", "");
        String linkGuid = null;

        if(YumVisitUtils.isRepOrPurchaser(roles)){
            obj.put("ob_guid", BaseApplication.getCurrentUserId());
            linkGuid = "c1b53a8dc88e4f24b0c9731ed13581e4";
        }
        else if(YumVisitUtils.isSupervisorRole(roles)){
            obj.put("ob_guid", BaseApplication.getCurrentUserId());
            linkGuid = "9362807f449745f8bfb66b44634e2296";
        }
        else if(YumVisitUtils.isBusinessManagerRole(roles)){
            obj.put("ob_guid", DbEditor.INSTANCE.getString("yum_accounting_centerid",""));
            linkGuid = "8b2d3ea8ee924e03ab9a785d44916dcd";
        }
        else if(YumVisitUtils.isNotFieldStaffRole(roles)){
            // For non-field staff in center "001", no ob_guid is put, so that report gets an empty
            // parameter object. Any other center id, including the empty default, is passed as
            // ob_guid.
            String centerId = DbEditor.INSTANCE.getString("yum_accounting_centerid","");
            if("001".equals(centerId)){
                linkGuid = "ddbb1ddd34a9463e9a1eacfdaaf77a1e";
            }
            else{
                obj.put("ob_guid", centerId);
                linkGuid = "6f28a920abd041c7abd2d32ac1383560";
            }
        }

        if(linkGuid == null){
            activity.showErrorToast("暂不支持");
        }
        else{
            NaviWebViewActivity.startDataReport(activity, linkGuid, menuItem.getName(), obj,false, true, false,true, false);
        }
        return null;
    }

}
