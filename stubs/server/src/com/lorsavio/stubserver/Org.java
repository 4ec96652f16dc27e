// Stand-in for the app's backend (the field-sales server the app talks to): the organisation as the
// data describes it (employees, roles, departments, who reports to whom). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads tables "employees" (guid, tenant_id, code, name, mobile, password_md5, dept_guid,
 * roles:[role guid], main_post_id, main_post_name, leader_guid, enabled, ...), "roles" (guid, name)
 * and "departments" (guid, name, parent_guid, dept_type: company|region|acctg_center|sales|perf_center|team).
 */
final class Org {
    private final Store store;

    Org(Store store) {
        this.store = store;
    }

    JSONObject employee(String guid) {
        return guid == null ? null : store.get("employees", guid);
    }

    JSONObject employeeByMobile(String mobile) {
        for (JSONObject e : store.rows("employees")) {
            if (mobile != null && (mobile.equals(e.getString("mobile")) || mobile.equals(e.getString("code")))) {
                return e;
            }
        }
        return null;
    }

    JSONObject dept(String guid) {
        return guid == null ? null : store.get("departments", guid);
    }

    /** The employee's roles as [{guid, name}], in the order the employee row lists them. */
    JSONArray roles(JSONObject emp) {
        JSONArray out = new JSONArray();
        JSONArray ids = emp.getJSONArray("roles");
        if (ids != null) {
            for (Object id : ids) {
                JSONObject role = store.get("roles", String.valueOf(id));
                if (role != null) {
                    JSONObject r = new JSONObject(true);
                    r.put("guid", role.getString("guid"));
                    r.put("name", role.getString("name"));
                    out.add(r);
                }
            }
        }
        return out;
    }

    String roleNames(JSONObject emp) {
        StringBuilder sb = new StringBuilder();
        for (Object o : roles(emp)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(((JSONObject) o).getString("name"));
        }
        return sb.toString();
    }

    /** The department and its parents, nearest first. */
    List<JSONObject> deptChain(String deptGuid) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String g = deptGuid;
        while (g != null && seen.add(g)) {
            JSONObject d = dept(g);
            if (d == null) {
                break;
            }
            out.add(d);
            g = Req.nonEmpty(d.getString("parent_guid"));
        }
        return out;
    }

    /** The nearest department of the given type above (or at) the employee's department, or null. */
    JSONObject deptOfType(JSONObject emp, String type) {
        for (JSONObject d : deptChain(emp.getString("dept_guid"))) {
            if (type.equals(d.getString("dept_type"))) {
                return d;
            }
        }
        return null;
    }

    /** The department and every department below it. */
    Set<String> deptSubtree(String deptGuid) {
        Set<String> out = new LinkedHashSet<>();
        if (deptGuid == null) {
            return out;
        }
        out.add(deptGuid);
        boolean grew = true;
        List<JSONObject> all = store.rows("departments");
        while (grew) {
            grew = false;
            for (JSONObject d : all) {
                if (out.contains(d.getString("parent_guid")) && out.add(d.getString("guid"))) {
                    grew = true;
                }
            }
        }
        return out;
    }

    /** Everyone who reports to the employee, directly or further down (leader_guid chain). */
    List<JSONObject> subordinates(String empGuid) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        seen.add(empGuid);
        List<JSONObject> all = store.rows("employees");
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JSONObject e : all) {
                if (seen.contains(e.getString("leader_guid")) && seen.add(e.getString("guid"))) {
                    out.add(e);
                    grew = true;
                }
            }
        }
        return out;
    }

    /** The employee and everyone below: whose data a manager's figures cover. */
    Set<String> team(String empGuid) {
        Set<String> out = new LinkedHashSet<>();
        if (empGuid == null) {
            return out;
        }
        out.add(empGuid);
        for (JSONObject e : subordinates(empGuid)) {
            out.add(e.getString("guid"));
        }
        return out;
    }

    static boolean enabled(JSONObject emp) {
        return emp != null && !Boolean.FALSE.equals(emp.getBoolean("enabled"));
    }
}
