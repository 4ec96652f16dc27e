/*
 * Gives web pages local device, user and database data. The getData method branches on arg_0's
 * key: device info, the stored user profile, a visit-step record, the managed store, or, for any
 * other key, a table query built from condition objects. The getKeyValue method reads one stored
 * value by key. Results go back through JSCallback. The generic query accepts only whitelisted
 * operators, double-quotes column names and binds values as parameters.
 */
package com.lorsavio.lib.common.html.plugin_new;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DeviceIdUtil;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 描        述:本地接口
 */
public class LocalJSModulePlugin implements JsPlugin {

    /**
     * normalizeOperator trims, collapses whitespace and uppercases before the lookup, so "not
     * like" matches NOT LIKE.
     */
    private static final Set<String> COMPARISON_OPERATORS = new HashSet<>(Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">=",
            "LIKE", "NOT LIKE", "GLOB", "NOT GLOB", "IS", "IS NOT"));

    /**
     * Returns false when arg_0 is missing, when the method is getKeyValue or when the method is
     * unknown. visitstep returns its own result. Every other getData key returns true, even if its
     * handler reported an error.
     */
    @Override
    public Object execute(JsActivityContext context,String method, JSONObject param, JSCallback callback) {
        if (DebugLog.enabled)
            DebugLog.logDebug("LocalJSModulePlugin", "realMethod-->" + method + ",param-->" + JSON.toJSONString(param));

        if ("getData".equals(method)) {
            // param itself is dereferenced without a check; only a missing arg_0 is turned into an
            // error.
            JSONObject json = param.getJSONObject("arg_0");
            if (json == null) {
                callback.error("参数不可为空");
                return false;
            }
            String key = json.getString("key");
            if ("deviceinfo".equals(key)) {
                JSONObject obj = new JSONObject();
                obj.put("deviceId", DeviceIdUtil.getDeviceId(context.getActivity()));
                obj.put("screenWidth", BaseApplication.getScreenWidth());
                callback.success(obj);
            }
            else if ("userinfo".equals(key)) {
                JSONObject obj = new JSONObject();
                // Every field defaults to an empty string. userId is read from userGuid and deptId
                // from deptGuid.
                obj.put("tenantId", DbEditor.INSTANCE.getString("tenantId", ""));
                obj.put("tenantName", DbEditor.INSTANCE.getString("tenantName", ""));
                obj.put("userId", DbEditor.INSTANCE.getString("userGuid", ""));
                obj.put("userName", DbEditor.INSTANCE.getString("userName", ""));
                obj.put("deptId", DbEditor.INSTANCE.getString("deptGuid", ""));
                obj.put("deptName", DbEditor.INSTANCE.getString("deptName", ""));
                // The icon is looked up by the stored mobile number, and a missing user or a blank
                // icon both give "".
                IMUser user = ImUserHelper.getUserByMobile(DbEditor.INSTANCE.getString("mobile", ""));
                if (user == null) {
                    obj.put("icon", "");
                } else {
                    String icon = user.getIcon();
                    if (StringUtils.isBlank(icon)) {
                        obj.put("icon", "");
                    } else {
                        obj.put("icon", icon);
                    }
                }
                String url = BaseApplication.getBaseUrl();
                // One trailing slash is removed when the string is longer than one character:
                // "abc/" becomes "abc" and "abc//" becomes "abc/", while "/" is left as it is.
                if (url.endsWith("/") && url.length() > 1) {
                    url = url.substring(0, url.length() - 1);
                }
                obj.put("url", url);
                // The file-service URL comes from a raw JSON property, with the same
                // trailing-slash trim.
                String fileUrl = RawJsonLoader.getString(AbstractBasicApplication.app, "prop_fileservice_url", "");
                if (fileUrl.endsWith("/") && fileUrl.length() > 1) {
                    fileUrl = fileUrl.substring(0, fileUrl.length() - 1);
                }
                obj.put("fileServiceUrl", fileUrl);
                callback.success(obj);
            }
            else if ("visitstep".equals(key)){
                return getVisitStepBaseInfo(json, callback);
            }
            else if ("braun_selfstore".equals(key)) {
                getBraunSelfStore(callback);
            }
            else {
                getCommonData(key, json, callback);
            }
            return true;
        }else if("getKeyValue".equals(method)){
            getKeyValue(param,callback);
        }
        return false;
    }

    /**
     * arg_0 is the key and arg_1 the default; the stored value, or the default, goes back to the
     * page as a string.
     */
    private void getKeyValue(JSONObject param, JSCallback callback) {
        String key=param.getString("arg_0");
        String defaultVal=param.getString("arg_1");
        String value=DbEditor.INSTANCE.getString(key,defaultVal);
        callback.success(value);
    }

    /**
     * Only the first condition's value is used, as the step code: value "S1" is looked up under
     * key "VISITSTEP_BASE_PRES1", and the stored text is returned as a parsed JSON object.
     */
    private boolean getVisitStepBaseInfo(JSONObject param, JSCallback callback) {
        JSONArray arr = param.getJSONArray("condition");
        if (arr == null || arr.isEmpty()) {
            callback.error("条件参数不可为空");
            return false;
        }
        JSONObject con = arr.getJSONObject(0);
        if (con == null) {
            callback.error("条件参数不可为空");
            return false;
        }
        String stepCode = con.getString("value");
        String key = "VISITSTEP_BASE_PRE" + stepCode;
        String visitStepBaseInfo = DbEditor.INSTANCE.getString(key, "");
        if (TextUtils.isEmpty(visitStepBaseInfo)) {
            callback.error("未找到拜访步骤基础信息:" +stepCode);
            return false;
        }
        JSONObject json = JSON.parseObject(visitStepBaseInfo);
        callback.success(json);
        return true;
    }

    /**
     * Uses the map from getUniqueMap for stores with mgr_flag = 1; when it is null, storeId and
     * storeName are sent as empty strings.
     */
    private void getBraunSelfStore(JSCallback callback) {
        JSONObject obj = new JSONObject();
        Map<String, String> map = DbOperations.getUniqueMap("select guid,name from get_ls_store_list where mgr_flag = 1", null);
        if (map == null) {
            obj.put("storeId", "");
            obj.put("storeName", "");
        } else {
            obj.put("storeId", map.get("guid"));
            obj.put("storeName", map.get("name"));
        }
        callback.success(obj);
    }

    /**
     * DataVersionMgr maps key to the table name. Conditions [{code:"name", op:"like",
     * value:"%a%"}, {code:"x", op:"is", value:null}] give select * from T where 1=1 and "name"
     * LIKE ? and "x" IS NULL, with args ["%a%"]. Null entries are skipped, and any entry with no
     * code or an unlisted op stops the method with an error before any query runs.
     */
    private void getCommonData(String key, JSONObject json, JSCallback callback) {
        String table = DataVersionMgr.getTableName(key);
        JSONArray arr = json.getJSONArray("condition");
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(table);
        String[] arg = null;
        if (arr != null && !arr.isEmpty()) {
            // 1=1 lets every condition begin with " and".
            sql.append(" where ").append("1=1");
            List<String> args = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JSONObject con = arr.getJSONObject(i);
                if (con != null) {
                    String colCode = con.getString("code");
                    String op = normalizeOperator(con.getString("op"));
                    String val = con.getString("value");
                    if (TextUtils.isEmpty(colCode) || op == null) {
                        callback.error("查询条件不合法");
                        return;
                    }
                    sql.append(" and").append(" ").append(quoteIdentifier(colCode))
                            .append(" ").append(op).append(" ").append(val == null ? "NULL" : "?");
                    if (val != null) {
                        args.add(val);
                    }
                }
            }
            // With no conditions, arg stays null and the query has no where clause.
            arg = args.toArray(new String[0]);
        }
        List<Map<String, String>> list = DbOperations.queryMaps(sql.toString(), arg);
        callback.success(JSON.toJSON(list));
    }

    /**
     * Returns null both for a null input and for any operator not in the set.
     */
    private static String normalizeOperator(String op) {
        if (op == null) {
            return null;
        }
        String normalized = op.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        return COMPARISON_OPERATORS.contains(normalized) ? normalized : null;
    }

    /**
     * Trims the name, doubles any embedded quote and wraps the result in quotes: a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }


}
