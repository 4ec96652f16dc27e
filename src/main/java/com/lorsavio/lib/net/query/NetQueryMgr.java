/*
 * Sends list and single-record queries to the cloud data service. Each entry point first requires
 * a QueryInfo with a non-empty key. It then stamps the tenant id, employee id and the locally
 * stored "deptGuid" value, converts the bean to a fastjson JSONObject and hands it to NetWorkMgr.
 * queryList and queryOne run asynchronously with the parser as callback, while queryListSync and
 * queryListForEmp block and return the response. parseList turns one field of a response body into
 * a typed list.
 */
package com.lorsavio.lib.net.query;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;

import java.util.List;

public class NetQueryMgr {
    /**
     * 执行查询方法
     */
    public static void queryList(QueryInfo params, NetQueryResultParser parser){
        // On invalid input the parser, if present, is told through onFail; otherwise the message
        // is only logged and no request is sent.
        if(params == null || TextUtils.isEmpty(params.getKey())){
            String err = "Request parameters are empty";
            if(parser != null){
                parser.onFail(null, err);
            } else {
                DebugLog.logInfo("NetQueryMgr",err);
            }
            return;
        }
        params.setTenantId(BaseApplication.getTenantId());
        params.setEmpGuid(BaseApplication.getCurrentUserId());
        // Falls back to an empty string when no deptGuid has been stored.
        params.setDeptGuid(DbEditor.INSTANCE.getString("deptGuid",""));
        // Serializing and reparsing the bean yields a JSONObject holding its properties as they
        // are named in JSON.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(params));
        if(parser != null){
            // The key may list several names separated by commas. For example, "a,b" gives the
            // keys ["a","b"]. A null parser skips this step, but the request is still sent.
            parser.setKeys(params.getKey().split(","));
        }
        NetWorkMgr.INSTANCE.execCloudInterface("data-service/query/v1/query_list",jsonObject,parser);
    }

    public static NetPostMgr.ResponseInfo queryListSync(QueryInfo params){
        // Same as queryListForEmp, using the current user as the employee.
        return queryListForEmp(params, BaseApplication.getCurrentUserId());
    }

    /**
     * 同步执行查询方法
     */
    public static NetPostMgr.ResponseInfo queryListForEmp(QueryInfo params, String empGuid){
        if(params == null || TextUtils.isEmpty(params.getKey())){
            String err = "Request parameters are empty";
            DebugLog.logInfo("NetQueryMgr",err);
            // Returns null instead of a response, so callers must check for null before reading
            // it.
            return null;
        }
        params.setTenantId(BaseApplication.getTenantId());
        // The caller's empGuid replaces the current user, allowing the query to run on behalf of
        // another employee.
        params.setEmpGuid(empGuid);
        params.setDeptGuid(DbEditor.INSTANCE.getString("deptGuid",""));
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(params));
        NetPostMgr.ResponseInfo info = NetWorkMgr.INSTANCE.execCloudInterfaceSync("data-service/query/v1/query_list",jsonObject);
        return  info;
    }

    /**
     * 解析json数据
     */
    public static <T> List<T> parseList(String data, String field, Class<T> cls){
        try{
            JSONObject jsonObject = JSON.parseObject(data);
            // Reads the named field as JSON text. For example, field "rows" in {"rows":[...]}
            // yields the array text. Any exception during parsing makes the method return null.
            String dataField = jsonObject.getString(field);
            List<T> list = JSON.parseArray(dataField,cls);
            return list;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询一条数据
     */
    public static void queryOne(QueryInfo params, NetQueryResultParser parser){
        // Unlike queryList, a null parser also counts as invalid input, because it is needed below
        // to receive the single key.
        if(parser == null || params == null || TextUtils.isEmpty(params.getKey())){
            String err = "Request parameters are empty";
            if(parser != null){
                parser.onFail(null, err);
            } else {
                DebugLog.logInfo("NetQueryMgr",err);
            }
            return;
        }
        params.setTenantId(BaseApplication.getTenantId());
        params.setEmpGuid(BaseApplication.getCurrentUserId());
        params.setDeptGuid(DbEditor.INSTANCE.getString("deptGuid",""));
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(params));
        // The whole key string is passed unsplit, since only one record is expected.
        parser.setSingleKey(params.getKey());
        NetWorkMgr.INSTANCE.execCloudInterface("data-service/query/v1/query_one",jsonObject,parser);
    }
}
