/*
 * Static facade over the DbMgr.INSTANCE singleton. Each method forwards its arguments unchanged
 * and returns DbMgr's result, adding only nullability annotations. It covers raw SQL, table checks
 * and mapping rows to objects of a given Class.
 */
package com.lorsavio.lib.tool.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbMgr;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbOperations {

    public static boolean clearTable(String tableName) {
        return DbMgr.INSTANCE.clearTable(tableName);
    }

    public static boolean execMultiSqls(List<String> sqls, List<Object[]> argsList) {
        return DbMgr.INSTANCE.execMultiSqls(sqls, argsList);
    }

    @NonNull
    public static List<Map<String, String>> queryMaps(String sql, String[] args) {
        // Each row comes back as a Map<String, String>; queryJsonObjects goes through execQuery2
        // and yields fastjson JSONObjects for the same query instead.
        return DbMgr.INSTANCE.execQuery(sql, args);
    }

    @NonNull
    public static List<JSONObject> queryJsonObjects(String sql, String[] args) {
        return DbMgr.INSTANCE.execQuery2(sql, args);
    }

    /**
     * Takes a pkName in place of SQL statements, with one argsList as in execMultiSqls.
     */
    public static boolean execSimpleMultiSqls(String pkName, List<Object[]> argsList) {
        return DbMgr.INSTANCE.execSimpleMultiSqls(pkName, argsList);
    }

    public static boolean execSql(String sql, Object[] args) {
        return DbMgr.INSTANCE.execSql(sql, args);
    }

    @NonNull
    public static Set<String> getTableStructure(String tableName) {
        return DbMgr.INSTANCE.getTableStructure(tableName);
    }

    @Nullable
    public static Map<String, String> getUniqueMap(String sql, String[] args) {
        return DbMgr.INSTANCE.getUniqueResult(sql, args);
    }

    @Nullable
    public static JSONObject getUniqueJsonObject(String sql, String[] args) {
        return DbMgr.INSTANCE.getUniqueResult2(sql, args);
    }

    public static <T> boolean insert(T obj, int curdNum) {
        return DbMgr.INSTANCE.insert(obj, curdNum);
    }

    public static <T> void insertReplaceList(List<T> list) {
        // The list form returns nothing, while insertReplace reports success for a single object
        // as a boolean.
        DbMgr.INSTANCE.insert_replace(list);
    }

    public static <T> boolean insertReplace(T clazz) {
        return DbMgr.INSTANCE.insert_replace(clazz);
    }

    public static boolean isTableExist(String tableName) {
        return DbMgr.INSTANCE.isTableExist(tableName);
    }

    public static <T> boolean multiInsert(List<T> list, int flag) {
        return DbMgr.INSTANCE.multiInsert(list, flag);
    }

    @Nullable
    public static <T> T queryObject(Class<T> clazz, String where, String[] whereArgs) {
        return DbMgr.INSTANCE.query(clazz, where, whereArgs);
    }

    public static <T> List<T> queryAll(Class<T> clazz) {
        return DbMgr.INSTANCE.queryAll(clazz);
    }

    /**
     * Two plain String parameters select this DbMgr.query overload; queryObject passes a String[]
     * third argument and so reaches the where/whereArgs overload.
     */
    public static <T> T query(Class<T> clazz, String tableName, String tableNumName) {
        return DbMgr.INSTANCE.query(clazz, tableName, tableNumName);
    }

    public static <T> T queryForId(Class<T> clazz, String tableName, String tableNumName) {
        return DbMgr.INSTANCE.queryForId(clazz, tableName, tableNumName);
    }

    @NonNull
    public static <T> List<T> queryList(Class<T> clazz, String where, String[] whereArgs){
        return DbMgr.INSTANCE.queryList(clazz, where, whereArgs);
    }
}
