// Stand-in for the app's backend (the field-sales server the app talks to): the account
// interfaces (password change). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

/**
 * Account interfaces. Table read and written: employees (password_md5).
 */
final class AccountHandlers {
    private final StubServer s;

    AccountHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.code("modify_pwd", this::modifyPwd);
        s.route("pssing-biz/v3/modify-pwd", this::modifyPwdCloud);
    }

    /** m2 modify_pwd {guid (employee), oldPwd, newPwd, timestamp} → {guid}. */
    private Object modifyPwd(Req r) {
        JSONObject o = r.obj();
        return change(o.getString("guid"), o.getString("oldPwd"), o.getString("newPwd"));
    }

    /** pssing-biz/v3/modify-pwd?emp_id=&amp;old_pwd=&amp;new_pwd= → {guid}. */
    private Object modifyPwdCloud(Req r) {
        return change(r.param("emp_id"), r.param("old_pwd"), r.param("new_pwd"));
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
