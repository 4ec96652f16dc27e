/*
 * Updates one local row, matched by "guid", in the table named by "code", setting each key of the
 * "data" object to its value. The work runs on a background thread, and the completion runnable is
 * posted to the UI thread on every exit.
 */
package com.lorsavio.lib.net.afteraction;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.net.callback.ActionCallback;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.util.NetPostMgr;

public class UpdateDbAfterAction implements ActionCallback
{
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    /**
     * Builds update "t" set "a"=?,"b"=? where guid=? and returns the values in that order, with
     * guid last. The array has one slot per data key plus one, and the loop fills the slots in the
     * same key order in which it writes placeholders.
     */
    private Object[] initSqlValue(String tableCode, String guid, JSONObject jsonObjectData, StringBuilder sql){
        sql.append("update ");
        sql.append(quoteIdentifier(tableCode));
        sql.append(" set ");

        Object[] objs = new Object[jsonObjectData.size()+1];
        int i=0;
        for( String colName:jsonObjectData.keySet() ){
            sql.append(quoteIdentifier(colName));
            sql.append("=");
            sql.append("?");
            sql.append(",");
            Object value = jsonObjectData.get(colName);
            objs[i++] = value;
        }
        // Removes the comma after the last assignment. With no data keys it would remove the space
        // after set instead, which is why empty data is rejected before this call.
        sql.deleteCharAt(sql.length()-1);
        sql.append(" where ");
        sql.append("guid=?");
        objs[i] = guid;
        return objs;
    }
    private void notifyEnd(final Activity activity, final Runnable runnable){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( runnable!=null ){
                    runnable.run();
                }
            }
        });
    }
    @Override
    public void handleAfterAction(final Activity activity,String action, String obj, final NetPostMgr.NetWorkParam param,final Runnable runnable) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String content = param.getJson();
                if ( TextUtils.isEmpty(content) ){
                    notifyEnd(activity,runnable);
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(content);
                String tableCode = jsonObject.getString("code");
                if ( TextUtils.isEmpty(tableCode) ){
                    notifyEnd(activity,runnable);
                    return;
                }
                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                // An absent or empty data object ends the task without touching the database.
                if ( jsonObjectData==null||jsonObjectData.isEmpty() ){
                    notifyEnd(activity,runnable);
                    return;
                }
                String guid = jsonObject.getString("guid");
                StringBuilder sql = new StringBuilder();
                Object[] objs = initSqlValue(tableCode,guid,jsonObjectData,sql);
                DbOperations.execSql(sql.toString(),objs);
                notifyEnd(activity,runnable);
            }
        });
    }
}
