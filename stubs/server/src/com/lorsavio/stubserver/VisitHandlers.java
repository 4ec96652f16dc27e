// Stand-in for the app's backend (the field-sales server the app talks to): store visits (today's
// plan, beginning and ending a visit, what the visit screen loads) and visit summaries. Not part of
// the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Visits: table visit_records, one row per visit {guid (made by the app), emp_guid, store_guid,
 * visit_date, visit_time (= start_time), the begin data (start_lat/lng, start_address,
 * start_dist_span, start_img, is_plan, ...), then at the end the end data (end_time, end_lat/lng,
 * end_dist_span, end_img, end_remark, visit_duration in minutes, visit_steps "a,b", chance_point,
 * mobile_visit_log, loc_points, after) and step_records: [{table, guid}] of the step forms submitted
 * with this visit_guid}.
 * <ul>
 * <li>pssing-biz/v2/q-sfa-visit-plan?emp_guid=, q-sfa-visit-plan-for-bs-ts?ts_guid= -> today's planned
 *     stores of the employee (bs_visit_plan / sfa_visit_plan): [{guid (store), name, visitTime, visited}]</li>
 * <li>query_data q_sfa_visit_plan, q_sfa_visit_plan_for_bs_ts (the caller's plans), q_sfa_visit_plan_for_bs_dsm
 *     (the caller's team's), condition visit_date -> [{guid (store), emp_guid, visit_date}]</li>
 * <li>begin_visit {guid, emp_guid, store_guid, visit_date, start_time, ...} -> {guid, data_time (ms)} (the same
 *     guid again replaces the visit)</li>
 * <li>end_visit {guid, data:{end_*, visit_duration, visit_steps, ...}, data2:{chance_point, store_guid},
 *     mobile_visit_log, loc_points, after} -> {guid}; unknown guid: "拜访记录不存在"; the chance point
 *     also goes to bs_chance_point</li>
 * <li>passing_update_store_image {code, guid (store), data:{image}, bs_store_image_apply:{...}} -> {guid}: the
 *     store's image changes, the change goes to bs_store_image_apply</li>
 * <li>get_store_import_info {store_guid} -> {q_chance_point:[the store's last chance point],
 *     q_history_visit_remark:[the store's last ended visit with an end_remark]}</li>
 * </ul>
 * Summaries: table visit_summaries {guid, tenantId, storeGuid, storeName, visitGuid, empGuid, empName,
 * submitEmpPostName, painInfo, saleImprovePlan, dataTime, auditStatus 待审核|通过|未通过, comments,
 * handleEmpGuid, handleEmpName, handleEmpPostName (the submitter's leader)}; their customers in
 * visit_summary_customers and store figures in visit_summary_sales (visitSummaryGuid).
 * <ul>
 * <li>pssing-biz/visit-summary/dsr-submit, ts-submit (JSON {storeGuid, storeName, visitGuid, empGuid,
 *     empName, painInfo, saleImprovePlan, cusInfo:[...], saleInfo:[...]}) -> {guid}</li>
 * <li>pssing-biz/visit-summary/list?start_date=&end_date=&submit_emp_guid=|handle_emp_guid= -> the
 *     summaries of those days, newest first</li>
 * <li>pssing-biz/visit-summary/audit?guid=&audit_status=&comments= -> {guid}; a summary already audited:
 *     "该总结已审核"</li>
 * <li>pssing-biz/visit-summary/last?emp_id=&store_id= -> the employee's last summary of the store with its
 *     cusInfo, or null</li>
 * <li>pssing-biz/visit-summary/list/cus-info, list/sale-info?visit_summary_guid= -> its customers / store
 *     figures</li>
 * </ul>
 */
final class VisitHandlers {
    static final String VISITS = "visit_records";
    static final String SUMMARIES = "visit_summaries";
    private static final String PENDING = "待审核";

    private final StubServer s;

    VisitHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/v2/q-sfa-visit-plan", r -> todaysPlan(r.need("emp_guid")));
        s.route("pssing-biz/v2/q-sfa-visit-plan-for-bs-ts", r -> todaysPlan(r.need("ts_guid")));
        s.queryKeys.put("q_sfa_visit_plan", r -> dayPlan(r, Collections.singleton(r.empGuid())));
        s.queryKeys.put("q_sfa_visit_plan_for_bs_ts", r -> dayPlan(r, Collections.singleton(r.empGuid())));
        s.queryKeys.put("q_sfa_visit_plan_for_bs_dsm", r -> dayPlan(r, s.org.team(r.empGuid())));
        s.code("begin_visit", this::beginVisit);
        s.code("end_visit", this::endVisit);
        s.code("get_store_import_info", this::storeImportInfo);
        s.code("passing_update_store_image", this::updateStoreImage);
        s.route("pssing-biz/visit-summary/dsr-submit", this::submitSummary);
        s.route("pssing-biz/visit-summary/ts-submit", this::submitSummary);
        s.route("pssing-biz/visit-summary/list", this::summaries);
        s.route("pssing-biz/visit-summary/audit", this::audit);
        s.route("pssing-biz/visit-summary/last", this::lastSummary);
        s.route("pssing-biz/visit-summary/list/cus-info", r -> ofSummary("visit_summary_customers", r));
        s.route("pssing-biz/visit-summary/list/sale-info", r -> ofSummary("visit_summary_sales", r));
    }

    // ------------------------------------------------------------------ visits

    private Object todaysPlan(String emp) {
        String today = Dates.today().toString();
        JSONArray out = new JSONArray();
        for (String[] p : new YumHandlers(s).plannedVisits(Collections.singleton(emp), Dates.today(), Dates.today())) {
            JSONObject store = s.store.get("stores", p[1]);
            JSONObject o = new JSONObject(true);
            o.put("guid", p[1]);
            o.put("name", store == null ? null : store.getString("name"));
            o.put("visitTime", p[2]);
            o.put("visited", visitOf(emp, p[1], today) != null);
            out.add(o);
        }
        return out;
    }

    /** query_data q_sfa_visit_plan*: the planned stores of these planners on the condition's visit_date (else today). */
    private Object dayPlan(Req r, java.util.Set<String> planners) {
        LocalDate day = Dates.today();
        JSONArray conditions = r.obj().getJSONArray("condition");
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            if ("visit_date".equals(conditions.getJSONObject(i).getString("code"))) {
                day = LocalDate.parse(Dates.day(conditions.getJSONObject(i).getString("value")));
            }
        }
        JSONArray out = new JSONArray();
        for (String[] p : new YumHandlers(s).plannedVisits(planners, day, day)) {
            JSONObject o = new JSONObject(true);
            o.put("guid", p[1]);
            o.put("emp_guid", p[0]);
            o.put("visit_date", p[2]);
            out.add(o);
        }
        return out;
    }

    private JSONObject visitOf(String emp, String store, String day) {
        for (JSONObject v : s.store.where(VISITS, "store_guid", store)) {
            if (emp.equals(v.getString("emp_guid")) && day.equals(Dates.day(v.get("visit_date")))) {
                return v;
            }
        }
        return null;
    }

    private Object beginVisit(Req r) {
        JSONObject o = r.obj();
        String guid = Req.nonEmpty(o.getString("guid"));
        String emp = Req.nonEmpty(o.getString("emp_guid"));
        String store = Req.nonEmpty(o.getString("store_guid"));
        if (guid == null || emp == null || store == null) {
            throw ApiException.fail("MISSING_PARAM", "拜访数据不完整");
        }
        String day = o.getString("visit_date") != null ? Dates.day(o.getString("visit_date")) : Dates.today().toString();
        JSONObject row = new JSONObject(true);
        row.putAll(o);
        row.remove("before");
        row.put("visit_date", day);
        row.put("visit_time", o.getString("start_time"));
        if (row.get("tenant_id") == null) {
            row.put("tenant_id", r.tenantId());
        }
        s.store.insert(VISITS, row);
        JSONObject out = PlatformHandlers.guidOf(row);
        out.put("data_time", System.currentTimeMillis());
        return out;
    }

    private Object endVisit(Req r) {
        JSONObject o = r.obj();
        String guid = Req.nonEmpty(o.getString("guid"));
        JSONObject visit = guid == null ? null : s.store.get(VISITS, guid);
        if (visit == null) {
            throw ApiException.fail("NO_VISIT", "拜访记录不存在");
        }
        JSONObject v = new JSONObject(true);
        if (o.getJSONObject("data") != null) {
            v.putAll(o.getJSONObject("data"));
        }
        JSONObject data2 = o.getJSONObject("data2");
        String chance = data2 == null ? null : Req.nonEmpty(data2.getString("chance_point"));
        v.put("chance_point", chance);
        v.put("mobile_visit_log", o.getString("mobile_visit_log"));
        v.put("loc_points", o.getJSONArray("loc_points"));
        v.put("after", o.getJSONArray("after"));
        v.put("step_records", stepRecords(guid));
        s.store.update(VISITS, guid, v);
        if (chance != null) {
            JSONObject cp = new JSONObject(true);
            cp.put("tenant_id", visit.getString("tenant_id"));
            cp.put("store_guid", visit.getString("store_guid"));
            cp.put("emp_guid", visit.getString("emp_guid"));
            cp.put("visit_guid", guid);
            cp.put("chance_point", chance);
            cp.put("create_time", Dates.nowDateTime());
            s.store.insert("bs_chance_point", cp);
        }
        return PlatformHandlers.guidOf(visit);
    }

    /** The step forms stored with this visit_guid, in any table: [{table, guid}]. */
    private JSONArray stepRecords(String visitGuid) {
        JSONArray out = new JSONArray();
        for (String table : s.store.tableNames()) {
            if (VISITS.equals(table)) {
                continue;
            }
            for (JSONObject row : s.store.where(table, "visit_guid", visitGuid)) {
                JSONObject ref = new JSONObject(true);
                ref.put("table", table);
                ref.put("guid", row.getString("guid"));
                out.add(ref);
            }
        }
        return out;
    }

    /**
     * passing_update_store_image {code: the store table, guid: the store, data:{image, name},
     * bs_store_image_apply:{emp_guid, store_guid, image, audit_remark, ...}} (the photo as a file part)
     * -> {guid}: the store gets the image, the change is recorded in bs_store_image_apply.
     */
    private Object updateStoreImage(Req r) {
        JSONObject o = r.obj();
        String table = s.tableFor(o.getString("code"));
        String guid = Req.nonEmpty(o.getString("guid"));
        if (guid == null || s.store.get(table, guid) == null) {
            throw ApiException.fail("NOT_FOUND", "门店不存在");
        }
        JSONObject data = o.getJSONObject("data");
        JSONObject v = new JSONObject(true);
        v.put("image", data == null ? null : data.getString("image"));
        s.store.update(table, guid, v);
        JSONObject apply = o.getJSONObject("bs_store_image_apply");
        if (apply != null) {
            JSONObject row = new JSONObject(true);
            row.putAll(apply);
            row.put("tenant_id", r.tenantId());
            row.put("create_time", Dates.nowDateTime());
            s.store.insert("bs_store_image_apply", row);
        }
        JSONObject out = new JSONObject(true);
        out.put("guid", guid);
        return out;
    }

    private Object storeImportInfo(Req r) {
        String store = r.obj().getString("store_guid");
        JSONObject out = new JSONObject(true);
        List<JSONObject> points = s.store.where("bs_chance_point", "store_guid", store);
        Query.sort(points, "create_time desc");
        out.put("q_chance_point", new JSONArray(new ArrayList<>(points.isEmpty() ? points : points.subList(0, 1))));
        JSONArray remark = new JSONArray();
        List<JSONObject> visits = s.store.where(VISITS, "store_guid", store);
        Query.sort(visits, "end_time desc");
        for (JSONObject v : visits) {
            if (Req.nonEmpty(v.getString("end_remark")) != null) {
                remark.add(v);
                break;
            }
        }
        out.put("q_history_visit_remark", remark);
        return out;
    }

    // ------------------------------------------------------------------ summaries

    private Object submitSummary(Req r) {
        JSONObject o = r.obj();
        String emp = Req.nonEmpty(o.getString("empGuid"));
        JSONObject e = emp == null ? null : s.org.employee(emp);
        if (e == null) {
            throw ApiException.fail("NOT_FOUND", "人员不存在");
        }
        if (Req.nonEmpty(o.getString("painInfo")) == null || Req.nonEmpty(o.getString("saleImprovePlan")) == null) {
            throw ApiException.fail("MISSING_PARAM", "请填写痛点需求和售点改进方案");
        }
        JSONObject row = new JSONObject(true);
        row.putAll(o);
        row.remove("cusInfo");
        row.remove("saleInfo");
        row.put("submitEmpPostName", e.getString("main_post_name"));
        row.put("dataTime", Dates.nowDateTime());
        row.put("auditStatus", PENDING);
        JSONObject leader = s.org.employee(e.getString("leader_guid"));
        if (leader != null) {
            row.put("handleEmpGuid", leader.getString("guid"));
            row.put("handleEmpName", leader.getString("name"));
            row.put("handleEmpPostName", leader.getString("main_post_name"));
        }
        String guid = s.store.insert(SUMMARIES, row).getString("guid");
        for (String part : new String[]{"cusInfo", "saleInfo"}) {
            JSONArray items = o.getJSONArray(part);
            if (items == null) {
                continue;
            }
            for (Object item : items) {
                JSONObject sub = new JSONObject(true);
                sub.putAll((JSONObject) item);
                sub.put("visitSummaryGuid", guid);
                s.store.insert("cusInfo".equals(part) ? "visit_summary_customers" : "visit_summary_sales", sub);
            }
        }
        return guid;
    }

    private Object summaries(Req r) {
        String field = r.param("submit_emp_guid") != null ? "empGuid" : "handleEmpGuid";
        String emp = r.param("submit_emp_guid") != null ? r.param("submit_emp_guid") : r.need("handle_emp_guid");
        String from = r.param("start_date");
        String to = r.param("end_date");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : s.store.where(SUMMARIES, field, emp)) {
            String day = Dates.day(row.getString("dataTime"));
            if ((from == null || day.compareTo(Dates.day(from)) >= 0) && (to == null || day.compareTo(Dates.day(to)) <= 0)) {
                out.add(Store.visible(row));
            }
        }
        Query.sort(out, "dataTime desc");
        return new JSONArray(new ArrayList<>(out));
    }

    private Object audit(Req r) {
        JSONObject row = s.store.get(SUMMARIES, r.need("guid"));
        if (row == null) {
            throw ApiException.fail("NOT_FOUND", "拜访总结不存在");
        }
        if (!PENDING.equals(row.getString("auditStatus"))) {
            throw ApiException.fail("AUDITED", "该总结已审核");
        }
        JSONObject v = new JSONObject(true);
        v.put("auditStatus", r.need("audit_status"));
        v.put("comments", r.param("comments"));
        v.put("auditTime", Dates.nowDateTime());
        s.store.update(SUMMARIES, row.getString("guid"), v);
        return PlatformHandlers.guidOf(row);
    }

    private Object lastSummary(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : s.store.where(SUMMARIES, "empGuid", r.need("emp_id"))) {
            if (row.getString("storeGuid") != null && row.getString("storeGuid").equals(r.param("store_id"))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return null;
        }
        Query.sort(rows, "dataTime desc");
        JSONObject out = Store.visible(rows.get(0));
        out.put("cusInfo", JSON.toJSONString(ofSummary("visit_summary_customers", out.getString("guid"))));
        return out;
    }

    private Object ofSummary(String table, Req r) {
        return ofSummary(table, r.need("visit_summary_guid"));
    }

    private JSONArray ofSummary(String table, String summary) {
        JSONArray out = new JSONArray();
        for (JSONObject row : s.store.where(table, "visitSummaryGuid", summary)) {
            out.add(Store.visible(row));
        }
        return out;
    }
}
