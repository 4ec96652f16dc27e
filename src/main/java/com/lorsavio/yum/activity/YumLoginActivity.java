/*
 * Logs in with a phone code and password, then stores the returned user profile in DbEditor for
 * the rest of the app. doLogin first wipes local data when the entered code differs from the last
 * one. It then posts device and app details to the login endpoint. On success the callback picks
 * the highest-level role, writes all profile fields, commits once, registers push and hides the
 * login panel. A failure saying the account is already bound offers the unbind screen. Returning
 * from that screen with RESULT_OK repeats the login with the current input. The completion
 * runnable re-enables the login button, which is disabled just before the request is sent.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.core.activity.UnbindActivity;
import com.lorsavio.lib.main.activity.SfaLoginActivity;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.MqttUtils;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.util.ArrayList;

public class YumLoginActivity extends SfaLoginActivity {

    @Override
    protected void doLogin(String tenantCode, final String staffCode, final String password) {
        showProgress("登录中...");

        // 登录账号有变动，注销之前账号数据
        String lastLoginCode = DbEditor.INSTANCE.getString("last_logininput_codecontent", "");
        // Only a non-empty previous code that differs from the new one triggers the wipe. A first
        // login, or the same code again, keeps local data. httpurl_action is read before
        // clearLocalData and written back afterwards, so that one value survives the wipe.
        if (!TextUtils.isEmpty(lastLoginCode) && !lastLoginCode.equals(staffCode)) {
            logDebug("登录账号有变动，注销之前账号数据");
            String webUrl = DbEditor.INSTANCE.getString("httpurl_action", "");
            RegUtils.clearLocalData(YumLoginActivity.this);
            if (!TextUtils.isEmpty(webUrl)) {
                DbEditor.INSTANCE.put("httpurl_action", webUrl);
            }
        }
        // The new code is saved before the request. A later login with a different code therefore
        // wipes data even if this login fails.
        DbEditor.INSTANCE.put("last_logininput_codecontent", staffCode);

        // The typed tenant code is committed now. On success it is overwritten with the server's
        // tenantId.
        DbEditor.INSTANCE.put("tenantCode", tenantCode);
        DbEditor.INSTANCE.commit();

        NetResultParser callBackUtil = new NetResultParser(this);
        callBackUtil.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String res) {
                // The response is parsed as one JSON object of profile fields. getIntValue gives 0
                // when channelType is absent.
                JSONObject obj = JSON.parseObject(res);
                String userGuid = obj.getString("empId");
                String userCode = obj.getString("empCode");
                String userName = obj.getString("empName");
                String deptGuid = obj.getString("deptId");
                String deptName = obj.getString("deptName");
                String deptType = obj.getString("deptType");
                String roles = obj.getString("roles");
                String tenantName = obj.getString("companyName");
                String tenantId = obj.getString("tenantId");
                String accountingName = obj.getString("acctgCenter");
                String accountingId = obj.getString("acctgCenterId");
                String performanceName = obj.getString("perfCenter");
                String performanceId = obj.getString("perfCenterId");
                int channelType = obj.getIntValue("channelType");
                String regionId = obj.getString("regionId");
                String regionName = obj.getString("regionName");
                String mainPostId = obj.getString("mainPostId");
                String mainPostName = obj.getString("mainPostName");
                String token = obj.getString("token");

                StringBuilder sb = new StringBuilder();
                ArrayList<String> roleIds = new ArrayList<>();

                JSONArray roleArray = JSON.parseArray(roles);
                String roleIdTmp = null;  // 角色级别最高者
                String roleNameTmp = null;
                int roleLevelTmp = 0;

                // Keeps the role whose mapRoleToLevel is strictly greater than the best so far,
                // starting from 0. Ties therefore keep the earlier role. For example, levels 2, 5,
                // 5 select the first role with 5. If no role maps above 0, roleId and rolesName
                // are stored as null.
                for (int i = 0; i < roleArray.size(); i++) {
                    JSONObject role = roleArray.getJSONObject(i);
                    String roleId = role.getString("guid");
                    String roleName = role.getString("name");

                    int roleLevel = YumVisitUtils.mapRoleToLevel(roleName);
                    if (roleLevelTmp < roleLevel) {
                        roleLevelTmp = roleLevel;
                        roleNameTmp = roleName;
                        roleIdTmp = roleId;
                    }

                    // Every role id is appended with a trailing comma, and the last comma is
                    // removed afterwards. For example, ids a and b give a,b. With no roles the
                    // string stays empty.
                    sb.append(roleId).append(",");
                    roleIds.add(roleId);
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                // The server's modifyTime serves as the login time. A missing, zero or negative
                // value falls back to the device clock.
                long loginTimeMills = obj.getLongValue("modifyTime");
                if (loginTimeMills <= 0) {
                    loginTimeMills = System.currentTimeMillis();
                }

                String loginTime = DateUtil.formatDateTimeMillis(loginTimeMills);
                DbEditor.INSTANCE.put("login_time", loginTime);
                DbEditor.INSTANCE.put("nettime_mills_login", loginTimeMills);
                // elapsedRealtime counts from device boot, so it is stored alongside the boot
                // count and the wall-clock time read at the same moment.
                DbEditor.INSTANCE.put("nettime_mills_elapsed_login", SystemClock.elapsedRealtime());
                DbEditor.INSTANCE.put("nettime_boot_count_login", TimeUtil.getBootCount());
                DbEditor.INSTANCE.put("tenantCode", tenantId);
                DbEditor.INSTANCE.put("userCode", userCode);
                DbEditor.INSTANCE.put("roles", roles);
                DbEditor.INSTANCE.put("roleId", roleIdTmp);
                DbEditor.INSTANCE.put("rolesName", roleNameTmp);
                DbEditor.INSTANCE.put("roleIds", sb.toString());
                DbEditor.INSTANCE.put("tenantName", tenantName);
                DbEditor.INSTANCE.put("yum_accounting_center", accountingName);
                DbEditor.INSTANCE.put("yum_accounting_centerid", accountingId);
                DbEditor.INSTANCE.put("yum_performance_centerid", performanceId);
                DbEditor.INSTANCE.put("yum_performance_center", performanceName);
                DbEditor.INSTANCE.put("tenantId", tenantId);
                DbEditor.INSTANCE.put("imTenantId", tenantId);
                DbEditor.INSTANCE.put("userGuid", userGuid);
                // refreshUserInfo receives the user guid, tenant id, user name and tenant name
                // while the other puts continue. Persisting waits for the single commit below.
                BaseApplication.refreshUserInfo(userGuid, tenantId, userName, tenantName);
                DbEditor.INSTANCE.put("userName", userName);
                // The key mobile holds the entered staff code, the same value sent as mobile in
                // the request. YumMainActivity reads this key for the push alias.
                DbEditor.INSTANCE.put("mobile", staffCode);
                // 用户部门名称和guid
                DbEditor.INSTANCE.put("deptName", deptName);
                DbEditor.INSTANCE.put("deptGuid", deptGuid);
                // 部门类型
                DbEditor.INSTANCE.put("deptType", deptType);
                // 用户密码
                DbEditor.INSTANCE.put("pwd", password);

                // 渠道类型
                DbEditor.INSTANCE.put("yum_channel_type", channelType);
                // 区域ID
                DbEditor.INSTANCE.put("yum_region_id", regionId);
                // 区域名称
                DbEditor.INSTANCE.put("yum_region_name", regionName);
                // 主职位ID
                DbEditor.INSTANCE.put("yum_mainpost_id", mainPostId);
                // 主职位名称
                DbEditor.INSTANCE.put("yum_mainpost_name", mainPostName);
                // server端token
                DbEditor.INSTANCE.put("token", token);

                // One commit covers every put above. Push registration and hiding the panel run
                // only after it.
                DbEditor.INSTANCE.commit();

                MqttUtils.sendPushMessageToList(YumLoginActivity.this, tenantId, staffCode, accountingId, roleIds, userGuid);
                animateHideLoginPanel();
            }
        });
        callBackUtil.setFailCallback(new FailCallback() {
            @Override
            public void doWhenFail(String errorCode, String errorMsg) {
                // A message containing the account-bound text opens a confirm dialog whose confirm
                // button starts UnbindActivity with request code 1. onActivityResult retries on
                // any RESULT_OK, whatever the request code.
                if (errorMsg != null && errorMsg.contains("账号已绑定")) {
                    CommonTools.showConfirmCancelDialog(YumLoginActivity.this, null, errorMsg, "解绑", "取消", false, new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(YumLoginActivity.this, UnbindActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }, null);
                } else {
                    AbstractBasicActivity.dismissProgressDialogFor(YumLoginActivity.this);
                    // An empty error message is replaced with a generic one before the dialog is
                    // shown.
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "系统异常，请重新登录后再尝试操作！";
                    }
                    AbstractBasicActivity.showMessageDialog(YumLoginActivity.this, null, errorMsg, false);
                }
            }
        });
        callBackUtil.setCompleteRunnable(new Runnable() {
            @Override
            public void run() {
                setLoginButtonEnabled(true);
            }
        });

        // The same device id is sent as both imsi and imei.
        String imei = BaseApplication.getCurrentDeviceId();

        String baseUrl = NetConfig.getBaseUrl();
        String url = "pssing-biz/v3/login/mobile";

        JSONObject object = new JSONObject();
        object.put("mobile", staffCode);
        object.put("password", password);
        object.put("imsi", imei);
        object.put("app_version", BaseApplication.getVersionName());
        object.put("os_type", "Android");
        object.put("os_version", BaseApplication.getSystemType());
        object.put("phone_type", BaseApplication.getPhoneType());
        object.put("imei", imei);

        // The button is disabled before sending so a second tap cannot submit while this request
        // is pending.
        setLoginButtonEnabled(false);
        NetWorkMgr.INSTANCE.submitByFormBody(baseUrl, url, object, null, callBackUtil);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            // The retry reads the current text of all three inputs, so any edits made since the
            // first attempt are used.
            doLogin(companyCodeInput.getText().toString(), staffCodeInput.getText().toString(), passwordInput.getText().toString());
        }
    }
}
