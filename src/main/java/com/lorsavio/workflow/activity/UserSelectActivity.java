/*
 * Picker activity that fills in the superclass hooks: createQueryInfo turns the select type string
 * into a query, and onUserSelected returns the chosen user as a JSON string under userinfo with
 * RESULT_OK before finishing.
 */
package com.lorsavio.workflow.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.tool.bean.IMUser;

public class UserSelectActivity extends AbstractUserSelectActivity{
    /**
     * Names are matched against the type string with valueOf, so their spelling must stay fixed;
     * ApproveStartOldActivity passes ALL.name() to its pickers.
     */
    public enum SelectType{
        ALL,DEPTMANAGER
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected QueryInfo createQueryInfo() {
        QueryInfo ret = null;
        try {
            // A null or unknown type makes valueOf throw, the catch swallows it and null is
            // returned, the same as for ALL; only DEPTMANAGER builds a query, passing the stored
            // department id as dept_guid.
            SelectType cur = SelectType.valueOf(type);
            switch (cur) {
                case ALL:
                    break;
                case DEPTMANAGER:
                    ret = new QueryInfo.Builder("5C467AA1C01E483C987A555C8CCDF449")
                            .addParameter("dept_guid", DbEditor.INSTANCE.getString("deptGuid", ""))
                            .build();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        return ret;
    }

    @Override
    protected void onUserSelected(IMUser iUser) {
        String userinfo = JSON.toJSONString(iUser);
        Intent i = new Intent();
        i.putExtra("userinfo", userinfo);

        setResult(RESULT_OK, i);
        finishWithAnimation();
    }

}
