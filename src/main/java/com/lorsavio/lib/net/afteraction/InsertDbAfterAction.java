/*
 * Inserts one row into the local table named by the request JSON's "code", taking column values
 * from its "data" object, on a background thread. If the table exists, its own column list decides
 * which data keys are written. Otherwise a table is created with a text column for each data key,
 * and the row is inserted into it. initSqlValue builds both statements in one pass so placeholder
 * order matches value order, and every exit posts the completion runnable to the UI thread.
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

import java.util.Set;

public class InsertDbAfterAction implements ActionCallback
{
    /**
     * Same quoting as the other handlers: wrap the name in double quotes and double any quotes
     * inside it.
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    /**
     * Appends the insert statement to sql and, when sqlCreate is non-null, the matching CREATE
     * TABLE, then returns the values in column iteration order. For columns {a,b} it yields insert
     * into "t" ("a","b") values(?,?) and CREATE TABLE "t" ("a" text,"b" text). columns must be
     * non-empty: each deleteCharAt removes the trailing comma, and with no columns it would remove
     * the opening parenthesis instead.
     */
    private Object[] initSqlValue(String tableCode,Set<String> columns,JSONObject jsonObjectData,StringBuilder sql,StringBuilder sqlCreate){
        StringBuilder sqlValues = new StringBuilder();
        if ( sqlCreate!=null ){
            sqlCreate.append("CREATE TABLE ");
            sqlCreate.append(quoteIdentifier(tableCode));
            sqlCreate.append(" (");
        }
        sql.append("insert into ");
        sql.append(quoteIdentifier(tableCode));
        sql.append(" (");
        Object[] objs = new Object[columns.size()];
        int i=0;
        for ( String column:columns ){
            if ( sqlCreate!=null ){
                sqlCreate.append(quoteIdentifier(column));
                sqlCreate.append(" text");
                sqlCreate.append(",");
            }
            sql.append(quoteIdentifier(column));
            sql.append(",");

            sqlValues.append("?");
            sqlValues.append(",");

            // A column missing from data gets null, and keys in data that are not columns are
            // ignored.
            Object value = jsonObjectData.get(column);
            objs[i++] = value;
        }
        if ( sqlCreate!=null ){
            sqlCreate.deleteCharAt(sqlCreate.length()-1);
            sqlCreate.append(")");
        }
        sql.deleteCharAt(sql.length()-1);
        sql.append(")");
        sql.append(" values(");
        sqlValues.deleteCharAt(sqlValues.length()-1);
        sqlValues.append(")");
        sql.append(sqlValues.toString());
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
                if ( jsonObjectData==null ){
                    notifyEnd(activity,runnable);
                    return;
                }
                boolean isTableExist = DbOperations.isTableExist(tableCode);
                if ( isTableExist ){
                    Set<String> columns = DbOperations.getTableStructure(tableCode);
                    // Keeps an empty column set away from initSqlValue.
                    if ( columns.isEmpty() ){
                        notifyEnd(activity,runnable);
                        return;
                    }
                    StringBuilder sql = new StringBuilder();
                    Object[] objs = initSqlValue(tableCode,columns,jsonObjectData,sql,null);
                    DbOperations.execSql(sql.toString(),objs);
                }else{
                    // Same guard for the new-table path, where the data keys become the columns.
                    if ( jsonObjectData.isEmpty() ){
                        notifyEnd(activity,runnable);
                        return;
                    }
                    StringBuilder sqlInsert = new StringBuilder();
                    StringBuilder sqlCreate = new StringBuilder();
                    Object[] objs = initSqlValue(tableCode,jsonObjectData.keySet(),jsonObjectData,sqlInsert,sqlCreate);

                    // The table must exist before the insert runs. The create statement has no
                    // parameters, hence null.
                    DbOperations.execSql(sqlCreate.toString(),null);
                    DbOperations.execSql(sqlInsert.toString(),objs);
                }
                notifyEnd(activity,runnable);
            }
        });
    }
}
