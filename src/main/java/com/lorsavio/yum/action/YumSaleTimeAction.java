/*
 * Loads every row of yum_store_info as column-name-to-value maps and wraps them in a DataInfo. It
 * then opens YumPlanSelectDataActivity with that list under EXTRA_DATA plus the integer extras
 * data_type 0 and select_type 1.
 */
package com.lorsavio.yum.action;

import android.content.Intent;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.action.MenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.yum.activity.YumPlanSelectDataActivity;

import java.util.List;
import java.util.Map;

public class YumSaleTimeAction extends MenuAction {

    @Override
    public Intent menuAction(BaseActivity baseActivity, MenuItem item) {

        String sql = "select * from yum_store_info";

        // The selection arguments are null because the query has no placeholders. The whole table
        // is read synchronously before the screen opens, and all of it travels inside the intent.
        List<Map<String, String>> list = DbOperations.queryMaps(sql,null);

        Intent intent = new Intent(baseActivity, YumPlanSelectDataActivity.class);
        DataInfo dataInfo = new DataInfo();
        dataInfo.setList(list);
        intent.putExtra("EXTRA_DATA",dataInfo);
        intent.putExtra("data_type",0);
        intent.putExtra("select_type",1);

        baseActivity.startActivity(intent);
        return null;
    }
}
