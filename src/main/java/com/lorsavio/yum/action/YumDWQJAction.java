/*
 * Opens the visit form built by YumVisitItemDNQJAddFormCreator after resetting and refreshing
 * which stores count as visited. initData clears the visit history and sets isVisitStore to 0 on
 * every row of yum_store_info. It then queries today's visit plan asynchronously and sets
 * isVisitStore to 1 for each guid returned. The form opens right after the query is sent, so the
 * flags may still all be 0 when the form first reads them.
 */
package com.lorsavio.yum.action;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.form.FormLauncher;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.activity.YumCommonFormSubmitActivity;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.formcreator.YumVisitItemDNQJAddFormCreator;

import java.util.ArrayList;
import java.util.List;

public class YumDWQJAction extends MenuAction
{

    private void initData(final Context context) {
        YumStoreInfo.clearHistoryVisitState();
        DbOperations.execSql("update yum_store_info set isVisitStore=0",null);

        DbEditor editor = DbEditor.INSTANCE;
        String userRole = editor.getString("rolesName","");
        // The plan query is chosen by an exact match on the stored role name. The two roles
        // checked below get their own query, and any other value, including an empty one, uses
        // this default.
        String visitType = "q_sfa_visit_plan";
        if("督导".equals(userRole)){
            visitType = "q_sfa_visit_plan_for_bs_ts";
        }
        else if("业务经理".equals(userRole)){
            visitType = "q_sfa_visit_plan_for_bs_dsm";
        }

        NetResultParser resultParser = new NetResultParser(context);
        resultParser.setKeepProgress(true);
        resultParser.setSuccessCallback(new SuccessCallback()
        {
            @Override
            public void doWhenSucc(String result)
            {
                // When parsing yields null, every store stays at 0. Otherwise each element's guid
                // flags one row through a bound parameter, and a guid with no matching row changes
                // nothing.
                JSONArray array = JSON.parseArray(result);
                if(array != null){
                    for(int i = 0;i<array.size();i++){
                        String guid = array.getJSONObject(i).getString("guid");
                        DbOperations.execSql("update yum_store_info set isVisitStore=1 where guid =?",new Object[]{guid});
                    }
                }
            }
        });

        // The query has a single condition, visit_date equal to today's date in the format
        // DateUtil.today returns.
        String now = DateUtil.today();
        List<NetWorkMgr.Condition> conditions = new ArrayList<>();
        NetWorkMgr.Condition condition = new NetWorkMgr.Condition();
        condition.setCode("visit_date");
        condition.setOp("=");
        condition.setValue(now);
        conditions.add(condition);

        NetWorkMgr.INSTANCE.queryData("mobi2", visitType, null, null, conditions, resultParser, null);
    }

    @Override
    public Intent menuAction(BaseActivity activity, MenuItem menuItem) {
        initData(activity);
        FormLauncher.openFormOfClass(activity, YumCommonFormSubmitActivity.class, new YumVisitItemDNQJAddFormCreator(false,true), menuItem.getName(),null);
        return null;
    }

}
