/*
 * Deletes one local row after a post. On a background thread it reads the table name from "code"
 * and the row key from "guid" in the request JSON and runs a parameterized delete. It then posts
 * the completion runnable to the UI thread.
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

public class DeleteDbAfterAction implements ActionCallback
{
    /**
     * Wraps a table name in double quotes and doubles any quote inside it, so a"b becomes "a""b"
     * and stays a single identifier.
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    /**
     * Every exit of the background task ends here, so the completion callback runs on the main
     * thread even when nothing is deleted.
     */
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
    public void handleAfterAction(final Activity activity, String action, String obj, final NetPostMgr.NetWorkParam param, final Runnable runnable) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String content = param.getJson();
                if ( TextUtils.isEmpty(content) ){
                    notifyEnd(activity,runnable);
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(content);
                String tableName = jsonObject.getString("code");
                if ( TextUtils.isEmpty(tableName) ){
                    notifyEnd(activity,runnable);
                    return;
                }
                String guid = jsonObject.getString("guid");
                // guid is bound as a parameter rather than joined into the SQL text.
                String sql = "delete from " + quoteIdentifier(tableName) + " where guid=?";
                DbOperations.execSql(sql,new Object[]{guid});
                notifyEnd(activity,runnable);
            }
        });
    }
}
