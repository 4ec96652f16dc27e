/*
 * Wraps the app's SQLite database in a single enum instance. It runs raw SQL writes, turns query
 * cursors into string maps, JSON objects or annotated model objects, and builds insert statements
 * by reflection from @DatabaseTable and @DatabaseField. Each operation gets its database from
 * DbHelper.getInstance with the application context, and passes this enum as the DatabaseInfo. The
 * optional config set by init supplies the name, tag and version; before init, fixed defaults are
 * returned. Batch writes run in one transaction that commits only if every statement succeeds, and
 * most methods print errors and return false, null or an empty list instead of throwing.
 */
package com.lorsavio.database.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.database.bean.DbModelData;
import com.lorsavio.database.migration.DatabaseInfo;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A one-constant enum makes INSTANCE the only object, so the config field is shared by every
 * caller and kept between calls.
 */
public enum  DbMgr implements DatabaseInfo {

    INSTANCE;

    /**
     * Null until init is called; getTableName, getTag and getVersion return their built-in
     * defaults while it is null.
     */
    private DatabaseInfo config;

    private void log(String msg){
        DebugLog.logInfo(getTag(), msg);
    }

    /**
     * Deletes every row but keeps the table and its columns; on a missing table SQLite raises an
     * error, which execSql prints before returning false.
     */
    public boolean clearTable(String tableName) {
        String sql = "delete from "+ tableName;
        return execSql(sql, null);
    }

    /**
     * Returns false for a null name without touching the database; other failures are caught and
     * also give false.
     */
    public boolean createTable(String tableName, Collection<String> columns, boolean forceUpdate) {
        if(tableName == null){
            return false;
        }
        log("createTable tabname = "+tableName);
        try {
            boolean isexist = isTableExist(tableName);
            // When the table exists and forceUpdate is false, it is only emptied and the columns
            // argument is ignored; with forceUpdate it is dropped and rebuilt from columns.
            if (isexist) {
                if(!forceUpdate){
                    execSql("delete from "+tableName, null);
                    return true;
                }
                execSql("drop table "+tableName, null);
            }
            // An empty collection is treated like null, so the default id/name/remark layout is
            // used and at least one column is always written.
            if (columns == null || columns.isEmpty()) {
                columns = null;
            }
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("create table ");
            sBuilder.append(tableName);
            sBuilder.append(" (");
            if (columns == null) {
                sBuilder.append("id" + " text,");
                sBuilder.append("name" + " text,");
                sBuilder.append("remark" + " text,");
            } else {
                // Every column is declared as text with a trailing comma; for columns "a","b" the
                // builder holds "create table t (a text,b text," before the last comma is removed.
                for (String s : columns) {
                    sBuilder.append(s + " text,");
                }
            }
            sBuilder.deleteCharAt(sBuilder.length()-1);
            sBuilder.append(");");

            String execSql = sBuilder.toString();
            boolean isSuccess = execSql(execSql, null);
            if(isSuccess){
                return  true;
            }else{
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught above.
        return false;
    }

    /**
     * Runs the statements in list order in one transaction; setTransactionSuccessful is reached
     * only if none of them throws, so endTransaction either commits all of them or rolls all of
     * them back.
     */
    public boolean execMultiSqls(List<String> sqls) {
        boolean ret = false;
        SQLiteDatabase db = null;
        try{
            db = DbHelper.getInstance(AbstractBasicApplication.app, this).getWritableDatabase();
            // On API 11 and later the transaction starts in IMMEDIATE mode; older releases fall
            // back to the exclusive beginTransaction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                db.beginTransactionNonExclusive();
            else
                db.beginTransaction();

            for(String sql : sqls){
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
            ret = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // db stays null if opening the database failed, and then there is no transaction to
            // end.
            if(db != null){
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    @NonNull
    public List<Map<String, String>> execQuery(String sql, String[] params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "execQuery sql：" + sql);
        }

        List<Map<String, String>> ret = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = DbHelper.getInstance(AbstractBasicApplication.app, this).getReadableDatabase().rawQuery(sql, params);
            String[] colNames = cursor.getColumnNames();
            int colCount = colNames.length;
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < colCount; i++) {
                    map.put(colNames[i], cursor.getString(i));
                }
                ret.add(map);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        // After an exception the rows collected before it are still returned, so an empty list can
        // mean either no rows or a failed query.
        return ret;
    }

    @NonNull
    public List<JSONObject> execQuery2(String sql, String[] params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "execQuery sql：" + sql);
        }

        List<JSONObject> ret = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = DbHelper.getInstance(AbstractBasicApplication.app, this).getReadableDatabase().rawQuery(sql, params);
            String[] colNames = cursor.getColumnNames();
            int colCount = colNames.length;
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < colCount; i++) {
                    jsonObject.put(colNames[i], cursor.getString(i));
                }
                ret.add(jsonObject);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Runs one statement once for each parameter array, inside a single transaction, and a null
     * entry runs it without bindings. A null list returns false before the database is opened. An
     * empty list commits an empty transaction and returns true.
     */
    public boolean execSimpleMultiSqls(String sql, List<Object[]> params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "execMultiSqls sql：" + sql);
        }
        boolean ret = false;
        if(params == null){
            return false;
        }
        SQLiteDatabase db = null;
        try{
            db = DbHelper.getInstance(AbstractBasicApplication.app, this).getWritableDatabase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                db.beginTransactionNonExclusive();
            else
                db.beginTransaction();
            for(Object[] params2: params){
                if (params2 == null)
                    db.execSQL(sql);
                else
                    db.execSQL(sql, params2);
            }
            db.setTransactionSuccessful();
            ret = true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(db != null){
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Runs outside any explicit transaction, so each call commits on its own; an empty params
     * array is handled the same way as null.
     */
    public boolean execSql(String sql, Object[] params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "execSql："+sql);
        }

        boolean ret = false;
        SQLiteDatabase db = null;
        try{
            db = DbHelper.getInstance(AbstractBasicApplication.app, this).getWritableDatabase();
            if (params == null || params.length == 0)
                db.execSQL(sql);
            else
                db.execSQL(sql, params);
            ret = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Delegates to config once init has been called.
     */
    @Override
    public String getTableName() {
        if(config == null) {
            return "innerData.db";
        }
        return config.getTableName();
    }


    // 返回表结构: 字段名称集合
    @NonNull
    public Set<String> getTableStructure(String tableName) {
        Set<String> ret = new HashSet<>();
        List<Map<String, String>> list = execQuery("pragma table_info ('" + tableName + "')", null);
        for(Map<String, String> map:list){
            ret.add(map.get("name"));
        }
        return ret;
    }


    @Override
    public String getTag() {
        if(config == null) {
            return "DatabaseHelper";
        }
        return config.getTag();
    }

    @Nullable
    public Map<String, String> getUniqueResult(String sql, String[] params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "getUniqueResult sql："+ sql);
        }
        List<Map<String, String>> list = execQuery(sql, params);
        if(list.isEmpty()){
            return null;
        }
        return list.get(0);
    }

    @Nullable
    public JSONObject getUniqueResult2(String sql, String[] params) {
        if(DebugLog.enabled){
            DebugLog.logInfo(getTag(), "getUniqueResult sql："+ sql);
        }
        List<JSONObject> list = execQuery2(sql, params);
        if(list.isEmpty()){
            return null;
        }
        return list.get(0);
    }


    @Override
    public int getVersion() {
        if(config == null){
            return 0;
        }
        return config.getVersion();
    }

    public void init(DatabaseInfo config) {
        this.config = config;
    }

    /**
     * DatabaseReflectUtil.createInsertModelData supplies both the statement and its values, and
     * type is passed on to it unchanged. A null object or a null model gives false.
     */
    public <T> boolean insert(T t,int type) {
        if(t == null){
            return false;
        }
        DbModelData dbModelData = DatabaseReflectUtil.createInsertModelData(t, type);
        if(dbModelData == null){
            return false;
        }
        boolean b = execSql(dbModelData.getInsertSql(), dbModelData.getValueArray());
        if(b){
            return true;
        }
        return false;
    }

    /**
     * Uses type 3, the same code that multiInsert maps to "insert or replace".
     */
    public <T> boolean insert_replace(T t) {
        return this.insert(t, 3);
    }

    public boolean isTableExist(String tableName) {
        // Counts sqlite_master entries of type table that have exactly this name, reading the
        // count back under the alias countNum; a null row from a failed query counts as not
        // existing.
        Map<String, String> map = getUniqueResult("select count(1) countNum from sqlite_master where type = 'table' and name = ?", new String[]{tableName});
        return map != null && NumberUtil.parseInt(map.get("countNum")) > 0;
    }

    // type: 3 = insert or replace, 2 = insert or ignore, 1 = clear the table before inserting
    public <T> boolean multiInsert(List<T> list, int type) {
        // Nothing to insert is reported as success, and the database is not opened.
        if(list == null || list.isEmpty()){
            return true;
        }

        // The column layout comes from the first element's runtime class and only its own declared
        // fields, because getDeclaredFields leaves out inherited ones. Every element is then read
        // through those same Field objects.
        Class<?> clazz = list.get(0).getClass();
        DatabaseTable dbt = clazz.getAnnotation(DatabaseTable.class);
        if (dbt == null)
            return false;

        String tabName = dbt.tableName();
        Field[] fields = clazz.getDeclaredFields();
        List<Field> fields2 = new ArrayList<>();
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder mark = new StringBuilder();
        StringBuilder sBuilder = new StringBuilder();

        if (type == 3) {
            nameBuilder.append("insert or replace into ");
        }
        else if (type == 2) {
            nameBuilder.append("insert or ignore into ");
        }
        else {
            nameBuilder.append("insert into ");
        }

        nameBuilder.append(tabName) .append(" (");
        // Fields without @DatabaseField, or marked readOnly, are skipped, and an empty columnName
        // falls back to the Java field name. For fields id and title with type 3 this builds
        // "insert or replace into t (id,title) values (?,?);". fields2 keeps the same order, so
        // param[i] lines up with placeholder i.
        for(Field field: fields){
            DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
            if(databaseField == null || databaseField.readOnly() == true){
                continue;
            }
            String columnName = databaseField.columnName();
            String fieldName = field.getName();
            if (TextUtils.isEmpty(columnName)) {
                columnName = fieldName;
            }
            sBuilder.append(columnName).append(",");
            mark.append("?,");
            fields2.add(field);
        }

        // Trailing commas are removed only when at least one column was collected.
        if (sBuilder.length() > 0) {
            sBuilder.deleteCharAt(sBuilder.length() - 1);
        }
        if (mark.length() > 0) {
            mark.deleteCharAt(mark.length() - 1);
        }
        nameBuilder.append(sBuilder.toString()).append(") values (").append(mark.toString()).append(");");
        String insertSql = nameBuilder.toString();

        boolean ret = false;
        SQLiteDatabase db = null;
        // The delete runs inside the transaction below, so if an insert then fails the previous
        // rows are kept. Types other than 1, 2 and 3 give a plain insert without
        // clearing.

        try{
            db = DbHelper.getInstance(AbstractBasicApplication.app, this).getWritableDatabase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                db.beginTransactionNonExclusive();
            else
                db.beginTransaction();

            if (type == 1) {
                String delSql = "delete from " + tabName;
                db.execSQL(delSql);
            }

            for(T obj: list){
                Object[] param = null;
                // With no mapped fields the statement has no placeholders, so it runs without
                // bindings.
                if(fields2.isEmpty()){
                    param = null;
                }
                else {
                    param = new Object[fields2.size()];
                    for(int i = 0; i< fields2.size(); i++){
                        Field field = fields2.get(i);
                        param[i] = DatabaseReflectUtil.getFieldValue(obj, field);
                    }
                }
                if(param == null){
                    db.execSQL(insertSql);
                }
                else {
                    db.execSQL(insertSql, param);
                }
            }

            db.setTransactionSuccessful();
            ret = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(db != null){
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    @Nullable
    public <T> T query(Class<T> clazz, String sql, String[] params) {

        Cursor cursor = null;

        try {
            T obj = null;
            cursor = DbHelper.getInstance(AbstractBasicApplication.app, this).getReadableDatabase().rawQuery(sql, params);
            obj = clazz.newInstance();
            DbModelData dbModelData = DatabaseReflectUtil.createQueryModelData(obj);
            if(dbModelData == null){
                return null;
            }
            List<String> tableNames = dbModelData.getTableFieldNames();
            List<String> objNames = dbModelData.getPropFieldNames();
            // Only the first row is mapped, and a query with no rows returns null.
            if(cursor.moveToNext()){
                int count = tableNames.size();
                for(int i=0;i<count; i++){
                    // Columns missing from the result are skipped, which leaves that field at its
                    // constructor value. SQL NULL is passed as a Java null rather than as text.
                    int index = cursor.getColumnIndex(tableNames.get(i));
                    if(index == -1){
                        continue;
                    }
                    String value;
                    if(cursor.isNull(index)){
                        value = null;
                    }else{
                        value = cursor.getString(index);
                    }

                    DatabaseReflectUtil.setFieldValue(obj, objNames.get(i), value);
                }
            }
            else {
                return null;
            }
            return obj;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return null;
    }

    public <T> List<T> queryAll(Class<T> clazz) {
        DatabaseTable dbt = clazz.getAnnotation(DatabaseTable.class);

        if (dbt == null) {
            return new ArrayList<>();
        }

        String tabName = dbt.tableName();
        String sql = "select * from " + tabName;
        return queryList(clazz, sql, null);
    }


    /**
     * An empty idName defaults to the column idKey. The column name is written into the SQL text,
     * while idVal is bound as a parameter.
     */
    public <T> T queryForId(Class<T> clazz, String idName, String idVal) {
        DatabaseTable dbt = clazz.getAnnotation(DatabaseTable.class);

        if (dbt == null) {
            return null;
        }

        String tabName = dbt.tableName();
        if (TextUtils.isEmpty(idName))
            idName = "idKey";
        String sql = "select * from " + tabName + " where " + idName + " = ?";
        return query(clazz, sql, new String[]{idVal});
    }


    @NonNull
    public <T> List<T> queryList(Class<T> clazz, String sql, String[] params) {
        List<T> ret = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = DbHelper.getInstance(AbstractBasicApplication.app, this).getReadableDatabase().rawQuery(sql, params);
            DbModelData dbModelData = DatabaseReflectUtil.createQueryModelData(clazz.newInstance());
            if(dbModelData == null){
                return ret;
            }
            List<String> tableNames = dbModelData.getTableFieldNames();
            List<String> objNames = dbModelData.getPropFieldNames();

            while (cursor.moveToNext()) {
                T object = clazz.newInstance();
                int count = tableNames.size();
                for(int i=0;i<count; i++){
                    int index = cursor.getColumnIndex(tableNames.get(i));
                    if(index == -1){
                        continue;
                    }
                    String value = null;
                    if(cursor.isNull(index)){
                        value = null;
                    }else{
                        value = cursor.getString(index);
                    }
                    DatabaseReflectUtil.setFieldValue(object, objNames.get(i), value);
                }
                ret.add(object);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Empties the table when it exists; otherwise createTable is called with null columns, which
     * builds the default id/name/remark layout.
     */
    public void clearTable(String tDatabaseCookie, boolean isForceUpdate) {
        if(isTableExist(tDatabaseCookie)){
            clearTable(tDatabaseCookie);
        }
        else {
            createTable(tDatabaseCookie, null, isForceUpdate);
        }
    }

    /**
     * Does nothing for a null or empty list; the boolean result of multiInsert is not returned.
     */
    public <T> void insert_replace(List<T> ts) {
        if(ts == null || ts.isEmpty()){
            return;
        }
        multiInsert(ts, 3);
    }

    /**
     * Without idName it selects all rows and binds no parameters; with idName it selects rows
     * where that column equals idVal.
     */
    public <T> List<T> queryAll(Class<T> clazz, String idName, String idVal) {
        DatabaseTable dbt = clazz.getAnnotation(DatabaseTable.class);

        if (dbt == null) {
            return new ArrayList<>();
        }

        String tabName = dbt.tableName();
        String sql = "select * from " + tabName;
        if (!TextUtils.isEmpty(idName)) {
            sql = sql + " where " + idName + " = ?";
        }
        return queryList(clazz, sql, TextUtils.isEmpty(idName) ? null : new String[]{idVal});
    }

    /**
     * Pairs sqls.get(i) with params.get(i) by index. If params holds fewer entries than sqls, the
     * resulting exception is caught, everything rolls back and the call returns false.
     */
    public boolean execMultiSqls(List<String> sqls, List<Object[]> params) {
        boolean ret = false;
        SQLiteDatabase db = null;
        try{
            db = DbHelper.getInstance(AbstractBasicApplication.app, this).getWritableDatabase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                db.beginTransactionNonExclusive();
            else
                db.beginTransaction();

            for(int i = 0;i<sqls.size();i++){
                String sql = sqls.get(i);
                Object[] param = params.get(i);
                if (param == null)
                    db.execSQL(sql);
                else
                    db.execSQL(sql, param);
            }
            db.setTransactionSuccessful();
            ret = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(db != null){
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Maps only the first matching row through query; an empty idName gives the first row of the
     * whole table.
     */
    public <T> T query(Class<T> clazz, String idName, String idVal) {
        DatabaseTable dbt = clazz.getAnnotation(DatabaseTable.class);

        if (dbt == null) {
            return null;
        }

        String tabName = dbt.tableName();
        String sql = "select * from " + tabName;
        if (!TextUtils.isEmpty(idName)) {
            sql = sql + " where " + idName + " = ?";
        }
        return query(clazz, sql, TextUtils.isEmpty(idName) ? null : new String[]{idVal});
    }
}
