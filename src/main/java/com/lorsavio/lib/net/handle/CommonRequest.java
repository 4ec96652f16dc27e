/*
 * Builds and sends common server requests: a server-time GET, an attendance query for the stored
 * user, and a login request carrying device details and a timestamp-salted encoded password. Each
 * request method hands its payload to the shared NetWorkMgr singleton and reports back through the
 * caller's NetResultListener, so results arrive asynchronously rather than as return values.
 */
package com.lorsavio.lib.net.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.StringUtils;

import java.util.Date;
import java.util.regex.Pattern;

public enum CommonRequest {

    INSTANCE;

    /**
     * Accepts 6 to 20 ASCII letters or digits, and the two lookaheads reject all-digit and
     * all-letter strings. For example, "abc123" passes, while "123456" and "abcdef" fail.
     */
    public static boolean checkPassword(String password) {
        String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{6,20}";

        return Pattern.matches(regex, password);
    }

    public void getServerTime(NetResultListener netResultListener, int authFlag){
        NetWorkMgr.INSTANCE.execGet(null, "server_info", null, netResultListener, authFlag);
    }


    public void query_atten(NetResultListener netResultListener, String tag) {
        // Falls back to an empty GUID when no user has been stored, so the request is still sent.
        String emp_guid = DbEditor.INSTANCE.getString("userGuid", "");
        NetPostMgr.NetWorkParam netWorkParam = new NetPostMgr.NetWorkParam();
        netWorkParam.setCode("get_atten_info");
        JSONObject json = new JSONObject();
        json.put("emp_guid", emp_guid);
        netWorkParam.setJson(JSON.toJSONString(json));
        netWorkParam.setTag(tag);
        NetWorkMgr.INSTANCE.post(netWorkParam, netResultListener, false);
    }

    public void register_login(String code, String tenantCode, String password, NetResultListener netResultListener,
                               String clientId) {
        // The device token is looked up under a key equal to the login code itself.
        String deviceToken = DbEditor.INSTANCE.getString(code, "");
        // 注册登录
        long timestamp = new Date().getTime();
        // The password is joined with the current timestamp before encoding, and the same
        // timestamp is sent as a string, so the server can rebuild the same input.
        String pwdOrg = password + StringUtils.longToString(timestamp);
        String pwdFinal = StringUtils.encode(pwdOrg);
        JSONObject jsonObject = new JSONObject();
        JSONObject regInfo = new JSONObject();
        regInfo.put( "phoneType",BaseApplication.getPhoneType());
        regInfo.put("systemType", BaseApplication.getSystemType());
        regInfo.put("screenType", BaseApplication.getScreenType());
        regInfo.put("appVersion", BaseApplication.getVersionName());
        regInfo.put("deviceType",1);
        jsonObject.put("regInfo", regInfo);
        jsonObject.put("token", deviceToken);
        jsonObject.put("tenantCode", tenantCode);
        jsonObject.put("code", code);
        jsonObject.put("pwd", pwdFinal);
        jsonObject.put("timestamp", timestamp+"");
        jsonObject.put("dc", BaseApplication.getCurrentDeviceId());
        // Adds the extra validation type only when the project setting asks for it; otherwise the
        // field is absent from the payload.
        if(ProjectUtil.needLsbValidation())
            jsonObject.put("validType","VAL_LSB");

        String content = JSON.toJSONString(jsonObject);
        NetWorkMgr.INSTANCE.postJson("mobi2", "register_login", content, netResultListener, clientId, true);
    }

}
