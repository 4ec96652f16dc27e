// Stand-in for the app's backend (the field-sales server the app talks to): the app-specific
// interfaces used to log in, load the start data and fill the dashboards. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The interfaces with their own logic (see each method for its request and answer). Tables read:
 * employees, roles, departments, tenants, menus, stores, customers, attendance_rules,
 * loc_time_configs, visit_templates, visit_steps, bs_visit_plan / sfa_visit_plan (plans),
 * visit_records, kpi, sales_targets, sale_reports, upgrade_versions, h5_packages, hr_run_tasks;
 * written: login_sessions, login_tokens, bs_visit_plan (approval results).
 */
final class YumHandlers {
    private final StubServer s;

    YumHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/v3/login/mobile", this::login);
        s.route("pssing-biz/v2/mobi/funcs", this::funcs);
        s.code("get_menu", this::menu);
        s.route("pssing-biz/address-book/addrbook-all", this::addressBook);
        s.route("pssing-biz/v2/emp-store", this::empStores);
        s.route("pssing-biz/v2/supervisior-emp", this::subordinates);
        s.route("pssing-biz/v2/customer-under-stock", this::underStock);
        s.route("pssing-biz/attendance/get-attendance-config", this::attendanceConfig);
        s.code("get_def_visit_steps", this::visitSteps);
        s.code("get_loc_time", this::locTime);
        s.code("timer_pos_upload_multi", this::posUpload);
        s.route("pssing-biz/v2/visit-plan-rate", this::visitPlanRate);
        s.route("pssing-biz/v2/kpi-summary", this::kpiSummary);
        s.route("pssing-biz/v1/get-main-page-info", this::mainPageInfo);
        s.route("upgrade/version.json", this::upgradeVersion);
        s.pattern("(^|/)html_res_zip(_new|_test)?/([^/]+)/(checkinfo\\.json|htmlres\\.zip)$", this::h5Package);
        s.route("fha/rutask/getRunTaskNumByPhone", this::hrRunTasks);
        s.route("pssing-biz/visit-plan/get-visit-submit-data", this::planSubmissions);
        s.route("pssing-biz/visit-plan/get-visit-approval-data", this::planApprovals);
        s.route("pssing-biz/visit-plan/submit-visit-approval-data", this::approvePlans);
        s.route("pssing-biz/visit-plan/ts-subordinate-emp", this::plannablePeople);
        s.route("pssing-biz/v2/subordinate-depts", this::subordinateDepts);
        s.route("pssing-biz/v2/addr-book/region", this::regions);
        s.route("pssing-biz/v2/subordinate-ts", this::supervisorsOfDept);
        s.route("pssing-biz/v2/dept-subordinate-visit-completeness", this::deptCompleteness);
        s.route("pssing-biz/v2/ts-subordinate-visit-completeness", this::tsCompleteness);
        s.route("pssing-biz/visit-plan/visit-plan-calendar", this::planCalendar);
        s.route("pssing-biz/visit-plan/daily-visit-plan-stat", this::dailyPlanStat);
        s.query.views.put("month_visit_kpi", v -> monthVisitKpi(v.get("emp_guid"), v.get("visit_month")));
        s.query.views.put("month_visit_days", v -> monthVisitDays(v.get("emp_guid"), v.get("visit_month")));
    }

    // ------------------------------------------------------------------ log-in

    /**
     * Form {mobile, password (as typed), imsi, app_version, os_type, os_version, phone_type, imei}.
     * Checks md5(password) against the employee's password_md5; an employee marked bind_device
     * is bound to the first device that logs in. Success: {empId, empCode, empName, deptId, deptName,
     * deptType, roles:[{guid,name}], companyName, tenantId, acctgCenter, acctgCenterId, perfCenter,
     * perfCenterId, channelType, regionId, regionName, mainPostId, mainPostName, token, modifyTime
     * (server time, ms)}; the session goes to table login_sessions (guid = employee), the token to
     * login_tokens (guid = token, emp_guid).
     */
    private Object login(Req r) {
        String mobile = r.param("mobile");
        String password = r.params.get("password");
        if (mobile == null) {
            throw ApiException.fail("LOGIN_FAILED", "请输入手机号");
        }
        if (password == null || password.isEmpty()) {
            throw ApiException.fail("LOGIN_FAILED", "请输入密码");
        }
        JSONObject emp = s.org.employeeByMobile(mobile);
        if (emp == null || !md5(password).equalsIgnoreCase(String.valueOf(emp.getString("password_md5")))) {
            throw ApiException.fail("LOGIN_FAILED", "手机号或密码错误");
        }
        if (!Org.enabled(emp)) {
            throw ApiException.fail("ACCOUNT_DISABLED", "账号已停用，请联系管理员");
        }
        String device = r.param("imei") != null ? r.param("imei") : r.param("imsi");
        if (emp.getBooleanValue("bind_device")) {
            String bound = Req.nonEmpty(emp.getString("bound_imei"));
            if (bound == null && device != null) {
                JSONObject v = new JSONObject();
                v.put("bound_imei", device);
                s.store.update("employees", emp.getString("guid"), v);
            } else if (bound != null && !bound.equals(device)) {
                throw ApiException.fail("DEVICE_BOUND", "账号已绑定其他设备，请先解绑后再登录");
            }
        }
        String token = Store.newGuid();
        JSONObject session = new JSONObject(true);
        session.put("guid", emp.getString("guid"));
        session.put("token", token);
        session.put("device", device);
        session.put("app_version", r.param("app_version"));
        session.put("os_type", r.param("os_type"));
        session.put("login_time", Dates.nowDateTime());
        s.store.insert("login_sessions", session);
        JSONObject issued = new JSONObject(true);
        issued.put("guid", token);
        issued.put("emp_guid", emp.getString("guid"));
        s.store.insert("login_tokens", issued);

        JSONObject dept = s.org.dept(emp.getString("dept_guid"));
        JSONObject tenant = s.store.get("tenants", emp.getString("tenant_id"));
        JSONObject acctg = s.org.deptOfType(emp, "acctg_center");
        JSONObject perf = s.org.deptOfType(emp, "perf_center");
        JSONObject region = s.org.deptOfType(emp, "region");
        JSONObject out = new JSONObject(true);
        out.put("empId", emp.getString("guid"));
        out.put("empCode", emp.getString("code"));
        out.put("empName", emp.getString("name"));
        out.put("deptId", emp.getString("dept_guid"));
        out.put("deptName", dept == null ? null : dept.getString("name"));
        out.put("deptType", dept == null ? null : dept.getString("dept_type"));
        out.put("roles", s.org.roles(emp));
        out.put("companyName", tenant == null ? null : tenant.getString("name"));
        out.put("tenantId", emp.getString("tenant_id"));
        out.put("acctgCenter", acctg == null ? null : acctg.getString("name"));
        out.put("acctgCenterId", acctg == null ? null : acctg.getString("guid"));
        out.put("perfCenter", perf == null ? null : perf.getString("name"));
        out.put("perfCenterId", perf == null ? null : perf.getString("guid"));
        out.put("channelType", emp.getIntValue("channel_type"));
        out.put("regionId", region == null ? null : region.getString("guid"));
        out.put("regionName", region == null ? null : region.getString("name"));
        out.put("mainPostId", emp.getString("main_post_id"));
        out.put("mainPostName", emp.getString("main_post_name"));
        out.put("token", token);
        out.put("modifyTime", System.currentTimeMillis());
        return out;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ menu

    /** GET ?role_guid=a,b&amp;tenant_id= -> {rootGuid, items:[menu rows of those roles, by position]}. */
    private Object funcs(Req r) {
        String roles = r.params.get("role_guid");
        return menuOf(roles == null ? new String[0] : roles.split(","), r.tenantId());
    }

    /** Platform get_menu (the generic data-load path): the menu of the calling employee's roles. */
    private Object menu(Req r) {
        JSONObject emp = s.org.employee(r.empGuid());
        if (emp == null) {
            throw ApiException.fail("NOT_LOGGED_IN", "请先登录");
        }
        List<String> ids = new ArrayList<>();
        for (Object o : s.org.roles(emp)) {
            ids.add(((JSONObject) o).getString("guid"));
        }
        return menuOf(ids.toArray(new String[0]), emp.getString("tenant_id"));
    }

    private JSONObject menuOf(String[] roleIds, String tenantId) {
        Set<String> wanted = new LinkedHashSet<>();
        for (String id : roleIds) {
            if (!id.trim().isEmpty()) {
                wanted.add(id.trim());
            }
        }
        String root = null;
        if (tenantId != null) {
            JSONObject tenant = s.store.get("tenants", tenantId);
            root = tenant == null ? null : tenant.getString("menu_root_guid");
        }
        Map<String, JSONObject> items = new LinkedHashMap<>();
        for (JSONObject m : s.store.rows("menus")) {
            if (!wanted.contains(m.getString("role_guid"))) {
                continue;
            }
            if (tenantId != null && m.getString("tenant_id") != null && !tenantId.equals(m.getString("tenant_id"))) {
                continue;
            }
            JSONObject item = Store.visible(m);
            item.remove("tenant_id");
            Object params = item.get("params");
            if (params != null && !(params instanceof String)) {
                item.put("params", JSON.toJSONString(params));
            }
            items.putIfAbsent(item.getString("guid"), item);
        }
        List<JSONObject> list = new ArrayList<>(items.values());
        Query.sort(list, "position");
        JSONObject out = new JSONObject(true);
        out.put("rootGuid", root);
        out.put("items", new JSONArray(new ArrayList<>(list)));
        return out;
    }

    // ------------------------------------------------------------------ people and stores

    /**
     * The whole address book: department nodes {guid, name, parentGuid, isRoot, iconSkin:"dept"} and
     * user nodes {guid, name, parentGuid (the department), iconSkin:"user", userInfo:{empId, empName,
     * mobile, deptName, postName, iconUrl}} of enabled employees.
     */
    private Object addressBook(Req r) {
        String tenant = r.tenantId();
        JSONArray out = new JSONArray();
        for (JSONObject d : s.store.rows("departments")) {
            if (tenant != null && !tenant.equals(d.getString("tenant_id"))) {
                continue;
            }
            JSONObject n = new JSONObject(true);
            n.put("guid", d.getString("guid"));
            n.put("name", d.getString("name"));
            n.put("parentGuid", d.getString("parent_guid"));
            n.put("isRoot", d.getIntValue("isroot"));
            n.put("iconSkin", "dept");
            out.add(n);
        }
        for (JSONObject e : s.store.rows("employees")) {
            if (!Org.enabled(e) || tenant != null && !tenant.equals(e.getString("tenant_id"))) {
                continue;
            }
            JSONObject d = s.org.dept(e.getString("dept_guid"));
            JSONObject info = new JSONObject(true);
            info.put("empId", e.getString("guid"));
            info.put("empName", e.getString("name"));
            info.put("mobile", e.getString("mobile"));
            info.put("deptName", d == null ? null : d.getString("name"));
            info.put("postName", e.getString("main_post_name"));
            info.put("iconUrl", e.getString("icon"));
            JSONObject n = new JSONObject(true);
            n.put("guid", "u_" + e.getString("guid"));
            n.put("name", e.getString("name"));
            n.put("parentGuid", e.getString("dept_guid"));
            n.put("iconSkin", "user");
            n.put("userInfo", info);
            out.add(n);
        }
        return out;
    }

    /**
     * ?emp_id= -> the stores the employee looks after (store dsr_guid, ts_guid, dsm_guid or
     * guide_guid): [{storeId, storeCode, storeName, address, storeTel, storeUser, lat, lng, image,
     * customerLevel, customerId, customerName, storeType, validFlag, dealerId}].
     */
    private Object empStores(Req r) {
        String emp = r.param("emp_id") != null ? r.param("emp_id") : r.empGuid();
        if (emp == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: emp_id");
        }
        JSONArray out = new JSONArray();
        for (JSONObject st : s.store.rows("stores")) {
            if (!emp.equals(st.getString("dsr_guid")) && !emp.equals(st.getString("ts_guid"))
                    && !emp.equals(st.getString("dsm_guid")) && !emp.equals(st.getString("guide_guid"))) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("storeId", st.getString("guid"));
            o.put("storeCode", st.getString("code"));
            o.put("storeName", st.getString("name"));
            o.put("address", st.getString("address"));
            o.put("storeTel", st.getString("tel"));
            o.put("storeUser", st.getString("master"));
            o.put("lat", st.getString("lat"));
            o.put("lng", st.getString("lng"));
            o.put("image", st.getString("image"));
            o.put("customerLevel", st.getString("store_level"));
            o.put("customerId", st.getString("customer_guid"));
            o.put("customerName", st.getString("customer_name"));
            o.put("storeType", st.getString("store_type"));
            o.put("validFlag", st.getString("valid_flag"));
            o.put("dealerId", st.getString("dealer_id"));
            out.add(o);
        }
        return out;
    }

    /**
     * ?emp_id= (an employee, or a department) -> everyone below that employee (leader_guid chain),
     * or everyone in that department and the departments under it:
     * [{empId, empName, mobile, positionName, deptId, deptName, deptType}].
     */
    private Object subordinates(Req r) {
        String id = r.param("emp_id") != null ? r.param("emp_id") : r.empGuid();
        if (id == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: emp_id");
        }
        List<JSONObject> people;
        if (s.org.employee(id) != null) {
            people = s.org.subordinates(id);
        } else if (s.org.dept(id) != null) {
            Set<String> depts = s.org.deptSubtree(id);
            people = new ArrayList<>();
            for (JSONObject e : s.store.rows("employees")) {
                if (depts.contains(e.getString("dept_guid"))) {
                    people.add(e);
                }
            }
        } else {
            throw ApiException.fail("NOT_FOUND", "人员或部门不存在");
        }
        JSONArray out = new JSONArray();
        for (JSONObject e : people) {
            if (!Org.enabled(e)) {
                continue;
            }
            JSONObject d = s.org.dept(e.getString("dept_guid"));
            JSONObject o = new JSONObject(true);
            o.put("empId", e.getString("guid"));
            o.put("empName", e.getString("name"));
            o.put("mobile", e.getString("mobile"));
            o.put("positionName", e.getString("main_post_name"));
            o.put("deptId", e.getString("dept_guid"));
            o.put("deptName", d == null ? null : d.getString("name"));
            o.put("deptType", d == null ? null : d.getString("dept_type"));
            out.add(o);
        }
        return out;
    }

    /**
     * ?emp_id= -> the customers the employee's team looks after (customers.emp_guid) whose stock_qty
     * is below safe_stock_qty: [{guid, customerId, customer_code, customer_name, stock_qty, safe_stock_qty, emp_guid}].
     */
    private Object underStock(Req r) {
        String emp = r.param("emp_id") != null ? r.param("emp_id") : r.empGuid();
        Set<String> team = s.org.team(emp);
        JSONArray out = new JSONArray();
        for (JSONObject c : s.store.rows("customers")) {
            if (!team.contains(c.getString("emp_guid"))) {
                continue;
            }
            BigDecimal stock = Query.number(c.get("stock_qty"));
            BigDecimal safe = Query.number(c.get("safe_stock_qty"));
            if (stock == null || safe == null || stock.compareTo(safe) >= 0) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("guid", c.getString("guid"));
            o.put("customerId", c.getString("guid"));
            o.put("customer_code", c.getString("code"));
            o.put("customer_name", c.getString("name"));
            o.put("stock_qty", c.get("stock_qty"));
            o.put("safe_stock_qty", c.get("safe_stock_qty"));
            o.put("emp_guid", c.getString("emp_guid"));
            out.add(o);
        }
        return out;
    }

    // ------------------------------------------------------------------ rules for the device

    /**
     * ?user_id=&amp;tenant_id= -> the clock-in rule that applies: one listing the employee in emp_guids,
     * else the nearest one set on the employee's department or a department above, else the
     * tenant's default (no dept_guid). {guid, wt_s1, wt_e1, s1_check, e1_check, mon_check ..
     * sun_check, validator_bean}; null when the tenant has no rule.
     */
    private Object attendanceConfig(Req r) {
        String user = r.param("user_id") != null ? r.param("user_id") : r.empGuid();
        JSONObject chosen = ruleFor(user, r.tenantId());
        if (chosen == null) {
            return null;
        }
        JSONObject out = Store.visible(chosen);
        out.remove("tenant_id");
        out.remove("dept_guid");
        out.remove("emp_guids");
        out.remove("role_names");
        out.remove("position_limit");
        return out;
    }

    /** The clock-in rule that applies to the employee (see attendanceConfig), or null. */
    JSONObject ruleFor(String user, String tenantId) {
        JSONObject emp = s.org.employee(user);
        String tenant = tenantId != null ? tenantId : emp == null ? null : emp.getString("tenant_id");
        List<JSONObject> rules = new ArrayList<>();
        for (JSONObject rule : s.store.rows("attendance_rules")) {
            if (tenant == null || tenant.equals(rule.getString("tenant_id"))) {
                rules.add(rule);
            }
        }
        return pickForEmployee(rules, emp);
    }

    /** Employee-specific, then nearest department, then role-specific, then the default rule. */
    private JSONObject pickForEmployee(List<JSONObject> rules, JSONObject emp) {
        if (emp != null) {
            for (JSONObject rule : rules) {
                JSONArray emps = rule.getJSONArray("emp_guids");
                if (emps != null && emps.contains(emp.getString("guid"))) {
                    return rule;
                }
            }
            for (JSONObject d : s.org.deptChain(emp.getString("dept_guid"))) {
                for (JSONObject rule : rules) {
                    if (d.getString("guid").equals(rule.getString("dept_guid"))) {
                        return rule;
                    }
                }
            }
            String roleNames = "," + s.org.roleNames(emp) + ",";
            for (JSONObject rule : rules) {
                JSONArray names = rule.getJSONArray("role_names");
                if (names != null) {
                    for (Object n : names) {
                        if (roleNames.contains("," + n + ",")) {
                            return rule;
                        }
                    }
                }
            }
        }
        for (JSONObject rule : rules) {
            if (Req.nonEmpty(rule.getString("dept_guid")) == null && rule.get("emp_guids") == null && rule.get("role_names") == null) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Platform get_visit_steps template for the caller: {step_guid, must_ordered, start_visit,
     * end_visit, end_check_logic, data:[{step_item_guid, title, content, action_type, action_guid,
     * app_code, no, item_desc, is_enable_desc, table_name, is_cache, multi_post, required, grid_guid}]}.
     */
    private Object visitSteps(Req r) {
        JSONObject emp = s.org.employee(r.empGuid());
        String tenant = r.tenantId() != null ? r.tenantId() : emp == null ? null : emp.getString("tenant_id");
        List<JSONObject> templates = new ArrayList<>();
        for (JSONObject t : s.store.rows("visit_templates")) {
            if (tenant == null || tenant.equals(t.getString("tenant_id"))) {
                templates.add(t);
            }
        }
        JSONObject t = pickForEmployee(templates, emp);
        if (t == null) {
            throw ApiException.fail("NO_TEMPLATE", "未设置拜访模板");
        }
        List<JSONObject> steps = s.store.where("visit_steps", "template_guid", t.getString("guid"));
        Query.sort(steps, "no");
        JSONArray data = new JSONArray();
        for (JSONObject st : steps) {
            JSONObject o = Store.visible(st);
            o.remove("guid");
            o.remove("template_guid");
            o.remove("tenant_id");
            data.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("step_guid", t.getString("guid"));
        out.put("must_ordered", t.getIntValue("must_ordered"));
        out.put("start_visit", t.getIntValue("start_visit"));
        out.put("end_visit", t.getIntValue("end_visit"));
        out.put("end_check_logic", t.getString("end_check_logic"));
        out.put("data", data);
        return out;
    }

    /**
     * Platform get_loc_time: the caller's locating schedule {interval, type: TIME|CHECK, locday
     * (Mon..Sun as 0/1), timearray|attenarray:[{starttime, endtime}]} (picked like the clock-in rule).
     */
    private Object locTime(Req r) {
        JSONObject emp = s.org.employee(r.empGuid());
        String tenant = r.tenantId() != null ? r.tenantId() : emp == null ? null : emp.getString("tenant_id");
        List<JSONObject> configs = new ArrayList<>();
        for (JSONObject c : s.store.rows("loc_time_configs")) {
            if (tenant == null || tenant.equals(c.getString("tenant_id"))) {
                configs.add(c);
            }
        }
        JSONObject c = pickForEmployee(configs, emp);
        if (c == null) {
            throw ApiException.fail("NO_CONFIG", "未设置定位时间");
        }
        JSONObject out = Store.visible(c);
        out.remove("guid");
        out.remove("tenant_id");
        out.remove("dept_guid");
        out.remove("emp_guids");
        out.remove("role_names");
        return out;
    }

    /**
     * Platform timer_pos_upload_multi {items:[{lng, lat, address, type, upload_time, province, city, county,
     * street, terminal_power, locate_fail_remark, geo_hash?, role_name?}]}: each item is stored in table
     * pos_uploads with the caller's emp_guid and tenant_id. Answers {guids}.
     */
    private Object posUpload(Req r) {
        JSONArray items = r.obj().getJSONArray("items");
        if (items == null) {
            throw ApiException.fail("MISSING_ITEMS", "没有定位数据");
        }
        JSONArray guids = new JSONArray();
        for (Object o : items) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.putAll((JSONObject) o);
            row.put("guid", Store.newGuid());
            row.put("emp_guid", r.empGuid());
            row.put("tenant_id", r.tenantId());
            row.put("receive_time", Dates.nowDateTime());
            guids.add(s.store.insert("pos_uploads", row).getString("guid"));
        }
        JSONObject out = new JSONObject(true);
        out.put("guids", guids);
        return out;
    }

    // ------------------------------------------------------------------ dashboards

    /** Planned store visits ({planner, store, date}) from bs_visit_plan and sfa_visit_plan rows. */
    List<String[]> plannedVisits(Set<String> team, LocalDate from, LocalDate to) {
        List<String[]> out = new ArrayList<>();
        for (String table : new String[]{"bs_visit_plan", "sfa_visit_plan"}) {
            for (JSONObject p : s.store.rows(table)) {
                String planner = p.getString("emp_guid") != null ? p.getString("emp_guid") : p.getString("create_emp");
                String date = Dates.day(p.get("visit_date"));
                if (planner == null || date == null || !team.contains(planner)) {
                    continue;
                }
                LocalDate d;
                try {
                    d = LocalDate.parse(date);
                } catch (RuntimeException e) {
                    continue;
                }
                if (d.isBefore(from) || d.isAfter(to)) {
                    continue;
                }
                JSONArray items = p.getJSONArray("value");
                if (items == null && p.getString("store_guid") != null) {
                    out.add(new String[]{planner, p.getString("store_guid"), date});
                } else if (items != null) {
                    for (Object o : items) {
                        if (o instanceof JSONObject && ((JSONObject) o).getString("store_guid") != null) {
                            out.add(new String[]{planner, ((JSONObject) o).getString("store_guid"), date});
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Share of the planned visits that have a visit record (same employee, store and day); 0 when none planned. */
    private double visitRate(Set<String> team, LocalDate from, LocalDate to) {
        List<String[]> planned = plannedVisits(team, from, to);
        if (planned.isEmpty()) {
            return 0;
        }
        Set<String> done = new LinkedHashSet<>();
        for (JSONObject v : s.store.rows("visit_records")) {
            done.add(v.getString("emp_guid") + "|" + v.getString("store_guid") + "|" + Dates.day(v.get("visit_date")));
        }
        int n = 0;
        for (String[] p : planned) {
            if (done.contains(p[0] + "|" + p[1] + "|" + p[2])) {
                n++;
            }
        }
        return ratio(n, planned.size());
    }

    static double ratio(double part, double whole) {
        if (whole <= 0) {
            return 0;
        }
        return BigDecimal.valueOf(part / whole).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    private String who(Req r, String param) {
        String emp = r.param(param) != null ? r.param(param) : r.empGuid();
        if (emp == null || s.org.employee(emp) == null) {
            throw ApiException.fail("NOT_FOUND", "人员不存在");
        }
        return emp;
    }

    /** ?emp_guid= -> this week's (Monday to Sunday) visit completion of the employee and everyone below, e.g. 0.75. */
    private Object visitPlanRate(Req r) {
        LocalDate monday = Dates.monday();
        return visitRate(s.org.team(who(r, "emp_guid")), monday, monday.plusDays(6));
    }

    /**
     * ?emp_id= -> {kpi, commission, month}: kpi = average kpi of the current quarter's months,
     * commission = this month's commission (table kpi {emp_guid, month yyyy-MM, kpi, commission}).
     */
    private Object kpiSummary(Req r) {
        String emp = who(r, "emp_id");
        String month = Dates.month();
        int m = Integer.parseInt(month.substring(5));
        int firstOfQuarter = (m - 1) / 3 * 3 + 1;
        Set<String> quarter = new LinkedHashSet<>();
        for (int i = firstOfQuarter; i < firstOfQuarter + 3; i++) {
            quarter.add(month.substring(0, 5) + String.format("%02d", i));
        }
        double kpiSum = 0;
        int kpiCount = 0;
        double commission = 0;
        for (JSONObject k : s.store.where("kpi", "emp_guid", emp)) {
            if (quarter.contains(k.getString("month")) && k.get("kpi") != null) {
                kpiSum += k.getDoubleValue("kpi");
                kpiCount++;
            }
            if (month.equals(k.getString("month"))) {
                commission += k.getDoubleValue("commission");
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("kpi", kpiCount == 0 ? 0 : (int) Math.round(kpiSum / kpiCount));
        out.put("commission", (int) Math.round(commission));
        out.put("month", month);
        return out;
    }

    /**
     * ?user_guid= -> {taskCompleteRate (this month's sale_reports amount / sales_targets target),
     * visitCompleteRate (today), visitCompleteRateThisWeek}, over the employee and everyone below.
     */
    private Object mainPageInfo(Req r) {
        String emp = who(r, "user_guid");
        Set<String> team = s.org.team(emp);
        String month = Dates.month();
        double target = 0;
        for (JSONObject t : s.store.rows("sales_targets")) {
            if (team.contains(t.getString("emp_guid")) && month.equals(t.getString("month"))) {
                target += t.getDoubleValue("target_amount");
            }
        }
        double sold = 0;
        for (JSONObject sr : s.store.rows("sale_reports")) {
            String day = Dates.day(sr.get("report_date"));
            if (team.contains(sr.getString("emp_guid")) && day != null && day.startsWith(month)) {
                sold += sr.getDoubleValue("amount");
            }
        }
        LocalDate today = Dates.today();
        LocalDate monday = Dates.monday();
        JSONObject out = new JSONObject(true);
        out.put("taskCompleteRate", ratio(sold, target));
        out.put("visitCompleteRate", visitRate(team, today, today));
        out.put("visitCompleteRateThisWeek", visitRate(team, monday, monday.plusDays(6)));
        return out;
    }

    // ------------------------------------------------------------------ week visit plans (bs_visit_plan)

    /** The employee's day plans (bs_visit_plan rows by emp_guid or create_emp) by week (its Monday), in date order. */
    private Map<String, List<JSONObject>> planWeeks(String emp) {
        List<JSONObject> days = new ArrayList<>();
        for (JSONObject p : s.store.rows("bs_visit_plan")) {
            String planner = p.getString("emp_guid") != null ? p.getString("emp_guid") : p.getString("create_emp");
            if (emp.equals(planner) && Dates.day(p.get("visit_date")) != null) {
                days.add(p);
            }
        }
        days.sort((a, b) -> Dates.day(a.get("visit_date")).compareTo(Dates.day(b.get("visit_date"))));
        Map<String, List<JSONObject>> weeks = new LinkedHashMap<>();
        for (JSONObject p : days) {
            String monday = LocalDate.parse(Dates.day(p.get("visit_date"))).with(java.time.DayOfWeek.MONDAY).toString();
            weeks.computeIfAbsent(monday, k -> new ArrayList<>()).add(p);
        }
        return weeks;
    }

    /** A week's result: 未审核 while a day waits, else 拒绝 when a day was refused, else 通过. */
    private static String weekStatus(List<JSONObject> days) {
        String out = "通过";
        for (JSONObject d : days) {
            if ("未审核".equals(d.getString("status"))) {
                return "未审核";
            }
            if ("拒绝".equals(d.getString("status"))) {
                out = "拒绝";
            }
        }
        return out;
    }

    private static String latest(List<JSONObject> days, String field) {
        String out = null;
        for (JSONObject d : days) {
            String v = d.getString(field);
            if (v != null && (out == null || v.compareTo(out) > 0)) {
                out = v;
            }
        }
        return out;
    }

    /**
     * ?emp_id=&amp;visit_plan_date= -> everyone below the supervisor, whom a plan can name:
     * [{empId, empName, mobile, positionName, hadPlan (1 when the person has a plan that day)}].
     */
    private Object plannablePeople(Req r) {
        String day = r.need("visit_plan_date");
        JSONArray out = new JSONArray();
        for (JSONObject e : s.org.subordinates(who(r, "emp_id"))) {
            if (!Org.enabled(e)) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("empId", e.getString("guid"));
            o.put("empName", e.getString("name"));
            o.put("mobile", e.getString("mobile"));
            o.put("positionName", e.getString("main_post_name"));
            List<JSONObject> days = planWeeks(e.getString("guid")).getOrDefault(LocalDate.parse(day).with(java.time.DayOfWeek.MONDAY).toString(), new ArrayList<>());
            o.put("hadPlan", days.stream().anyMatch(d -> day.equals(Dates.day(d.get("visit_date")))) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    /**
     * ?emp_guid= -> the employee's submitted weeks, newest first: [{min_visit_date, max_visit_date,
     * data_time, approval_time, status, approval_name}].
     */
    private Object planSubmissions(Req r) {
        JSONArray out = new JSONArray();
        for (List<JSONObject> days : planWeeks(who(r, "emp_guid")).values()) {
            JSONObject o = new JSONObject(true);
            o.put("min_visit_date", Dates.day(days.get(0).get("visit_date")));
            o.put("max_visit_date", Dates.day(days.get(days.size() - 1).get("visit_date")));
            o.put("data_time", latest(days, "create_time"));
            o.put("approval_time", latest(days, "approval_time"));
            o.put("status", weekStatus(days));
            o.put("approval_name", latest(days, "approval_name"));
            out.add(0, o);
        }
        return out;
    }

    /**
     * ?emp_guid=&status=未审核|已审核 -> the weeks of the approver's direct reports that wait (or no
     * longer wait): [{plan_date, submit_emp, data_time, data: JSON text of the entries [{guid (the
     * day's plan), emp_guid, visit_date, visit_type, store_name, visit_time, status,
     * describe_message}], a day without stores as one REST_1 entry}].
     */
    private Object planApprovals(Req r) {
        String approver = who(r, "emp_guid");
        boolean waiting = !"已审核".equals(r.param("status"));
        JSONArray out = new JSONArray();
        for (JSONObject emp : s.store.where("employees", "leader_guid", approver)) {
            for (List<JSONObject> days : planWeeks(emp.getString("guid")).values()) {
                if ("未审核".equals(weekStatus(days)) != waiting) {
                    continue;
                }
                JSONArray entries = new JSONArray();
                for (JSONObject d : days) {
                    JSONArray items = d.getJSONArray("value");
                    if (items == null || items.isEmpty()) {
                        items = new JSONArray();
                        items.add(JSON.parseObject("{\"visit_type\":\"REST_1\",\"store_name\":\"休息\"}"));
                    }
                    for (Object o : items) {
                        JSONObject e = new JSONObject(true);
                        e.putAll((JSONObject) o);
                        if (e.getString("store_name") == null && e.getString("store_guid") != null) {
                            JSONObject store = s.store.get("stores", e.getString("store_guid"));
                            e.put("store_name", store == null ? null : store.getString("name"));
                        }
                        e.put("guid", d.getString("guid"));
                        e.put("emp_guid", emp.getString("guid"));
                        e.put("visit_date", Dates.day(d.get("visit_date")));
                        e.put("status", d.getString("status"));
                        e.put("describe_message", d.getString("describe_message"));
                        entries.add(e);
                    }
                }
                JSONObject o = new JSONObject(true);
                o.put("plan_date", Dates.day(days.get(0).get("visit_date")) + "~" + Dates.day(days.get(days.size() - 1).get("visit_date")));
                o.put("submit_emp", emp.getString("name"));
                o.put("data_time", latest(days, "create_time"));
                o.put("data", entries.toJSONString());
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Body [{guid (a day's plan), emp_guid, status 通过|拒绝, describe_message}]: the day gets the
     * result with approval_emp, approval_name, approval_time. Only the planner's leader may
     * approve; a refusal needs a note.
     */
    private Object approvePlans(Req r) {
        JSONObject approver = s.org.employee(who(r, "emp_guid"));
        JSONArray items = r.arr() == null ? new JSONArray() : r.arr();
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            JSONObject day = s.store.get("bs_visit_plan", item.getString("guid"));
            if (day == null) {
                throw ApiException.fail("NOT_FOUND", "要审批的计划不存在");
            }
            String planner = day.getString("emp_guid") != null ? day.getString("emp_guid") : day.getString("create_emp");
            JSONObject emp = s.org.employee(planner);
            if (emp == null || !approver.getString("guid").equals(emp.getString("leader_guid"))) {
                throw ApiException.fail("NOT_ALLOWED", "无权审批该计划");
            }
            String status = item.getString("status");
            if (!"通过".equals(status) && !"拒绝".equals(status)) {
                throw ApiException.fail("BAD_STATUS", "审批结果无效");
            }
            if ("拒绝".equals(status) && Req.nonEmpty(item.getString("describe_message")) == null) {
                throw ApiException.fail("NO_NOTE", "请填写拒绝原因");
            }
        }
        String now = Dates.nowDateTime();
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            JSONObject v = new JSONObject(true);
            v.put("status", item.getString("status"));
            v.put("describe_message", item.getString("describe_message"));
            v.put("approval_emp", approver.getString("guid"));
            v.put("approval_name", approver.getString("name"));
            v.put("approval_time", now);
            s.store.update("bs_visit_plan", item.getString("guid"), v);
        }
        return items.size();
    }

    // ------------------------------------------------------------------ plan completion (managers)

    private static final int SUPERVISOR_LEVEL = 3;

    private JSONObject deptRow(JSONObject d) {
        Set<String> depts = s.org.deptSubtree(d.getString("guid"));
        int people = 0;
        for (JSONObject e : s.store.rows("employees")) {
            if (depts.contains(e.getString("dept_guid")) && Org.enabled(e)) {
                people++;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("deptId", d.getString("guid"));
        o.put("deptName", d.getString("name"));
        o.put("deptType", d.getString("dept_type"));
        o.put("numberOfPeople", people);
        return o;
    }

    /** ?dept_guid= -> the departments right below: [{deptId, deptName, deptType, numberOfPeople}]. */
    private Object subordinateDepts(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject d : s.store.where("departments", "parent_guid", r.need("dept_guid"))) {
            out.add(deptRow(d));
        }
        return out;
    }

    /** ?emp_id= -> the regions below the employee's department, as subordinate-depts rows. */
    private Object regions(Req r) {
        Set<String> depts = s.org.deptSubtree(s.org.employee(who(r, "emp_id")).getString("dept_guid"));
        JSONArray out = new JSONArray();
        for (JSONObject d : s.store.where("departments", "dept_type", "region")) {
            if (depts.contains(d.getString("guid"))) {
                out.add(deptRow(d));
            }
        }
        return out;
    }

    /** The enabled supervisors (station_level 3) of a department and the departments below it. */
    private List<JSONObject> supervisorsIn(String deptGuid) {
        Set<String> depts = s.org.deptSubtree(deptGuid);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : s.store.rows("employees")) {
            if (depts.contains(e.getString("dept_guid")) && Org.enabled(e) && e.getIntValue("station_level") == SUPERVISOR_LEVEL) {
                out.add(e);
            }
        }
        return out;
    }

    private JSONObject empRow(JSONObject e) {
        JSONObject d = s.org.dept(e.getString("dept_guid"));
        JSONObject o = new JSONObject(true);
        o.put("empId", e.getString("guid"));
        o.put("empName", e.getString("name"));
        o.put("mobile", e.getString("mobile"));
        o.put("positionName", e.getString("main_post_name"));
        o.put("deptId", e.getString("dept_guid"));
        o.put("deptType", d == null ? null : d.getString("dept_type"));
        return o;
    }

    /** ?dept_guid=&dept_type= -> the department's supervisors: [{empId, empName, mobile, positionName, deptId, deptType}]. */
    private Object supervisorsOfDept(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject e : supervisorsIn(r.need("dept_guid"))) {
            out.add(empRow(e));
        }
        return out;
    }

    /** Visits done / planned over the days (plans of bs_visit_plan / sfa_visit_plan, visits of visit_records), e.g. "0.5"; "0" with nothing planned. */
    private String completeness(Set<String> team, Req r) {
        LocalDate from = LocalDate.parse(r.need("start_date"));
        LocalDate to = LocalDate.parse(r.need("end_date"));
        return BigDecimal.valueOf(visitRate(team, from, to)).stripTrailingZeros().toPlainString();
    }

    /**
     * ?dept_id=&dept_type=&start_date=&end_date= -> the department's supervisors with the
     * completion of their teams: [{empId, empName, mobile, positionName, deptId, deptType, completeness}].
     */
    private Object deptCompleteness(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject e : supervisorsIn(r.need("dept_id"))) {
            JSONObject o = empRow(e);
            o.put("completeness", completeness(s.org.team(e.getString("guid")), r));
            out.add(o);
        }
        return out;
    }

    /** ?ts_guid=&start_date=&end_date= -> the supervisor's direct reports with their own completion (as above). */
    private Object tsCompleteness(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject e : s.store.where("employees", "leader_guid", r.need("ts_guid"))) {
            if (Org.enabled(e)) {
                JSONObject o = empRow(e);
                o.put("completeness", completeness(java.util.Collections.singleton(e.getString("guid")), r));
                out.add(o);
            }
        }
        return out;
    }

    /** The employee's planned stores of a day, each [store_guid, visit_time, visit_type], in plan order. */
    private List<JSONObject> plannedStores(String emp, String day) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : s.store.rows("bs_visit_plan")) {
            String planner = p.getString("emp_guid") != null ? p.getString("emp_guid") : p.getString("create_emp");
            JSONArray items = p.getJSONArray("value");
            if (emp.equals(planner) && day.equals(Dates.day(p.get("visit_date"))) && items != null) {
                for (Object o : items) {
                    if (o instanceof JSONObject && ((JSONObject) o).getString("store_guid") != null) {
                        out.add((JSONObject) o);
                    }
                }
            }
        }
        return out;
    }

    /** A month (yyyy-MM) of the employee's plans: [{total_num (planned visits), complete_num (of them visited), no_complete_num}]. */
    private List<JSONObject> monthVisitKpi(String emp, String month) {
        LocalDate first = LocalDate.parse(month + "-01");
        int total = 0;
        int complete = 0;
        for (String[] p : plannedVisits(Collections.singleton(emp), first, first.plusMonths(1).minusDays(1))) {
            total++;
            if (visited(emp, p[1], p[2])) {
                complete++;
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("total_num", total);
        out.put("complete_num", complete);
        out.put("no_complete_num", total - complete);
        return Collections.singletonList(out);
    }

    /** A month (yyyy-MM) of the employee's visits by day: [{visit_date, visit_num}], the latest day first. */
    private List<JSONObject> monthVisitDays(String emp, String month) {
        Map<String, Integer> days = new TreeMap<>(Collections.reverseOrder());
        for (JSONObject v : s.store.where("visit_records", "emp_guid", emp)) {
            String day = Dates.day(v.get("visit_date"));
            if (day != null && day.startsWith(month + "-")) {
                days.merge(day, 1, Integer::sum);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, Integer> d : days.entrySet()) {
            JSONObject row = new JSONObject(true);
            row.put("visit_date", d.getKey());
            row.put("visit_num", d.getValue());
            out.add(row);
        }
        return out;
    }

    private boolean visited(String emp, String store, String day) {
        for (JSONObject v : s.store.where("visit_records", "emp_guid", emp)) {
            if (store.equals(v.getString("store_guid")) && day.equals(Dates.day(v.get("visit_date")))) {
                return true;
            }
        }
        return false;
    }

    /** ?emp_id=&year_month= -> the month's planned days: [{visitDate, planStatus}], 0 none visited, 1 some, 2 all. */
    private Object planCalendar(Req r) {
        String emp = who(r, "emp_id");
        String month = r.need("year_month");
        Set<String> days = new java.util.TreeSet<>();
        for (JSONObject p : s.store.rows("bs_visit_plan")) {
            String day = Dates.day(p.get("visit_date"));
            if (day != null && day.startsWith(month)) {
                days.add(day);
            }
        }
        JSONArray out = new JSONArray();
        for (String day : days) {
            List<JSONObject> planned = plannedStores(emp, day);
            if (planned.isEmpty()) {
                continue;
            }
            int done = 0;
            for (JSONObject p : planned) {
                done += visited(emp, p.getString("store_guid"), day) ? 1 : 0;
            }
            JSONObject o = new JSONObject(true);
            o.put("visitDate", day);
            o.put("planStatus", done == 0 ? 0 : done == planned.size() ? 2 : 1);
            out.add(o);
        }
        return out;
    }

    /**
     * ?emp_id=&visit_date= -> {planVisitCount, visitedCount, notVisitedCount, visitPlans:[{storeName,
     * visitTime, visitType, isComplete (2 visited, 0 not)}]}.
     */
    private Object dailyPlanStat(Req r) {
        String emp = who(r, "emp_id");
        String day = r.need("visit_date");
        JSONArray plans = new JSONArray();
        int done = 0;
        for (JSONObject p : plannedStores(emp, day)) {
            JSONObject store = s.store.get("stores", p.getString("store_guid"));
            boolean v = visited(emp, p.getString("store_guid"), day);
            done += v ? 1 : 0;
            JSONObject o = new JSONObject(true);
            o.put("storeName", store == null ? p.getString("store_name") : store.getString("name"));
            o.put("visitTime", p.getString("visit_time"));
            o.put("visitType", p.getString("visit_type") == null ? "SFA_STORE" : p.getString("visit_type"));
            o.put("isComplete", v ? 2 : 0);
            plans.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("planVisitCount", plans.size());
        out.put("visitedCount", done);
        out.put("notVisitedCount", plans.size() - done);
        out.put("visitPlans", plans);
        return out;
    }

    // ------------------------------------------------------------------ app versions and H5 packages

    /**
     * The upgrade check (raw config prop_upgrade_version_url): the released Android version from
     * table upgrade_versions {android_version, android_version_new, android_version_app,
     * android_remark, android_file}; the app offers an upgrade only when that is above its own.
     */
    private Object upgradeVersion(Req r) {
        for (JSONObject u : s.store.rows("upgrade_versions")) {
            JSONObject o = Store.visible(u);
            o.remove("guid");
            o.remove("tenant_id");
            return o;
        }
        throw ApiException.fail("NO_VERSION", "没有版本信息");
    }

    /**
     * {..}/html_res_zip_new/NAME/checkinfo.json -> {"version": n} and htmlres.zip -> a zip of the
     * package's files, for the packages in table h5_packages {name, version, files:{path: text}};
     * an unknown package is 404 (the app then keeps what it has).
     */
    private Object h5Package(Req r) throws IOException {
        Matcher m = StubServer.match("(^|/)html_res_zip(_new|_test)?/([^/]+)/(checkinfo\\.json|htmlres\\.zip)$", r.path);
        String name = m.group(3);
        List<JSONObject> found = s.store.where("h5_packages", "name", name);
        if (found.isEmpty()) {
            return Reply.notFound("没有该H5资源包: " + name);
        }
        JSONObject pkg = found.get(0);
        if ("checkinfo.json".equals(m.group(4))) {
            JSONObject info = new JSONObject(true);
            info.put("name", name);
            info.put("version", pkg.getIntValue("version"));
            return Reply.json(200, info);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            JSONObject files = pkg.getJSONObject("files");
            if (files != null) {
                for (String path : files.keySet()) {
                    zip.putNextEntry(new ZipEntry(path));
                    zip.write(files.getString(path).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        return Reply.bytes("application/zip", bos.toByteArray());
    }

    /**
     * The HR system's open task count: ?userPhoneNum= -> {result:"success", data:[{count_num}]},
     * counting hr_run_tasks rows of that phone whose status is not "done".
     */
    private Object hrRunTasks(Req r) {
        String phone = r.param("userPhoneNum");
        int n = 0;
        if (phone != null) {
            for (JSONObject t : s.store.where("hr_run_tasks", "phone", phone)) {
                if (!"done".equals(t.getString("status"))) {
                    n++;
                }
            }
        }
        JSONObject count = new JSONObject(true);
        count.put("count_num", n);
        JSONArray data = new JSONArray();
        data.add(count);
        return Reply.result(true, data);
    }
}
