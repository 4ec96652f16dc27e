package com.lorsavio.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.lorsavio.utils.DebugLog;

/**
 * 数据库模块自身的表: the key/value table of DbEditor (dbeditor_datainfo: id = key, name = value,
 * type = group). Listed in raw/databasecfg before the other migrations, since every module reads
 * its settings through DbEditor.
 */
public class DbEditorDbCreator implements DbMigration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.logInfo("Database", "DbEditorDbCreator onCreate");
        db.execSQL("CREATE TABLE dbeditor_datainfo (id text primary key,name text,type text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.logInfo("Database", "DbEditorDbCreator onUpgrade");
        // The table has the same shape in every version; a database created before this
        // migration was listed gets it here.
        db.execSQL("CREATE TABLE IF NOT EXISTS dbeditor_datainfo (id text primary key,name text,type text)");
    }
}
