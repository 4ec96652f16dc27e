// Stand-in for the app's backend (the field-sales server the app talks to): track playback, file
// share and the generic (lib.core) visit plan. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tables read: pos_uploads (the positions the phones uploaded: emp_guid, upload_time ms, lat, lng,
 * address), file_share_files (category, tag, title, user, file_id, file_name, file_size, datatime ms,
 * content), stores, visit_records; written and read: generic_visit_plans (one row per planned store:
 * emp_guid, plan_type, week, day_num, date_str, store_guid, sort), generic_visit_plan_active (guid =
 * employee, plan_type).
 */
final class WorkToolHandlers {
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String PLAN = "api/visit-service/visit-plan/v2/";

    private final StubServer s;

    WorkToolHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.code("get_gis_track_log", this::trackLog);
        s.route("file-service/v2/tag/list", this::fileTags);
        s.route("file-service/v2/list", this::fileList);
        s.route("file-service/ui/client_download", this::fileDownload);
        s.route(PLAN + "query-plan-list", this::planList);
        s.route(PLAN + "query-plan-detail", this::planDetail);
        s.route(PLAN + "set-active-plan", this::setActivePlan);
        s.route(PLAN + "get-emp-all-store", this::planStores);
        s.route(PLAN + "get-plan", r -> dayPlan(fixedDay(r)));
        s.route(PLAN + "get-plan-free", r -> dayPlan(freeDay(r)));
        s.route(PLAN + "save-plan", r -> savePlan(fixedDay(r), r.arr(), "storeGuid"));
        s.route(PLAN + "save-plan-free", r -> savePlan(freeDay(r), r.arr(), "storeGuid"));
        s.code("get_visit_stores", this::visitStores);
        s.code("get_visit_plan", r -> dayPlan(dateDay(r)));
        s.code("submit_visit_plan", r -> savePlan(dateDay(r), r.obj().getJSONArray("stores"), "store_guid"));
    }

    // ------------------------------------------------------------------ track playback

    /**
     * {userid, querydate} -> the positions the employee's phone uploaded that day (pos_uploads, as
     * timer_pos_upload_multi stores them), in time order: [{lat, lng, address, time (ms)}].
     */
    private Object trackLog(Req r) {
        String emp = r.obj().getString("userid");
        String day = r.obj().getString("querydate");
        if (emp == null || emp.isEmpty()) {
            throw ApiException.fail("MISSING_PARAM", "请选择人员");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.store.where("pos_uploads", "emp_guid", emp)) {
            LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(p.getLongValue("upload_time")), Dates.ZONE);
            if (day == null || day.equals(at.format(DATETIME).substring(0, 10))) {
                rows.add(p);
            }
        }
        rows.sort(Comparator.comparing(p -> p.getLongValue("upload_time")));
        JSONArray out = new JSONArray();
        for (JSONObject p : rows) {
            JSONObject o = new JSONObject(true);
            o.put("lat", p.getString("lat"));
            o.put("lng", p.getString("lng"));
            o.put("address", p.getString("address"));
            o.put("time", p.getLongValue("upload_time"));
            out.add(o);
        }
        return out;
    }

    // ------------------------------------------------------------------ file share

    private List<JSONObject> files(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : s.store.rows("file_share_files")) {
            if (r.tenantId() != null && !r.tenantId().equals(f.getString("tenant_id"))) {
                continue;
            }
            if (r.param("category") != null && !r.param("category").equals(f.getString("category"))) {
                continue;
            }
            out.add(f);
        }
        return out;
    }

    /** ?emp_guid=&dept_guid= -> the tags of the shared files, each once: ["tag", ...]. */
    private Object fileTags(Req r) {
        Set<String> tags = new LinkedHashSet<>();
        for (JSONObject f : files(r)) {
            if (f.getString("tag") != null && !f.getString("tag").isEmpty()) {
                tags.add(f.getString("tag"));
            }
        }
        return new JSONArray(new ArrayList<>(tags));
    }

    /** ?category=&tenant_id=&emp_guid=&dept_guid=[&tag=] -> [{guid, title, tag, user, fileId, fileName, fileSize, datatime}], newest first. */
    private Object fileList(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject f : files(r)) {
            if (r.param("tag") == null || r.param("tag").equals(f.getString("tag"))) {
                rows.add(f);
            }
        }
        rows.sort(Comparator.comparing((JSONObject f) -> f.getLongValue("datatime")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject f : rows) {
            JSONObject o = new JSONObject(true);
            o.put("guid", f.getString("guid"));
            o.put("title", f.getString("title"));
            o.put("tag", f.getString("tag"));
            o.put("user", f.getString("user"));
            o.put("fileId", f.getString("file_id"));
            o.put("fileName", f.getString("file_name"));
            o.put("fileSize", f.getLongValue("file_size"));
            o.put("datatime", f.getLongValue("datatime"));
            out.add(o);
        }
        return out;
    }

    /** ?category=&tenant_id=&file_id=&user= -> the file's bytes (its stored text). */
    private Object fileDownload(Req r) {
        String id = r.need("file_id");
        for (JSONObject f : s.store.rows("file_share_files")) {
            if (id.equals(f.getString("file_id"))) {
                String content = f.getString("content") == null ? "" : f.getString("content");
                return Reply.bytes("application/octet-stream", content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return Reply.notFound("文件不存在: " + id);
    }

    // ------------------------------------------------------------------ generic visit plan

    /** One planned day: the employee and where the day sits (plan_type/week/day_num, or a date). */
    private static final class Day {
        String emp;
        int planType;
        int week;
        int dayNum;
        String date;

        boolean holds(JSONObject row) {
            if (!emp.equals(row.getString("emp_guid")) || planType != row.getIntValue("plan_type")) {
                return false;
            }
            if (date != null) {
                return date.equals(row.getString("date_str"));
            }
            return week == row.getIntValue("week") && dayNum == row.getIntValue("day_num");
        }
    }

    private static String needEmp(Req r) {
        String emp = r.param("emp_guid") != null ? r.param("emp_guid") : r.obj().getString("emp_guid");
        if (emp == null || emp.isEmpty()) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: emp_guid");
        }
        return emp;
    }

    private static Day fixedDay(Req r) {
        Day d = new Day();
        d.emp = needEmp(r);
        d.planType = Query.intOf(r.need("plan_type"), 0);
        d.week = Query.intOf(r.need("week"), 0);
        d.dayNum = Query.intOf(r.need("day_num"), 0);
        if (d.planType < 1 || d.planType > 3 || d.week < 1 || d.week > 4 || d.dayNum < 1 || d.dayNum > 7) {
            throw ApiException.fail("BAD_PARAM", "计划周期错误");
        }
        return d;
    }

    private static Day freeDay(Req r) {
        Day d = new Day();
        d.emp = needEmp(r);
        d.planType = 4;
        d.date = r.need("date_str");
        return d;
    }

    /** submit_visit_plan / get_visit_plan: {emp_guid, visit_date}; kept as plan type 5 (by frequency). */
    private static Day dateDay(Req r) {
        Day d = new Day();
        d.emp = needEmp(r);
        d.planType = 5;
        d.date = r.obj().getString("visit_date");
        if (d.date == null || d.date.isEmpty()) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: visit_date");
        }
        return d;
    }

    private List<JSONObject> planRows(String emp) {
        return s.store.where("generic_visit_plans", "emp_guid", emp);
    }

    /** ?emp_guid= -> [{plan_config_type, active}] for each plan type the employee has planned. */
    private Object planList(Req r) {
        String emp = needEmp(r);
        JSONObject active = s.store.get("generic_visit_plan_active", emp);
        Set<Integer> types = new java.util.TreeSet<>();
        for (JSONObject row : planRows(emp)) {
            if (row.getIntValue("plan_type") <= 4) {
                types.add(row.getIntValue("plan_type"));
            }
        }
        if (active != null) {
            types.add(active.getIntValue("plan_type"));
        }
        JSONArray out = new JSONArray();
        for (int t : types) {
            JSONObject o = new JSONObject(true);
            o.put("plan_config_type", t);
            o.put("active", active != null && active.getIntValue("plan_type") == t);
            out.add(o);
        }
        return out;
    }

    /** ?emp_guid=&plan_type= -> the planned days: [{week, day_num, date_str}]. */
    private Object planDetail(Req r) {
        String emp = needEmp(r);
        int type = Query.intOf(r.need("plan_type"), 0);
        Set<String> seen = new LinkedHashSet<>();
        JSONArray out = new JSONArray();
        for (JSONObject row : planRows(emp)) {
            if (row.getIntValue("plan_type") != type) {
                continue;
            }
            String key = row.getIntValue("week") + "/" + row.getIntValue("day_num") + "/" + row.getString("date_str");
            if (seen.add(key)) {
                JSONObject o = new JSONObject(true);
                o.put("week", row.getIntValue("week"));
                o.put("day_num", row.getIntValue("day_num"));
                o.put("date_str", row.getString("date_str"));
                out.add(o);
            }
        }
        return out;
    }

    /** ?emp_guid=&plan_type= (POST): makes that plan type the employee's active one. */
    private Object setActivePlan(Req r) {
        String emp = needEmp(r);
        int type = Query.intOf(r.need("plan_type"), 0);
        JSONObject row = new JSONObject(true);
        row.put("guid", emp);
        row.put("plan_type", type);
        row.put("tenant_id", r.tenantId());
        row.put("active_time", Dates.nowDateTime());
        s.store.insert("generic_visit_plan_active", row);
        return PlatformHandlers.guidOf(row);
    }

    /** A store as the plan screens show it; configNum = how often it is planned in this plan type. */
    private JSONObject storeView(JSONObject st, String emp, int planType, String month) {
        int count = 0;
        for (JSONObject row : planRows(emp)) {
            if (row.getIntValue("plan_type") == planType && st.getString("guid").equals(row.getString("store_guid"))
                    && (month == null || String.valueOf(row.getString("date_str")).startsWith(month))) {
                count++;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("guid", st.getString("guid"));
        o.put("name", st.getString("name"));
        o.put("address", st.getString("address"));
        o.put("lat", st.getString("lat"));
        o.put("lng", st.getString("lng"));
        o.put("storeType", st.getString("store_type"));
        o.put("configNum", count);
        return o;
    }

    private List<JSONObject> empStores(String emp) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject st : s.store.rows("stores")) {
            if (emp.equals(st.getString("dsr_guid")) || emp.equals(st.getString("ts_guid"))
                    || emp.equals(st.getString("dsm_guid")) || emp.equals(st.getString("guide_guid"))) {
                out.add(st);
            }
        }
        return out;
    }

    /** ?emp_guid=&plan_type=[&month=] -> the employee's stores with how often each is planned. */
    private Object planStores(Req r) {
        String emp = needEmp(r);
        int type = Query.intOf(r.need("plan_type"), 0);
        JSONArray out = new JSONArray();
        for (JSONObject st : empStores(emp)) {
            out.add(storeView(st, emp, type, r.param("month")));
        }
        return out;
    }

    /** get_visit_stores {emp_guid, visit_month} -> the employee's stores with their planned count that month. */
    private Object visitStores(Req r) {
        String emp = needEmp(r);
        String month = r.obj().getString("visit_month");
        JSONArray out = new JSONArray();
        for (JSONObject st : empStores(emp)) {
            out.add(storeView(st, emp, 5, month));
        }
        return out;
    }

    /** The stores planned for one day, in visit order; a store already visited that day can't be removed. */
    private Object dayPlan(Day d) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : planRows(d.emp)) {
            if (d.holds(row)) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparingInt(row -> row.getIntValue("sort")));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject st = s.store.get("stores", row.getString("store_guid"));
            if (st == null) {
                continue;
            }
            JSONObject o = storeView(st, d.emp, d.planType, null);
            boolean visited = d.date != null && visited(d.emp, st.getString("guid"), d.date);
            o.put("allowDelete", visited ? 0 : 1);
            out.add(o);
        }
        return out;
    }

    private boolean visited(String emp, String store, String date) {
        for (JSONObject v : s.store.where("visit_records", "store_guid", store)) {
            if (emp.equals(v.getString("emp_guid")) && date.equals(Dates.day(v.getString("visit_date") != null ? v.getString("visit_date") : v.getString("visit_time")))) {
                return true;
            }
        }
        return false;
    }

    /** Replaces the day's stores with the ones sent, in the order sent: [{storeGuid | store_guid}]. */
    private Object savePlan(Day d, JSONArray stores, String key) {
        if (stores == null) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的门店");
        }
        for (JSONObject row : planRows(d.emp)) {
            if (d.holds(row)) {
                s.store.delete("generic_visit_plans", row.getString("guid"));
            }
        }
        JSONArray guids = new JSONArray();
        for (int i = 0; i < stores.size(); i++) {
            String store = stores.getJSONObject(i).getString(key);
            if (s.store.get("stores", store) == null) {
                throw ApiException.fail("NOT_FOUND", "门店不存在: " + store);
            }
            JSONObject row = new JSONObject(true);
            row.put("emp_guid", d.emp);
            row.put("plan_type", d.planType);
            row.put("week", d.week);
            row.put("day_num", d.dayNum);
            row.put("date_str", d.date);
            row.put("store_guid", store);
            row.put("sort", i);
            row.put("create_time", Dates.nowDateTime());
            guids.add(s.store.insert("generic_visit_plans", row).getString("guid"));
        }
        JSONObject out = new JSONObject(true);
        out.put("guids", guids);
        return out;
    }
}
