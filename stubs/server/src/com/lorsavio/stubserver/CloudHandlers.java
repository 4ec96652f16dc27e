// Stand-in for the app's backend (the field-sales server the app talks to): the data service's cloud
// paths (persist and configured queries). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * data-service/persist/v1/insert {tableName, guid, empGuid, tenantId, values, subObjects:[{tableName,
 * values, guid?}], workflow|wf, afterFuncKey} -> {guid[, wfGuid]}; insert_all [same...] -> {guids};
 * update {tableName, guid, values} -> {guid}; update_all [same...] -> {guids}.
 * data-service/query/v1/query_list (a QueryInfo: {key "a,b", tenantId, empGuid, deptGuid,
 * conditions:[{code,op,type,value,value2}], parameters:[{key,value}], vars, pager:{pageNumber,pageSize}})
 * -> {a:[rows], b:[rows]}; query_one -> the first row (null when none).
 * <p>
 * A stored row is the values plus guid, tenant_id, create_emp_guid and create_time when the app did
 * not send them; a sub row also gets parent_guid (the master's guid). A workflow start ("wf" {type,
 * processKey, bizKey, empName, ...}) becomes a process in the workflow store on the row (see
 * WorkflowHandlers.startOnRow); an applicant without a leader is refused before anything is stored.
 * Text the app sends URL-encoded (TextEditRow) is stored decoded, as the app typed it.
 */
final class CloudHandlers {
    private final StubServer s;
    private final PlatformHandlers platform;

    CloudHandlers(StubServer s) {
        this.s = s;
        this.platform = new PlatformHandlers(s);
    }

    void register() {
        s.route("data-service/persist/v1/insert", r -> insertOne(r, r.obj()));
        s.route("data-service/persist/v1/insert_all", this::insertAll);
        s.route("data-service/persist/v1/update", r -> updateOne(r, r.obj()));
        s.route("data-service/persist/v1/update_all", this::updateAll);
        s.route("data-service/query/v1/query_list", this::queryList);
        s.route("data-service/query/v1/query_one", this::queryOne);
    }

    // ------------------------------------------------------------------ persist

    private static String table(JSONObject o) {
        String t = o.getString("tableName");
        if (t == null || t.isEmpty()) {
            throw ApiException.fail("MISSING_TABLE", "缺少表名 tableName");
        }
        return t;
    }

    private JSONObject row(Req r, JSONObject o, String guid) {
        JSONObject row = new JSONObject(true);
        JSONObject values = o.getJSONObject("values");
        if (values != null) {
            row.putAll(textOf(values));
        }
        if (guid != null) {
            row.put("guid", guid);
        }
        String tenant = Req.nonEmpty(o.getString("tenantId"));
        if (tenant == null) {
            tenant = r.tenantId();
        }
        if (!row.containsKey("tenant_id") && tenant != null) {
            row.put("tenant_id", tenant);
        }
        String emp = Req.nonEmpty(o.getString("empGuid"));
        if (emp == null) {
            emp = r.empGuid();
        }
        if (!row.containsKey("create_emp_guid") && emp != null) {
            row.put("create_emp_guid", emp);
        }
        if (!row.containsKey("create_time")) {
            row.put("create_time", Dates.nowDateTime());
        }
        return row;
    }

    /** An encoded text value: what StringUtils.encode gives (URLEncoder's characters, spaces as %20), with an escape. */
    private static final java.util.regex.Pattern ENCODED =
            java.util.regex.Pattern.compile("(?:[A-Za-z0-9.*_-]|%[0-9A-F]{2})*%[0-9A-F]{2}(?:[A-Za-z0-9.*_-]|%[0-9A-F]{2})*");

    /** The values with the text the app sends URL-encoded (TextEditRow) decoded, as the server stores it. */
    private static JSONObject textOf(JSONObject values) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof String && ENCODED.matcher((String) v).matches() ? Req.decode((String) v) : v);
        }
        return out;
    }

    private JSONObject insertOne(Req r, JSONObject o) {
        String table = s.tableFor(table(o));
        if (o.get("workflow") != null || o.get("wf") != null) {
            new WorkflowHandlers(s).leaderOf(Req.nonEmpty(o.getString("empGuid")) != null ? o.getString("empGuid") : r.empGuid());
        }
        JSONObject stored = s.store.insert(table, row(r, o, Req.nonEmpty(o.getString("guid"))));
        String guid = stored.getString("guid");
        JSONArray subs = o.getJSONArray("subObjects");
        if (subs != null) {
            for (Object so : subs) {
                JSONObject sub = (JSONObject) so;
                JSONObject subRow = row(r, sub, Req.nonEmpty(sub.getString("guid")));
                if (!subRow.containsKey("parent_guid")) {
                    subRow.put("parent_guid", guid);
                }
                s.store.insert(s.tableFor(table(sub)), subRow);
            }
        }
        JSONObject out = PlatformHandlers.guidOf(stored);
        JSONObject wf = o.getJSONObject("workflow") != null ? o.getJSONObject("workflow") : o.getJSONObject("wf");
        if (wf != null) {
            out.put("wfGuid", new WorkflowHandlers(s).startOnRow(stored, wf).getString("guid"));
        }
        return out;
    }

    private Object insertAll(Req r) {
        JSONArray arr = r.arr();
        if (arr == null || arr.isEmpty()) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的数据");
        }
        JSONArray guids = new JSONArray();
        for (Object o : arr) {
            guids.add(insertOne(r, (JSONObject) o).getString("guid"));
        }
        JSONObject out = new JSONObject(true);
        out.put("guids", guids);
        return out;
    }

    private JSONObject updateOne(Req r, JSONObject o) {
        String table = s.tableFor(table(o));
        String guid = Req.nonEmpty(o.getString("guid"));
        if (guid == null) {
            throw ApiException.fail("MISSING_GUID", "缺少要修改的数据 guid");
        }
        JSONObject values = o.getJSONObject("values") == null ? new JSONObject(true) : textOf(o.getJSONObject("values"));
        if (!values.containsKey("modify_time")) {
            values.put("modify_time", Dates.nowDateTime());
        }
        JSONObject updated = s.store.update(table, guid, values);
        if (updated == null) {
            throw ApiException.fail("NOT_FOUND", "要修改的数据不存在或已删除");
        }
        return PlatformHandlers.guidOf(updated);
    }

    private Object updateAll(Req r) {
        JSONArray arr = r.arr();
        if (arr == null || arr.isEmpty()) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的数据");
        }
        JSONArray guids = new JSONArray();
        for (Object o : arr) {
            guids.add(updateOne(r, (JSONObject) o).getString("guid"));
        }
        JSONObject out = new JSONObject(true);
        out.put("guids", guids);
        return out;
    }

    // ------------------------------------------------------------------ queries

    private Map<String, String> vars(Req r, JSONObject info) {
        String emp = Req.nonEmpty(info.getString("empGuid"));
        String tenant = Req.nonEmpty(info.getString("tenantId"));
        String dept = Req.nonEmpty(info.getString("deptGuid"));
        Map<String, String> v = Query.vars(s.org, emp != null ? emp : r.empGuid(), tenant != null ? tenant : r.tenantId(), dept);
        for (String list : new String[]{"vars", "parameters"}) {
            JSONArray ps = info.getJSONArray(list);
            if (ps == null) {
                continue;
            }
            for (Object po : ps) {
                JSONObject p = (JSONObject) po;
                putParam(v, p.getString("key"), p.get("value"));
                putParam(v, p.getString("key2"), p.get("value2"));
            }
        }
        return v;
    }

    private static void putParam(Map<String, String> v, String key, Object value) {
        if (key != null && value != null) {
            v.put(key, String.valueOf(value));
        }
    }

    private List<JSONObject> rows(Req r, JSONObject info, String key, boolean all) {
        JSONObject pager = info.getJSONObject("pager");
        int page = all || pager == null ? 0 : Query.intOf(pager.get("pageNumber"), 1);
        int size = all || pager == null ? 0 : Query.intOf(pager.get("pageSize"), 20);
        return s.query.run(platform.mapping("queries", key), vars(r, info), info.getJSONArray("conditions"), page, size);
    }

    private Object queryList(Req r) {
        JSONObject info = r.obj();
        String key = info.getString("key");
        if (key == null || key.isEmpty()) {
            throw ApiException.fail("MISSING_KEY", "Request parameters are empty");
        }
        JSONObject out = new JSONObject(true);
        for (String k : key.split(",")) {
            out.put(k.trim(), new JSONArray(new ArrayList<>(rows(r, info, k.trim(), false))));
        }
        return out;
    }

    private Object queryOne(Req r) {
        JSONObject info = r.obj();
        String key = info.getString("key");
        if (key == null || key.isEmpty()) {
            throw ApiException.fail("MISSING_KEY", "Request parameters are empty");
        }
        List<JSONObject> rows = rows(r, info, key, true);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
