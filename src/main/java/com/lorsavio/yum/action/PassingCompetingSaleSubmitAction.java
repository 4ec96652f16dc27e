/*
 * Opens the competing-sale submission web page for reps or purchasers and for supervisors. It
 * builds a relative URL carrying tenant, user id, user name and a position label, followed by a
 * role-specific hash route, and joins it onto the cloud base URL. Any other role gets an error
 * toast.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.utils.YumVisitUtils;

public class PassingCompetingSaleSubmitAction extends MenuAction
{

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        String roles = DbEditor.INSTANCE.getString("rolesName", "");
        String url = null;
        if(YumVisitUtils.isRepOrPurchaser(roles)){
            // The part after '#' is the web page's client-side route: sale-report-yd for reps and
            // purchasers, sale-report-dd for supervisors; the position label differs in the same
            // way.
            url = "pssing-biz/competing-sale/index.html/?tenantId=" + BaseApplication.getTenantId()+ "&submitEmpGuid=" + BaseApplication.getCurrentUserId()
                    + "&submitEmpName=" + BaseApplication.getUserName() +
                    "&position=业务代表#/sale-report-yd";
        }
        else if(YumVisitUtils.isSupervisorRole(roles)){
            url = "pssing-biz/competing-sale/index.html/?tenantId=" + BaseApplication.getTenantId()+ "&submitEmpGuid=" + BaseApplication.getCurrentUserId()
                    + "&submitEmpName=" + BaseApplication.getUserName() +
                    "&position=督导#/sale-report-dd";
        }
        if(url == null){
            activity.showErrorToast("暂不支持");
        }
        else{
            NaviWebViewActivity.startWebPage(activity, StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(),
                    url), menuItem.getName(), false, true, false);
        }
        return null;

    }

}
