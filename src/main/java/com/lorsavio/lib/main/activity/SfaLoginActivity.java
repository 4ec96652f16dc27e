/*
 * Runs the login screen. initViews binds the inputs and restores the saved company code, staff
 * code and password from DbEditor. It then starts an upgrade check. When auto-login is on and a
 * password is stored, doLogin runs after that check ends with no upgrade, a cancel or a failure;
 * otherwise the user taps the login button. doLogin wipes local data if the staff code changed,
 * sends the login request, and on success stores the returned user, tenant and timing fields. It
 * then checks password strength and expiry, and either asks for a password change or collapses the
 * login panel and starts WaitActivity's data update.
 */
package com.lorsavio.lib.main.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.util.Util4DurationTimes;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.net.handle.CommonRequest;
import com.lorsavio.lib.net.utils.CheckAppUtil;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.net.utils.MqttUtils;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.net.utils.UpgradeMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.statistic.util.StatisticMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StatusBarUtil;

/**
 * 登陆实现类
 */
public class SfaLoginActivity extends BaseActivity {

    /**
     * Panel whose height animateHideLoginPanel shrinks to zero; its layout params must be
     * ConstraintLayout params for the cast in that animation to hold.
     */
    private LinearLayout loginPanel;
    protected LinearLayout companyCodeLayout;
    protected EditText companyCodeInput;
    protected EditText staffCodeInput;
    protected EditText passwordInput;
    /**
     * Role name saved by the previous login, read in onCreate before any new login overwrites
     * "rolesName", and compared with the new role in doLogin's success path.
     */
    private String lastRolesName;
    private TextView alertText, alertText2;
    private ProgressBar waitIcon;
    private TextView loginButton;

    /**
     * 提示修改密码
     * @param daysToExpair 密码还有几天过期
     */
    private void showPasswordExpiringDialog(int daysToExpair) {
        dismissProgressDialog();
        // A value of 0 uses the "expiring soon" wording, and any other value shows the day count,
        // e.g. 3 reads as three days left. Confirming opens the password change screen by its
        // action string, while declining continues through proceedAfterLogin.
        CommonTools.showConfirmCancelDialog(
                this, null,
                "您的密码" + (daysToExpair == 0 ? "即将" : ("还有" + daysToExpair + "天就要")) + "过期，请尽快重新设置密码",
                "修改密码", "暂不修改",
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        // 跳转到修改密码界面
                        Intent intent = new Intent("com.lorsavio.lib.core.activity.ModifyPwdActivity");
                        startActivity(intent);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                         proceedAfterLogin();
                    }
                }
        );
    }

    /**
     * 提示修改密码
     * @param message 提示信息
     */
    private void showPasswordExpiredDialog(String message) {
        dismissProgressDialog();
        // Has only one button, which opens the password change screen; unlike the expiring dialog
        // it never reaches proceedAfterLogin, so the login does not continue from here.
        CommonTools.showDefaultPromptDialog(
                this, null,
                message,
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        // 跳转到修改密码界面
                        Intent intent = new Intent("com.lorsavio.lib.core.activity.ModifyPwdActivity");
                        startActivity(intent);
                    }
                }
        );
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setTransparentStatusBar(this, findViewById(R.id.panel_layout));
        // The light status bar mode is applied only when the project string resource is exactly
        // "true".
        if ("true".equals(getString(R.string.project_login_statusbar_lightmode))) {
            StatusBarUtil.setLightMode(this, null);
        }
    }

    /**
     * Auto-login runs on each of the three non-upgrade outcomes of the check, so a failed or
     * cancelled upgrade check still logs in; without auto-login or a stored password, the check
     * runs with no callback and nothing logs in.
     */
    protected void checkUpgradeThenLogin(boolean isHoldLogin, final String tenantCode, final String currCode, final String pwd) {
        if (isHoldLogin && !TextUtils.isEmpty(pwd)) {
            // 快速登录，后台检测升级
            UpgradeMgr.INSTANCE.checkUpgrade(this, new UpgradeMgr.UpgradeCallback() {
                @Override
                public void onNoNeed() {
                    doLogin(tenantCode, currCode, pwd);
                }

                @Override
                public void onCancel() {
                    doLogin(tenantCode, currCode, pwd);
                }

                @Override
                public void onFail() {
                    doLogin(tenantCode, currCode, pwd);
                }
            }, false);
        } else {
            // 后台执行升级检测
            UpgradeMgr.INSTANCE.checkUpgrade(this, null, false);
        }
    }

    /**
     * 尝试检测更新，等升级检测失败、取消、不需要升级后，再登录
     * @param isHoldLogin 是否需要保持登录状态
     * @param tenantCode 租户编号
     * @param currCode 员工编码
     * @param pwd 密码
     */
    protected void tryCheckUpgradeThenLogin(boolean isHoldLogin, final String tenantCode, final String currCode, final String pwd) {
        // Protected hook that currently just delegates, so overriding it changes how initViews
        // starts the check and the auto-login.
        checkUpgradeThenLogin(isHoldLogin, tenantCode, currCode, pwd);
    }

    /**
     * Shared continuation after a successful login, reached from doLogin's checks and from the
     * expiring dialog's decline button.
     */
    protected void proceedAfterLogin() {
        animateHideLoginPanel();
    }

    protected void animateHideLoginPanel() {
        // Setup info is reported and the progress dialog closed before the panel animation starts.
        CheckAppUtil.reportSetupInfo(this, false, null);
        dismissProgressDialog();

        // Animates the panel height from its current pixel height to 0 over 500 ms, e.g. 600 down
        // to 0, writing each frame's value into the layout params.
        ValueAnimator mAnimator = ValueAnimator.ofInt(loginPanel.getHeight(), 0);
        mAnimator.setDuration(500);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int v = (int) animator.getAnimatedValue();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) loginPanel.getLayoutParams();
                params.height = v;
                loginPanel.setLayoutParams(params);
                // Only the frame that reaches 0 hides the panel and alerts, shows the spinner and
                // starts the data update.
                if (v == 0) {
                    ((View) loginPanel).setVisibility(View.GONE);

                    alertText.setVisibility(View.GONE);
                    alertText2.setVisibility(View.GONE);
                    waitIcon.setVisibility(View.VISIBLE);
                    WaitActivity.startDataUpdate(SfaLoginActivity.this, false, true, null);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Must run after setContentView because it looks up views; btnPhone, vUrlButton and
     * chkAutoLogin are null-checked, so a layout may leave them out, while the other views are
     * used directly.
     */
    protected void initViews() {
        View vUrlButton = findViewById(R.id.urlCfgView);
        final CheckBox chkSavePwd = (CheckBox) findViewById(R.id.hold_password);
        final CheckBox chkAutoLogin = (CheckBox) findViewById(R.id.hold_autologin);
        loginPanel = (LinearLayout) findViewById(R.id.panel_login);
        alertText = (TextView) findViewById(R.id.panel_alert);
        alertText2 = (TextView) findViewById(R.id.panel_alert2);
        waitIcon = (ProgressBar) findViewById(R.id.panel_waiticon);
        companyCodeLayout = findViewById(R.id.company_code_layout);
        companyCodeInput = (EditText) findViewById(R.id.company_code);
        staffCodeInput = (EditText) findViewById(R.id.staff_code);
        passwordInput = (EditText) findViewById(R.id.paw);
        loginButton = (TextView) findViewById(R.id.login_but);
        TextView btnPhone = (TextView) findViewById(R.id.btn_phone);

        // Above API level Q the password is masked with a transformation method; on Q and below
        // the input type is set to a text password instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (btnPhone != null) {
            btnPhone.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    FileOpenUtils.callPhone(SfaLoginActivity.this, "4001234567");
                }
            });
        }

        if (vUrlButton != null) {
            //连续点击多次，进入【地址修改】界面
            vUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap counts toward UrlConfigActivity's repeated-tap threshold; a single
                    // tap does nothing.
                    UrlConfigActivity.openAfterRepeatedTaps(SfaLoginActivity.this);
                }
            });
        }

        loginButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Fields are checked in the order company code, staff code, password. The first
                // empty one shows a toast and stops, and the values reach doLogin untrimmed.
                String companyCode = companyCodeInput.getText().toString();
                if (TextUtils.isEmpty(companyCode)) {
                    CommonTools.showErrorToast(SfaLoginActivity.this, "公司编号不能为空");
                    return;
                }
                String companyUserCode = staffCodeInput.getText().toString();
                if (TextUtils.isEmpty(companyUserCode)) {
                    CommonTools.showErrorToast(SfaLoginActivity.this, "员工编码不能为空");
                    return;
                }
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    CommonTools.showErrorToast(SfaLoginActivity.this, "密码不能为空");
                    return;
                }
                doLogin(companyCode, companyUserCode, password);
            }
        });

        // 已有登录用户时，保持用户信息不变，输入框设置为禁止输入
        if (!TextUtils.isEmpty(DbEditor.INSTANCE.getString("userGuid", ""))) {
            // A stored userGuid locks the company and staff fields, so only the password can be
            // edited on this screen.
            companyCodeInput.setEnabled(false);
            staffCodeInput.setEnabled(false);
        }

        String companyCode;
        if (companyCodeLayout.getVisibility() == View.GONE) {
            //公司编号隐藏时，使用用户输入的公司编号
            companyCode = companyCodeInput.getText().toString().trim();
        } else {
            // The saved tenantCode, possibly just written from the launch intent in onCreate, is
            // shown in the field and used for auto-login.
            companyCode = DbEditor.INSTANCE.getString("tenantCode", "");
            companyCodeInput.setText(companyCode);
        }

        // The last typed staff code wins, and the userCode stored by a successful login is the
        // fallback when none was typed.
        String companyUserCode = DbEditor.INSTANCE.getString("last_logininput_codecontent", "");
        if (TextUtils.isEmpty(companyUserCode)) {
            companyUserCode = DbEditor.INSTANCE.getString("userCode", "");
        }

        staffCodeInput.setText(companyUserCode);

        boolean isHoldLogin = DbEditor.INSTANCE.getBoolean("hold_login", false);
        String password = DbEditor.INSTANCE.getString("pwd", "");
        boolean isHoldPwd = DbEditor.INSTANCE.getBoolean("hold_pwd", false);

        // The stored password is restored when either remember-password or auto-login is set, and
        // the remember box is ticked to match.
        if ((isHoldLogin || isHoldPwd) && !TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
            chkSavePwd.setChecked(true);
        }

        // The listener is attached after the restored state is set, so restoring the checkbox does
        // not itself rewrite hold_pwd.
        chkSavePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 记住密码时，保存记录
                DbEditor.INSTANCE.putPromptly("hold_pwd", isChecked);
            }
        });

        if (chkAutoLogin != null) {
            if (isHoldLogin) {
                chkAutoLogin.setChecked(true);
            }
            chkAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 自动登录时，保存记录
                    DbEditor.INSTANCE.putPromptly("hold_login", isChecked);
                }
            });

            String autoLoginConfig = getResources().getString(R.string.project_autologin_default);
            // With no saved auto-login and a project default of "true", the box is ticked after
            // its listener is attached, which stores hold_login as true. isHoldLogin is still
            // false, so this launch does not auto-login.
            if (!isHoldLogin && "true".equals(autoLoginConfig)) {
                chkAutoLogin.setChecked(true);
            }
        }

        // Passes the stored password, but checkUpgradeThenLogin uses it only when isHoldLogin is
        // true.
        tryCheckUpgradeThenLogin(isHoldLogin, companyCode, companyUserCode, password);
    }

    /**
     * Shows progress, saves the entered codes, then sends the request; all later work happens in
     * the success callback.
     */
    protected void doLogin(final String tenantCode, final String currCode, final String pwd) {
        showProgress("登录中...");
        String lastLoginTag = DbEditor.INSTANCE.getString("last_logininput_codecontent", "");
        // An empty last code, as on a first login, does not trigger the wipe; only a different
        // non-empty code does.
        if (!TextUtils.isEmpty(lastLoginTag) && !lastLoginTag.equals(currCode)) {
            // 如果之前登录的账号不同于这次登录的账号，则销毁之前账号的数据
            logDebug("登录账号有变动，注销之前账号数据");
            // The configured server address survives the wipe: it is read before
            // RegUtils.clearLocalData and written back afterwards if it is non-empty.
            String user_style = DbEditor.INSTANCE.getString("httpurl_action", "");
            RegUtils.clearLocalData(this);
            if (!TextUtils.isEmpty(user_style)) {
                DbEditor.INSTANCE.put("httpurl_action", user_style);
            }
        }

        // 保存用户当前输入的账号
        DbEditor.INSTANCE.put("last_logininput_codecontent", currCode);
        DbEditor.INSTANCE.put("tenantCode", tenantCode);
        // Committed before the network call, so the typed codes stay saved even when the login
        // request does not succeed.
        DbEditor.INSTANCE.commit();

        NetResultParser register_login = new NetResultParser(this);
        // Progress stays open so that the success path closes it, through one of the dialogs or
        // animateHideLoginPanel.
        register_login.setKeepProgress(true);
        register_login.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonStr) {
                JSONObject jData = JSON.parseObject(jsonStr);
                long nettime_mills_login = jData.getLongValue("currTime");
                // A missing or non-positive server time falls back to the device clock.
                if (nettime_mills_login <= 0) {
                    nettime_mills_login = System.currentTimeMillis();
                }
                String deptName = jData.getString("deptName");
                String deptGuid = jData.getString("deptGuid");
                String token = jData.getString("token");
                String userGuid = jData.getString("userGuid");
                String usercode = jData.getString("usercode");
                String rolesGuid = jData.getString("rolesGuid");
                String rolesName = jData.getString("rolesName");
                String bizGuid = jData.getString("bizGuid");
                String dsrPropName = jData.getString("dsrPropName");
                // 经销商员工岗位等级
                int dsrStationLevel = jData.getIntValue("dsrStationLevel");
                double pathplan_startvisit_lat = jData.getDoubleValue("visitLat");
                double pathplan_startvisit_lng = jData.getDoubleValue("visitLon");
                JSONObject regInfo = jData.getJSONObject("regInfo");
                String tenantCode = regInfo.getString("tenantCode");
                String mobile = regInfo.getString("mobile");
                String tenantName = regInfo.getString("tenantName");
                String tenantId = regInfo.getString("tenantId");
                String userName = regInfo.getString("userName");
                String city = regInfo.getString("city");
                int versionType = regInfo.getIntValue("versionType");
                // Defaults: a versionType below 1 becomes 1, and an empty distributorGuid becomes
                // "0".
                if (versionType <= 0) {
                    versionType = 1;
                }
                String distributorGuid = regInfo.getString("distributorGuid");
                if (TextUtils.isEmpty(distributorGuid)) {
                    distributorGuid = "0";
                }
                String distributorName = regInfo.getString("distributorName");
                // Read as an Integer so that an absent value stays null and leaves any stored
                // is_administrative unchanged.
                Integer is_administrative = regInfo.getInteger("is_administrative");

                String login_time = DateUtil.formatDateTimeMillis(nettime_mills_login);
                DbEditor.INSTANCE.put("login_time", login_time);
                // The server time is stored together with the elapsed realtime and boot count
                // taken now, tying it to this boot's monotonic clock.
                DbEditor.INSTANCE.put("nettime_mills_login", nettime_mills_login);
                // 对应的手机开机时间
                DbEditor.INSTANCE.put("nettime_mills_elapsed_login", SystemClock.elapsedRealtime());
                DbEditor.INSTANCE.put("nettime_boot_count_login", TimeUtil.getBootCount());
                // Overwrites the typed tenantCode with the server's value from regInfo, because
                // this local shadows the method parameter.
                DbEditor.INSTANCE.put("tenantCode", tenantCode);
                DbEditor.INSTANCE.put("userCode", usercode);
                DbEditor.INSTANCE.put("roleId", rolesGuid);
                DbEditor.INSTANCE.put("rolesName", rolesName);
                DbEditor.INSTANCE.put("bizGuid", bizGuid);
                DbEditor.INSTANCE.put("_user_au_", city);
                // 公司名称
                DbEditor.INSTANCE.put("tenantName", tenantName);
                // 是否为行政人员
                if (is_administrative != null) {
                    DbEditor.INSTANCE.put("is_administrative", is_administrative);
                }

                DbEditor.INSTANCE.put("tenantId", tenantId);
                DbEditor.INSTANCE.put("imTenantId", tenantId);
                DbEditor.INSTANCE.put("userGuid", userGuid);
                BaseApplication.refreshUserInfo(userGuid, tenantId, userName, tenantName);
                DbEditor.INSTANCE.put("userName", userName);
                DbEditor.INSTANCE.put("mobile", mobile);
                DbEditor.INSTANCE.put("deptName", deptName);
                DbEditor.INSTANCE.put("deptGuid", deptGuid);
                // The token is stored twice: once with the staff code as the key, and once under
                // the generic "token" key.
                DbEditor.INSTANCE.put(currCode, token);
                DbEditor.INSTANCE.put("token", token);
                // The password is saved on every successful login, whatever the remember box says;
                // initViews refills it only when hold_pwd or hold_login is set.
                DbEditor.INSTANCE.put("pwd", pwd);
                DbEditor.INSTANCE.put("system_versiontype", versionType);

                DbEditor.INSTANCE.put("distributorGuid",distributorGuid );
                DbEditor.INSTANCE.put("distributorName",distributorName );
                DbEditor.INSTANCE.put("dsrPropName", dsrPropName);
                // 经销商员工岗位等级
                DbEditor.INSTANCE.put("dsrStationLevel", dsrStationLevel);
                // 行车路线计划起点
                DbEditor.INSTANCE.put("pathplan_startvisit_lat", pathplan_startvisit_lat);
                DbEditor.INSTANCE.put("pathplan_startvisit_lng", pathplan_startvisit_lng);
                DbEditor.INSTANCE.commit();

                // Clears the data versions when the role stored before this login differs from the
                // new one, e.g. an empty stored value against a new role name.
                if (lastRolesName != null && !lastRolesName.equals(rolesName)) {
                    // 如果之前缓存的岗位和数据岗位不同，则清理之前缓存的版本号，确保能请求该岗位下所有数据
                    DataVersionMgr.clearLocalVersions();
                }

                MqttUtils.sendPushMessage(SfaLoginActivity.this, tenantId, mobile, userGuid);
                Util4DurationTimes.uploadDurations(SfaLoginActivity.this);

                // A resource flag of "false" skips the strength and expiry checks entirely.
                if ("false".equals(getString(R.string.project_check_simplepassword))) {
                    proceedAfterLogin();
                } else {
                    // A password that fails CommonRequest.checkPassword gets the reset dialog; one
                    // that passes goes on to the expiry check.
                    if (CommonRequest.checkPassword(pwd)) {
                        String lastEditPwdTime = jData.getString("lastEditpwdTime");
                        // Expiry is checked only when the server sends a last-change time that is
                        // neither empty nor "0". pwdExpairTime is the days left and pwdExpairAlert
                        // the warning window: with a window of 7, 5 days left warns, 10 proceeds,
                        // and -1 shows the expired dialog.
                        if (!TextUtils.isEmpty(lastEditPwdTime) && !"0".equals(lastEditPwdTime)) {
                            int pwdExpairAlert = jData.getIntValue("pwdExpairAlert");
                            int pwdExpairTime = jData.getIntValue("pwdExpairTime");
                            // 密码已过期
                            if (pwdExpairTime < 0) {
                                showPasswordExpiredDialog("您的密码已过期，请重新设置密码");
                            } else {
                                if (pwdExpairTime <= pwdExpairAlert) {
                                    showPasswordExpiringDialog(pwdExpairTime);
                                } else {
                                    proceedAfterLogin();
                                }
                            }
                        } else {
                            proceedAfterLogin();
                        }
                    } else {
                        showPasswordExpiredDialog("密码过于简单，请重置密码");
                    }
                }
                // Menu click statistics are submitted on every successful response, whichever
                // branch was taken above.
                StatisticMgr.INSTANCE.submitMenuClickData(SfaLoginActivity.this);
            }
        });
        // The parser acts as the response handler; only its success callback is set here.
        CommonRequest.INSTANCE.register_login(currCode, tenantCode, pwd, register_login, null);
    }

    protected void setLoginButtonEnabled(boolean enable) {
        if (enable) {
            // Clickability and background change together, blue when enabled and the disabled
            // drawable when not.
            loginButton.setClickable(true);
            loginButton.setBackgroundResource(R.drawable.common_largebtn_bg_blue);
        } else {
            loginButton.setClickable(false);
            loginButton.setBackgroundResource(R.drawable.common_largebtn_bg_disable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_sfa);

        // Codes from the launch intent are saved at once, before initViews reads them back, so
        // they prefill the fields; the user code also becomes the last code that doLogin compares
        // against.
        String tenantCode = getIntent().getStringExtra("tenantcode");
        if (!TextUtils.isEmpty(tenantCode)) {
            DbEditor.INSTANCE.putPromptly("tenantCode", tenantCode);
        }
        String userCode = getIntent().getStringExtra("usercode");
        if (!TextUtils.isEmpty(userCode)) {
            DbEditor.INSTANCE.putPromptly("last_logininput_codecontent", userCode);
        }

        // Captured before initViews, which may start an auto-login whose success overwrites
        // rolesName.
        lastRolesName = DbEditor.INSTANCE.getString("rolesName", "");
        initViews();
    }

}
