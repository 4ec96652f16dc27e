// Stand-in for the app's backend (the field-sales server the app talks to): the account
// interfaces (password change, device unbinding, password reset with a verification code). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Account interfaces. Tables read and written: employees (password_md5, bound_imei),
 * verification_codes (the codes issued, guid = purpose:mobile).
 */
final class AccountHandlers {
    private final StubServer s;

    AccountHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.code("modify_pwd", this::modifyPwd);
        s.route("pssing-biz/v3/modify-pwd", this::modifyPwdCloud);
        s.route("pssing-biz/unbind/send-verification-code", r -> issueCode("unbind", byMobile(r.need("mobile"))));
        s.route("pssing-biz/unbind/verify-and-unbind", this::unbind);
        s.route("imgdt-service/mobi/api/nologin-post-data", this::noLogin);
    }

    /** verify-and-unbind?mobile=&amp;verification_code= → {guid}; the next device to log in is bound. */
    private Object unbind(Req r) {
        JSONObject emp = byMobile(r.need("mobile"));
        useCode("unbind", emp, r.param("verification_code"));
        JSONObject v = new JSONObject();
        v.put("bound_imei", null);
        s.store.update("employees", emp.getString("guid"), v);
        return guid(emp);
    }

    /**
     * nologin-post-data?code=get_verify_code {tenant_code, mobile} issues a code; check_mobile
     * {tenant_code, mobile, verify_code} checks it; reset_password {..., password (md5)} checks it
     * and sets the password.
     */
    private Object noLogin(Req r) {
        JSONObject o = r.obj();
        JSONObject emp = byMobile(o.getString("mobile"));
        JSONObject tenant = s.store.get("tenants", emp.getString("tenant_id"));
        if (tenant == null || !String.valueOf(o.getString("tenant_code")).equalsIgnoreCase(tenant.getString("code"))) {
            throw ApiException.fail("NO_EMPLOYEE", "企业编码不正确");
        }
        String code = r.need("code");
        if ("get_verify_code".equals(code)) {
            return issueCode("reset", emp);
        }
        if ("check_mobile".equals(code)) {
            checkCode("reset", emp, o.getString("verify_code"));
            return guid(emp);
        }
        if ("reset_password".equals(code)) {
            String password = Req.nonEmpty(o.getString("password"));
            if (password == null) {
                throw ApiException.fail("EMPTY_PASSWORD", "新密码不能为空");
            }
            useCode("reset", emp, o.getString("verify_code"));
            JSONObject v = new JSONObject();
            v.put("password_md5", password);
            s.store.update("employees", emp.getString("guid"), v);
            return guid(emp);
        }
        throw ApiException.fail("NO_INTERFACE", "服务端没有接口: " + code);
    }

    private JSONObject byMobile(String mobile) {
        JSONObject emp = mobile == null ? null : s.org.employeeByMobile(mobile);
        if (emp == null) {
            throw ApiException.fail("NO_EMPLOYEE", "手机号未注册");
        }
        return emp;
    }

    /** A new six-digit code for this purpose replaces the employee's last one (the SMS is not sent). */
    private Object issueCode(String purpose, JSONObject emp) {
        JSONObject row = new JSONObject(true);
        row.put("guid", purpose + ":" + emp.getString("mobile"));
        row.put("code", String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
        row.put("emp_guid", emp.getString("guid"));
        row.put("create_time", Dates.nowDateTime());
        s.store.insert("verification_codes", row);
        return guid(emp);
    }

    private void checkCode(String purpose, JSONObject emp, String code) {
        JSONObject issued = s.store.get("verification_codes", purpose + ":" + emp.getString("mobile"));
        if (issued == null || code == null || !code.equals(issued.getString("code"))) {
            throw ApiException.fail("WRONG_CODE", "验证码不正确");
        }
    }

    /** Checks the code and uses it up. */
    private void useCode(String purpose, JSONObject emp, String code) {
        checkCode(purpose, emp, code);
        s.store.delete("verification_codes", purpose + ":" + emp.getString("mobile"));
    }

    private static JSONObject guid(JSONObject emp) {
        JSONObject out = new JSONObject(true);
        out.put("guid", emp.getString("guid"));
        return out;
    }

    /** m2 modify_pwd {guid (employee), oldPwd, newPwd, timestamp} → {guid}. */
    private Object modifyPwd(Req r) {
        JSONObject o = r.obj();
        return change(o.getString("guid"), o.getString("oldPwd"), o.getString("newPwd"));
    }

    /**
     * pssing-biz/v3/modify-pwd?emp_id=&amp;old_pwd=&amp;new_pwd= → {guid}. The app leaves the password
     * rule to this call (ModifyPwdActivity checks it itself only for modify_pwd): 6 to 20 letters
     * and digits, neither all digits nor all letters.
     */
    private Object modifyPwdCloud(Req r) {
        String newPwd = r.param("new_pwd");
        if (newPwd != null && !newPwd.matches("(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{6,20}")) {
            throw ApiException.fail("PASSWORD_FORMAT", "密码格式为6至20位字母与数字的组合，区分大小写");
        }
        return change(r.param("emp_id"), r.param("old_pwd"), newPwd);
    }

    /** The next log-in needs the new password; the old one must match. */
    private Object change(String empGuid, String oldPwd, String newPwd) {
        JSONObject emp = empGuid == null ? null : s.org.employee(empGuid);
        if (emp == null) {
            throw ApiException.fail("NO_EMPLOYEE", "用户不存在");
        }
        if (oldPwd == null || !YumHandlers.md5(oldPwd).equalsIgnoreCase(String.valueOf(emp.getString("password_md5")))) {
            throw ApiException.fail("WRONG_PASSWORD", "旧密码不正确");
        }
        if (newPwd == null || newPwd.isEmpty()) {
            throw ApiException.fail("EMPTY_PASSWORD", "新密码不能为空");
        }
        JSONObject v = new JSONObject();
        v.put("password_md5", YumHandlers.md5(newPwd));
        s.store.update("employees", empGuid, v);
        JSONObject out = new JSONObject(true);
        out.put("guid", empGuid);
        return out;
    }
}
