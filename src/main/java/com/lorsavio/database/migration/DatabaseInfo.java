package com.lorsavio.database.migration;

/**
 * Describes the database DbHelper opens: its file name, the log tag used for it and its schema
 * version.
 */
public interface DatabaseInfo {
    /**
     * Database file name, e.g. "innerData.db".
     */
    String getTableName();

    String getTag();

    int getVersion();
}
