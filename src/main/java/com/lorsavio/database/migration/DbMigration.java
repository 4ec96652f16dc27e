package com.lorsavio.database.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * One set of tables. DatabaseMigrator instantiates every class listed in raw/databasecfg (public
 * no-arg constructor) and calls it when the database is created or upgraded.
 */
public interface DbMigration {
    void onCreate(SQLiteDatabase db);

    /**
     * Gets the whole version range and decides itself which steps apply.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
