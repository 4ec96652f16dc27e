/*
 * Keeps locally cached server data sets in SQLite tables in step with server-side version numbers.
 * checkDataUpdateControl fills cachedata_version_latest. getDataVersion compares a code's latest
 * version with its row in cachedata_version_local, and the sync methods fetch only when the latest
 * is higher, except codes in noVersionCheckCodes, which are fetched on every call. Fetched data
 * goes either through a SpecialDataHandler class named in codeToHandlerClass, or into a table
 * named by codeToTable (else the code itself). That table is filled in incremental mode (insert or
 * replace keyed on guid, with deletions) or full mode (table cleared or rebuilt). The local
 * version is written only after a successful load, so a failed sync is attempted again next time.
 * Each table's column set is kept in DbEditor under "_tablename_" plus the table name, to detect
 * schema changes.
 */
package com.lorsavio.lib.net.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataVersionMgr {
    /**
     * Codes whose table is not emptied before an incremental fetch; membership is also passed on
     * to getAdderDataSync. The h5_home_api flag disableNoPageCodeSet overrides this set.
     */
    private static final Set<String> skipPageCodeSetCodes = new HashSet<>();
    /**
     * Codes fetched on every sync with no version lookup; their DataVersion stays null, so the
     * generic paths save no local version for them.
     */
    private static final Set<String> noVersionCheckCodes = new HashSet<>();
    /**
     * Data code to local table name; a code missing here uses its own name as the table. Several
     * store codes share store_info.
     */
    public static final Map<String,String> codeToTable = new HashMap<>();
    /**
     * Fully qualified class names instantiated by reflection in runSpecialAction; a listed class
     * needs a public no-arg constructor and must implement SpecialDataHandler, or that sync fails.
     */
    private static final Map<String,String> codeToHandlerClass = new HashMap<>();
    static {
        codeToTable.put("get_customer_inc","customer_info");
        codeToTable.put("get_sfa_store_inc", "store_info");
        codeToTable.put("get_sfa_store", "store_info");
        codeToTable.put("wangg_get_store_info_inc", "store_info");
        codeToTable.put("get_store_property_inc","store_property");
        codeToTable.put("get_warehouse_info_inc","t_wharehouse");
        codeToTable.put("get_warehouse_sku_inc","t_wharehouse_stock");
        codeToTable.put("get_sku_info_inc","sku_info");
        codeToTable.put("get_sku_brand_inc","t_sku_brand");
        codeToTable.put("get_sku_class_inc","t_sku_class");
        codeToTable.put("get_channel_inc","channel_type");

        codeToTable.put("get_price_set_dt_inc", "t_price_set_detail");

        codeToTable.put("get_menu", "t_meun_config");

        codeToTable.put("query_mobi_form_list", "html_mobile_form");
        codeToTable.put("get_approval_funcs", "html_examine_menu");
    }

    static {
        codeToHandlerClass.put("get_sfa_store_inc", "com.lorsavio.legwork.dataversion.GetStoreData");
        codeToHandlerClass.put("get_sfa_store", "com.lorsavio.legwork.dataversion.GetStoreData2");
        codeToHandlerClass.put("get_visit_steps","com.lorsavio.lib.common.dataversion.GetVisitSteps");
        codeToHandlerClass.put("conf_fields_extend","com.lorsavio.lib.core.dataversion.GetExtendFieldConf");
        codeToHandlerClass.put("get_surveys_question","com.lorsavio.legwork.dataversion.GetSurveysQuestion");

        codeToHandlerClass.put("yum_get_sfa_store", "com.lorsavio.yum.dataversion.YumGetStoreData");
    }

    static {
        noVersionCheckCodes.add("get_warehouse_sku_inc");
        noVersionCheckCodes.add("get_dms_store_delivery_address_inc");
        noVersionCheckCodes.add("query_mobi_form_list");
        noVersionCheckCodes.add("get_visit_steps");
    }

    static {
        skipPageCodeSetCodes.add("query_mobi_form_list");
    }

    /**
     * Result of getDataVersion: version is the latest server version, or -1 when no latest row
     * exists for the code.
     */
    public static class DataVersion{
        public boolean needUpdate;
        public int version;
    }

    /**
     * With every local row gone, getDataVersion treats each code as local version -1, so any code
     * whose latest version is above -1 is fetched again.
     */
    public static void clearLocalVersions(){
        DbOperations.execSql("delete from cachedata_version_local", null);
    }

    /**
     * Records the version just loaded for code; getDataVersion compares the latest version against
     * this value.
     */
    public static void saveLocalVersion(String code,int version){
        DbOperations.execSql("insert or replace into cachedata_version_local (code,version_num) values(?,?)", new Object[]{code,version});
    }

    /**
     * Blocking incremental sync. Returns true when nothing needs updating, otherwise the result of
     * the fetch or of the special handler.
     */
    public static boolean syncAdderData(String dataCode,boolean isForceAll){
        DebugLog.logInfo("DataVersionMgr", "getAdderDataSync start:" + dataCode);
        DataVersion check = null;
        boolean needUpdate = false;

        // Unversioned codes skip the lookup, so check stays null and no version is saved after
        // success.
        boolean noCheckVersion = noVersionCheckCodes.contains(dataCode);

        if(noCheckVersion) {
            needUpdate = true;
        }else{
            check = getDataVersion(dataCode);
            needUpdate = check.needUpdate;
        }

        if (needUpdate) {
            String className = codeToHandlerClass.get(dataCode);

            if(TextUtils.isEmpty(className)) {
                JSONObject h5_home_api = DbEditor.INSTANCE.getJson("h5_home_api");
                // A missing h5_home_api config counts as false, so skipPageCodeSetCodes is
                // applied.
                boolean disableNoPageCodeSet = h5_home_api!=null ? h5_home_api.getBooleanValue("disableNoPageCodeSet") : false;
                boolean isSkipPageCodeSet = disableNoPageCodeSet? false : skipPageCodeSetCodes.contains(dataCode);
                // Unversioned codes are refetched whole, so their table is emptied first unless
                // they are skip-page codes. E.g. get_warehouse_sku_inc clears t_wharehouse_stock,
                // while query_mobi_form_list keeps html_mobile_form unless disableNoPageCodeSet is
                // true.
                if (noCheckVersion && !isSkipPageCodeSet) {
                    String tableName = codeToTable.get(dataCode);
                    if(TextUtils.isEmpty(tableName)){
                        tableName = dataCode;
                    }
                    DbOperations.clearTable(tableName);
                }

                // Each received array is written by insertAdderData, which maps the code through
                // codeToTable; its int result (1, 3 or 4) goes back to NetWorkMgr.
                boolean success = NetWorkMgr.INSTANCE.getAdderDataSync("mobi2", dataCode, null, null, dataCode, "guid", new NetWorkMgr.IParseAdderData() {
                    @Override
                    public int parseAdderData(JSONArray array, String dbName, String dataName, boolean autoCreate) {
                        return insertAdderData(dbName, array, autoCreate);
                    }
                }, isForceAll, noCheckVersion, isSkipPageCodeSet);

                if (success) {
                    if (check != null) {
                        // The version is saved only after the whole incremental fetch succeeded.
                        saveLocalVersion(dataCode, check.version);
                    }
                    DebugLog.logInfo("DataVersionMgr", "getAdderDataSync succ:" + dataCode);
                } else {
                    DebugLog.logInfo("DataVersionMgr", "getAdderDataSync error:" + dataCode);
                }
                return success;
            }else{
                // The handler fetches and stores the data itself; unversioned codes pass version
                // 0, which is saved on success.
                return runSpecialAction(className, dataCode, isForceAll, check != null ? check.version : 0);
            }
        } else {
            DebugLog.logInfo("DataVersionMgr", "getAdderDataSync not need needUpdate:" + dataCode);
        }
        return true;
    }

    /**
     * Two lookups. For example, latest 5 and local 3 give needUpdate true and version 5. Latest 5
     * with no local row gives local -1 and an update. Equal versions give no update.
     */
    @NonNull
    public static DataVersion getDataVersion(String dataCode) {
        boolean needUpdate;
        DataVersion check = new DataVersion();
        String[] codeParam = new String[]{dataCode};

        String querySql = "select version_num from cachedata_version_latest where code = ?";
        Map<String, String> queryResult = DbOperations.getUniqueMap(querySql, codeParam);
        // No latest row for the code (e.g. control data never fetched) forces an update. The
        // version is -1, which is what gets saved on success.
        if(queryResult==null){
            needUpdate = true;
            check.needUpdate = needUpdate;
            check.version = -1;
            return check;
        }
        int latestVersion = NumberUtil.parseInt(queryResult.get("version_num"));

        querySql = "select version_num from cachedata_version_local where code = ?";
        queryResult = DbOperations.getUniqueMap(querySql, codeParam);
        int localVersion = -1;
        if(queryResult!=null){
            localVersion = NumberUtil.parseInt(queryResult.get("version_num"));
        }

        // Strictly greater, so a local version equal to the latest skips the fetch.
        needUpdate = latestVersion > localVersion;
        check.needUpdate = needUpdate;
        check.version = latestVersion;
        return check;
    }

    /**
     * Any exception from loading, casting or constructing the class is caught and logged, and
     * counts as failure. On success the given version is saved even when it is 0 or -1.
     */
    private static boolean runSpecialAction(String className, String dataCode, boolean isForce, int version){

        DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync special action:" + className);
        boolean success = false;
        try {
            Class<?> clazz = Class.forName(className);
            SpecialDataHandler action = (SpecialDataHandler) clazz.newInstance();
            if(action!=null) {
                success = action.getData(dataCode, isForce);
            }else{
                DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync special action not found:" + className);
            }
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError("DataVersionMgr", "getVersionControlDataSync special action exception:"+e.toString());
        }

        if (success) {
            saveLocalVersion(dataCode, version);
            DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync succ:" + dataCode);
        } else {
            DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync error:" + dataCode);
        }
        return success;
    }

    /**
     * Asynchronous. Replaces cachedata_version_latest with the data_update_control response, then
     * runs callback through the parser's completion hook. Call it before the sync methods so
     * getDataVersion sees current versions.
     */
    public static void checkDataUpdateControl(Context context,final Runnable callback){
        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String content) {
                DbOperations.clearTable("cachedata_version_latest");
                // isForceAll false means insertAdderData does not create the table, so
                // cachedata_version_latest must already exist. Rows are written with insert or
                // replace keyed on guid.
                insertAdderJson("cachedata_version_latest", content,false);
            }
        });
        parser.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });

        NetWorkMgr.INSTANCE.queryData("mobi2", "data_update_control", null, null, null, parser,null);
    }


    /**
     * Same fallback as elsewhere: an unmapped code is its own table name.
     */
    public static String getTableName(String code){
        String tableName = codeToTable.get(code);
        if(TextUtils.isEmpty(tableName)){
            tableName = code;
        }
        return tableName;
    }

    public static boolean syncVersionData(String dataCode,boolean isForceAll){
        return syncVersionDataWithConditions(dataCode, isForceAll, null);
    }

    /**
     * Blocking full sync: the whole response replaces the table through insertFullJson. conditions
     * are forwarded to queryDataSync. Returns true when nothing needs updating.
     */
    public static boolean syncVersionDataWithConditions(String dataCode,boolean isForceAll,List<NetWorkMgr.Condition> conditions){
        DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync start:" + dataCode);
        DataVersion check = null;
        boolean needUpdate = false;

        if(noVersionCheckCodes.contains(dataCode)) {
            needUpdate = true;
        }else {
            check = getDataVersion(dataCode);
            needUpdate = check.needUpdate;
        }

        if (needUpdate) {
            String className = codeToHandlerClass.get(dataCode);
            if(TextUtils.isEmpty(className)) {
                NetPostMgr.ResponseInfo response = NetWorkMgr.INSTANCE.queryDataSync("mobi2", dataCode, null, null, conditions, null);
                // State 1 is success; a null response also counts as failure, and nothing is
                // written.
                if (response != null && response.getState()== 1) {
                    String content = response.getMsg();
                    // Returning before saveLocalVersion leaves the old local version, so the next
                    // sync tries again.
                    if (!insertFullJson(dataCode, content,isForceAll)) {
                        return false;
                    }
                    if (check != null) {
                        saveLocalVersion(dataCode, check.version);
                    }
                    DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync succ:" + dataCode);
                    return true;
                } else {
                    DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync error:" + dataCode);
                    return false;
                }
            }else{
                return runSpecialAction(className, dataCode, isForceAll, check != null ? check.version : 0);
            }
        } else {
            DebugLog.logInfo("DataVersionMgr", "getVersionControlDataSync not need needUpdate:" + dataCode);
        }
        return true;
    }

    /**
     * Full refresh in the background: when the code's data is out of date, the whole response
     * replaces the table contents, then the version is stored. callback hears onCompleted also when
     * no update is needed, and onError on a failure or a timeout.
     */
    public static void syncVersionDataAsync(Context context, final String dataCode, final boolean isForceAll, final CompletionCallback callback) {
        DataVersion check = null;
        boolean needUpdate;
        if (noVersionCheckCodes.contains(dataCode)) {
            needUpdate = true;
        } else {
            check = getDataVersion(dataCode);
            needUpdate = check.needUpdate;
        }
        if (!needUpdate) {
            // Called synchronously on the caller's thread before returning.
            callback.onCompleted();
            return;
        }
        // Final copy so the anonymous classes below can read it.
        final DataVersion versionCheck = check;
        final String className = codeToHandlerClass.get(dataCode);
        if (!TextUtils.isEmpty(className)) {
            // runSpecialAction blocks on network and database work, so it runs on a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean success = runSpecialAction(className, dataCode, isForceAll, versionCheck != null ? versionCheck.version : 0);
                    // The outcome is posted to the main looper, so callback runs on the main
                    // thread in this branch.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                callback.onCompleted();
                            } else {
                                callback.onError();
                            }
                        }
                    });
                }
            }).start();
            return;
        }
        // Generic path: the same insert-then-save order as syncVersionDataWithConditions, but
        // driven by parser callbacks and without conditions.
        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                if (!DataVersionMgr.insertFullJson(dataCode, s, isForceAll)) {
                    callback.onError();
                    return;
                }
                if (versionCheck != null) {
                    DataVersionMgr.saveLocalVersion(dataCode, versionCheck.version);
                }
                callback.onCompleted();
            }
        });
        parser.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String s, String s1) {
                callback.onError();
            }
        });
        parser.setTimeoutCallback(new TimeoutCallback() {
            @Override
            public void doWhenTimeout() {
                callback.onError();
            }
        });
        NetWorkMgr.INSTANCE.queryData("mobi2", dataCode, null, null, null, parser, null);
    }

    /**
     * Splits the array into delete parameters (only the guid) for rows with modify_flag 3, and
     * upsert parameters ordered by columnIndexMap for the rest. A null element throws before any
     * SQL runs, aborting the whole batch.
     */
    private static void collectRows(JSONObject sample, List<Object[]> insertParams, List<Object[]> deleteParams,
                                    JSONArray array, Map<String,Integer> columnIndexMap){
        for(int i = 0; i< array.size(); ++i) {
            JSONObject json = array.getJSONObject(i);
            if (json == null) {
                throw new RuntimeException("DataVersionMgr:initValueList json=null");
            }
            // rows flagged 3 are deletions
            int modifyFlag = json.getIntValue("modify_flag");
            if (modifyFlag == 3) {
                Object guid = json.get("guid");
                Object[] deleteParam = new Object[]{guid};
                deleteParams.add(deleteParam);
            } else {
                fillRowValues(sample, insertParams, json, columnIndexMap);
            }
        }
    }

    /**
     * Builds one insert statement per row, listing that row's own keys, so rows with different key
     * sets each insert only their columns. Returns the row with the most keys, the earliest on
     * ties, as the table template. E.g. rows {a,b} and {a,b,c} give sample {a,b,c}, and the first
     * statement is insert into t ("a","b") values(?,?). A null or empty row throws.
     */
    private static JSONObject buildInsertSql(String dbName, List<String> insertSqls, List<Object[]> insertParams, JSONArray jsonArray){
        JSONObject sample = null;
        for(int i = 0; i< jsonArray.size(); ++i){
            JSONObject json = jsonArray.getJSONObject(i);
            if (json == null || json.isEmpty()) {
                throw new RuntimeException("DataVersionMgr:initValueList json=null");
            }
            if(sample==null){
                sample = json;
            }else if(sample.size()<json.size()){
                sample = json;
            }

            StringBuilder sql = new StringBuilder();
            sql.append("insert into ").append(dbName).append(" (");
            StringBuilder values = new StringBuilder();
            Object[] params = new Object[json.size()];
            int idx = 0;
            for(String key:json.keySet()){
                sql.append(quoteIdentifier(key)).append(",");
                values.append("?").append(",");
                params[idx++] = json.get(key);
            }
            sql.deleteCharAt(sql.length()-1).append(")").append(" values(");
            values.deleteCharAt(values.length()-1).append(")");
            sql.append(values.toString());
            insertSqls.add(sql.toString());
            if(insertParams!=null){
                insertParams.add(params);
            }
        }
        return sample;
    }
    /**
     * True when no schema is stored, it does not parse to an object, or its key set differs from
     * sample's; key order is ignored. E.g. stored {guid,name} against sample {guid,name,code}
     * differ in size (2 vs 3), giving true.
     */
    private static boolean needRecreateTable(String tableName,JSONObject sample){
        String tableInfo = DbEditor.INSTANCE.getString("_tablename_"+tableName,null);
        if(TextUtils.isEmpty(tableInfo)){
            return true;
        }else{
            JSONObject properties = JSON.parseObject(tableInfo);
            if(properties==null){
                return true;
            }
            if(properties.size()!=sample.size()){
                return true;
            }
            for(String key : sample.keySet()){
                if(!properties.containsKey(key)){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Places each value at its column index in an array sized to sample. Keys missing from the row
     * stay null, and keys not in sample are dropped. E.g. sample {guid,name,price} at indices 0..2
     * and row {guid:"x",price:5,extra:1} give ["x",null,5].
     */
    private static void fillRowValues(JSONObject sample, List<Object[]> insertParams, JSONObject json,
                                      Map<String,Integer> columnIndexMap){
        if (json== null || sample== null) {
            throw new RuntimeException("DataVersionMgr:initValueList json=null");
        }
        Object[] params = new Object[sample.size()];
        for (String key : json.keySet()) {
            if(sample.containsKey(key)){
                Object dataObj = json.get(key);
                Integer index = columnIndexMap.get(key);
                if(index!=null && index< params.length){
                    params[index] = dataObj;
                }
            }
        }
        if(insertParams!=null) {
            insertParams.add(params);
        }
    }

    /**
     * Every column is declared text. With isUseOrReplace, guid becomes the primary key and the
     * insert uses insert or replace, so a row with an existing guid overwrites it. When insertSql
     * is null no insert is built and columnIndexMap is not touched. E.g. {guid,name} gives CREATE
     * TABLE t (guid text primary key,"name" text).
     */
    private static void buildCreateTableSql(StringBuilder createTableSql, StringBuilder insertSql,String dbName,JSONObject json,boolean isUseOrReplace, Map<String,Integer> columnIndexMap){
        createTableSql.append("CREATE TABLE ").append(dbName).append(" (");
        if(isUseOrReplace){
            if(insertSql!=null){
                insertSql.append("insert or replace into ").append(dbName).append(" (");
            }
        }else {
            if (insertSql != null) {
                insertSql.append("insert into ").append(dbName).append(" (");
            }
        }
        StringBuilder values = new StringBuilder();
        int idx = 0;
        for (String key : json.keySet()) {
            if(isUseOrReplace && "guid".equals(key)){
                createTableSql.append("guid text primary key,");
            }else {
                createTableSql.append(quoteIdentifier(key)).append(" text,");
            }
            if(insertSql!=null) {
                insertSql.append(quoteIdentifier(key)).append(",");
                values.append("?").append(",");
                // The index follows keySet order, the same order as the insert's column list,
                // which fillRowValues relies on.
                columnIndexMap.put(key, idx);
            }
            idx++;
        }
        // Removes the trailing comma left by the loop before closing the list.
        createTableSql.deleteCharAt(createTableSql.length()-1).append(")");
        if(insertSql!=null) {
            insertSql.deleteCharAt(insertSql.length() - 1).append(")").append(" values(");
            values.deleteCharAt(values.length() - 1).append(")");
            insertSql.append(values.toString());
        }
    }

    /**
     * Return codes: 1 for success, including an empty array; 3 when the table was dropped and
     * recreated empty without inserting this batch; 4 when the insert or delete batch failed. Only
     * the first row serves as the column template.
     */
    public static int insertAdderData(String dbNameTmp, JSONArray jsonArray,boolean isForceAll){
        String dbName = dbNameTmp;
        String tableName = codeToTable.get(dbName);
        if(!TextUtils.isEmpty(tableName)){
            dbName = tableName;
        }
        // The codeToTable mapping is applied before this check, but an empty array writes nothing.
        if (jsonArray==null || jsonArray.isEmpty()) {
            return 1;
        }

        JSONObject json = jsonArray.getJSONObject(0);
        if(json==null){
            throw new RuntimeException("DataVersionMgr:insertDbInAdderMode json=null");
        }

        StringBuilder createTableSql = new StringBuilder();
        StringBuilder insertSql = new StringBuilder();
        Map<String,Integer> columnIndexMap = new HashMap<>();
        buildCreateTableSql(createTableSql,insertSql,dbName,json,true,columnIndexMap);

        // Only isForceAll may create or rebuild the table; otherwise the table must already exist
        // with matching columns.
        if(isForceAll){
            if (DbOperations.isTableExist(dbName)) {
                if (needRecreateTable(dbName, json)) {
                    // The new schema is stored before the drop, so the next needRecreateTable call
                    // matches it.
                    saveTableSchema(dbName, json);
                    DbOperations.execSql("drop table " + dbName, null);
                    DebugLog.logInfo("DataVersionMgr", "insertDbInAdderMode reCreateTable");
                    DbOperations.execSql(createTableSql.toString(), null);
                    return 3;
                }
            } else {
                saveTableSchema(dbName, json);
                DebugLog.logInfo("DataVersionMgr", "insertDbInAdderMode createTable");
                DbOperations.execSql(createTableSql.toString(), null);
            }
        }

        List<Object[]> insertParams = new ArrayList<>();
        List<Object[]> deleteParams = new ArrayList<>();

        collectRows(json,insertParams,deleteParams,jsonArray,columnIndexMap);

        // Upserts run before deletes, so a guid both upserted and flagged 3 in one batch ends up
        // deleted.
        boolean insertSuccess = DbOperations.execSimpleMultiSqls(insertSql.toString(), insertParams);
        boolean delSuccess = true;
        if(!deleteParams.isEmpty()) {
            delSuccess = DbOperations.execSimpleMultiSqls("delete from " + dbName + " where guid=?", deleteParams);
        }

        if(insertSuccess && delSuccess){
            return 1;
        }else{
            DebugLog.logError("DataVersionMgr", "增量更新失败:" + dbName);
            return 4;
        }
    }

    /**
     * The int result of insertAdderData is discarded here.
     */
    public static void insertAdderJson(String dataCode, String jsonStr,boolean isForceAll){
        insertAdderData(dataCode, JSON.parseArray(jsonStr),isForceAll);
    }

    public static boolean insertFullJson(String dataCode, String content,boolean isForceAll){
        return insertFullData(dataCode, content,isForceAll,false);
    }

    /**
     * Full replace. isForceAll drops and recreates the table from the widest row; otherwise the
     * table is cleared and must already have the needed columns. isUseOrReplace affects only the
     * CREATE statement, because buildInsertSql always writes plain inserts.
     */
    public static boolean insertFullData(String dataCode, String jsonString,boolean isForceAll,boolean isUseOrReplace){
        String dbName = codeToTable.get(dataCode);
        if(TextUtils.isEmpty(dbName)){
            dbName = dataCode;
        }
        JSONArray jsonArray = JSON.parseArray(jsonString);
        if (jsonArray==null||jsonArray.isEmpty()) {
            // An empty response empties the table instead of keeping stale rows, and counts as
            // success.
            DbOperations.clearTable(dbName);
            return true;
        }
        if(isForceAll){
            DebugLog.logInfo("DataVersionMgr", "insertDbInNormalMode createTable");
            // This runs before rows are checked, so a row rejected by buildInsertSql leaves the
            // table dropped or cleared while the exception propagates.
            DbOperations.execSql("drop table if exists "+dbName,null);
        }else {
            DbOperations.clearTable(dbName);
        }

        List<String> insertSqls = new ArrayList<>();
        List<Object[]> insertParams = new ArrayList<>();

        JSONObject json = buildInsertSql(dbName,insertSqls,insertParams,jsonArray);
        if(json == null){
            throw new RuntimeException("DataVersionMgr:insertDbInNormalMode json=null");
        }
        // Stored in both modes, so needRecreateTable later compares against the most recent full
        // load's widest row.
        saveTableSchema(dbName, json);

        StringBuilder createTableSql = new StringBuilder();
        buildCreateTableSql(createTableSql,null,dbName,json,isUseOrReplace,null);

        // The table is created only in force mode; the normal branch reuses the cleared table.
        if(isForceAll) {
            DbOperations.execSql(createTableSql.toString(), null);
        }
        // Runs statement i with parameter array i, both produced by buildInsertSql in row order.
        return DbOperations.execMultiSqls(insertSqls,insertParams);
    }

    /**
     * SQL double-quoted identifier with inner quotes doubled, e.g. a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * The whole sample row is stored, values included. WriteMapNullValue keeps null-valued keys,
     * so they still count as columns in needRecreateTable's size and key checks.
     */
    private static void saveTableSchema(String tableName, JSONObject properties){
        DbEditor.INSTANCE.putPromptly("_tablename_"+tableName, JSON.toJSONString(properties, SerializerFeature.WriteMapNullValue));
    }

}
