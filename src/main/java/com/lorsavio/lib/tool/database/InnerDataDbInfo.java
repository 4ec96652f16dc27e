/*
 * Describes the innerData.db database through DatabaseInfo and wraps DbHelper calls that bind an
 * export button and close its instance.
 */
package com.lorsavio.lib.tool.database;

import android.app.Activity;
import android.view.View;

import com.lorsavio.database.migration.DatabaseInfo;
import com.lorsavio.database.util.DbHelper;

/**
 * 内部数据数据库操作类
 */
public class InnerDataDbInfo implements DatabaseInfo {

    public static void initDatabase(Activity activity, View exportDBButton) {
        DbHelper.bindExportButton(activity, "innerData.db", exportDBButton);
    }

    public static void release() {
        DbHelper.closeInstance();
    }

    @Override
    public String getTableName() {
        // The same literal appears in initDatabase and getDbName, so all three must change
        // together.
        return "innerData.db";
    }

    @Override
    public String getTag() {
        return "Database";
    }

    @Override
    public int getVersion() {
        return 66;
    }

    public static String getDbName() {
        return "innerData.db";
    }
}
