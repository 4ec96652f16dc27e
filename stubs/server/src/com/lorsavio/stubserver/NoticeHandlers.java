// Stand-in for the app's backend: notices pushed to chosen regions, posts and people, and their read
// state. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A notice is a row of sfa_notice (the app inserts it through data-service/persist). Pushing it
 * gives each recipient a row of sfa_notice_reader {notice_guid, emp_guid, read_status 0|1, read_time};
 * the query get_emp_notice (mappings) answers the caller's rows joined with their notice.
 * Regions are the departments of dept_type "region"; an employee belongs to the region above its
 * department, with its main post. Each recipient also gets a push (HtmlPage: title, abstract, the
 * notice's page sfa/notice/showContent.mvc?guid=, which answers the notice as HTML).
 */
final class NoticeHandlers {
    private final StubServer s;

    NoticeHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/notice/tree-nodes/region", this::regions);
        s.route("pssing-biz/notice/tree-nodes/positions", this::positions);
        s.route("pssing-biz/notice/tree-nodes/emps", this::emps);
        s.code("push_notice", this::push);
        s.code("change_notice_reader", this::read);
        s.route("sfa/notice/showContent.mvc", r -> page(r.need("guid")));
        s.route("pssing-biz/feedback-html5/notice.html", r -> page(r.need("notice_guid")));
    }

    private static List<String> ids(String list) {
        return list == null || list.isEmpty() ? java.util.Collections.emptyList() : Arrays.asList(list.split(","));
    }

    private static JSONObject node(String guid, String name, String parentGuid, boolean root) {
        JSONObject o = new JSONObject(true);
        o.put("guid", guid);
        o.put("name", name);
        o.put("parentGuid", parentGuid);
        o.put("isRoot", root ? 1 : 0);
        return o;
    }

    /** ?emp_id= -> the regions of the caller's (or emp_id's) tenant: [{guid, name, parentGuid "", isRoot 1, iconSkin "dept"}]. */
    private Object regions(Req r) {
        JSONArray out = new JSONArray();
        JSONObject emp = s.org.employee(r.param("emp_id"));
        String tenant = r.tenantId() != null || emp == null ? r.tenantId() : emp.getString("tenant_id");
        for (JSONObject d : s.store.where("departments", "dept_type", "region")) {
            if (java.util.Objects.equals(d.getString("tenant_id"), tenant)) {
                out.add(node(d.getString("guid"), d.getString("name"), "", true).fluentPut("iconSkin", "dept"));
            }
        }
        return out;
    }

    /** The enabled employees in these regions (any region when null), by guid. */
    private Map<String, JSONObject> inRegions(List<String> regions, List<String> posts) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject e : s.store.rows("employees")) {
            JSONObject region = s.org.deptOfType(e, "region");
            if (Org.enabled(e) && region != null && regions.contains(region.getString("guid"))
                    && (posts == null || posts.contains(e.getString("main_post_id")))) {
                out.put(e.getString("guid"), e.fluentPut("_region", region));
            }
        }
        return out;
    }

    /** ?region_id=a,b -> the main posts of the employees there, each once: [{guid, name, parentGuid "", isRoot 1}]. */
    private Object positions(Req r) {
        Map<String, JSONObject> posts = new LinkedHashMap<>();
        for (JSONObject e : inRegions(ids(r.param("region_id")), null).values()) {
            posts.putIfAbsent(e.getString("main_post_id"), node(e.getString("main_post_id"), e.getString("main_post_name"), "", true));
        }
        return new JSONArray(new java.util.ArrayList<>(posts.values()));
    }

    /**
     * ?region_id=a,b&amp;post_id=x,y -> a tree: each region as a root dept node, under it its employees
     * with those posts {guid, name, mobile, parentGuid (the region), iconSkin "user"}.
     */
    private Object emps(Req r) {
        JSONArray out = new JSONArray();
        Map<String, JSONObject> regions = new LinkedHashMap<>();
        for (JSONObject e : inRegions(ids(r.param("region_id")), ids(r.param("post_id"))).values()) {
            JSONObject region = e.getJSONObject("_region");
            if (regions.putIfAbsent(region.getString("guid"), region) == null) {
                out.add(node(region.getString("guid"), region.getString("name"), "", true).fluentPut("iconSkin", "dept"));
            }
            out.add(node(e.getString("guid"), e.getString("name"), region.getString("guid"), false)
                    .fluentPut("iconSkin", "user").fluentPut("mobile", e.getString("mobile")));
        }
        return out;
    }

    /** push_notice {guid (the notice), type, result "emp,emp", mobiles} -> {guid}; the notice becomes 已推送. */
    private Object push(Req r) {
        JSONObject q = r.obj();
        JSONObject notice = s.store.get("sfa_notice", q.getString("guid"));
        if (notice == null) {
            throw ApiException.fail("NOT_FOUND", "通知不存在或已删除");
        }
        List<String> emps = ids(q.getString("result"));
        if (emps.isEmpty()) {
            throw ApiException.fail("NO_RECEIVER", "请选择人员！");
        }
        for (String emp : emps) {
            JSONObject row = new JSONObject(true);
            row.put("notice_guid", notice.getString("guid"));
            row.put("emp_guid", emp);
            row.put("tenant_id", notice.getString("tenant_id"));
            row.put("read_status", 0);
            s.store.insert("sfa_notice_reader", row);
        }
        long now = System.currentTimeMillis();
        JSONObject page = new JSONObject(true);
        page.put("title", notice.getString("title"));
        page.put("info", notice.getString("abstracts"));
        page.put("url", s.getBaseUrl() + "sfa/notice/showContent.mvc?guid=" + notice.getString("guid"));
        page.put("createTime", now);
        JSONObject info = new JSONObject(true);
        info.put("type", "HtmlPage");
        info.put("title", notice.getString("title"));
        info.put("content", page.toJSONString());
        for (String emp : emps) {
            ImHandlers.queuePush(s.store, emp, Store.newGuid(), info);
        }
        JSONObject pushed = new JSONObject(true);
        pushed.put("push_status", "已推送");
        pushed.put("push_time", Dates.nowDateTime());
        s.store.update("sfa_notice", notice.getString("guid"), pushed);
        return new JSONObject(true).fluentPut("guid", notice.getString("guid"));
    }

    /**
     * sfa/notice/showContent.mvc?guid= (the push's page) and pssing-biz/feedback-html5/notice.html?notice_guid=
     * (查看 of a pushed notice): the notice as a page (its title, then its content, which is HTML).
     */
    private Object page(String guid) {
        JSONObject notice = s.store.get("sfa_notice", guid);
        if (notice == null) {
            return Reply.notFound("通知不存在或已删除");
        }
        String title = String.valueOf(notice.getString("title")).replace("&", "&amp;").replace("<", "&lt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + (notice.getString("content") == null ? "" : notice.getString("content")) + "</body></html>";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** change_notice_reader {notice_guid "a,b"}: the caller has read these notices -> {count}. */
    private Object read(Req r) {
        List<String> notices = ids(r.obj().getString("notice_guid"));
        int n = 0;
        for (JSONObject row : s.store.where("sfa_notice_reader", "emp_guid", r.empGuid())) {
            if (notices.contains(row.getString("notice_guid"))) {
                JSONObject read = new JSONObject(true);
                read.put("read_status", 1);
                read.put("read_time", Dates.nowDateTime());
                s.store.update("sfa_notice_reader", row.getString("guid"), read);
                n++;
            }
        }
        return new JSONObject(true).fluentPut("count", n);
    }
}
