// Stand-in for the app's backend (the field-sales server the app talks to): the generic platform
// interfaces {base}/{featureCode}/{code}.m. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * query_data / query_biz_data / query_data2 {key, condition, pager:{page,size}} -> [rows];
 * query_inc_update {key, timestamp, page, condition} -> {gtime, data} (pages of 2000);
 * insert_table_row {code, data} -> {guid}; update_table_row {code, guid, version, data} -> {guid};
 * delete_table_row {code, guid}; insert_multi_table_row {code, data:[...]} -> {guids};
 * insert_table_mt / insert_table_mt_batch {m:{code, data}, t:{code, data:[...]}} -> {guid, guids};
 * except_data_upload (stored); query_data key data_update_control -> [{code, version_num, type}];
 * query_data_mt {key, condition} -> {m: the first row of the key's query, or null}.
 */
final class PlatformHandlers {
    static final int INC_PAGE_SIZE = 2000;

    private final StubServer s;

    PlatformHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.code("query_data", this::queryData);
        s.code("query_biz_data", this::queryData);
        s.code("query_data2", this::queryData);
        s.code("query_inc_update", this::queryInc);
        s.code("insert_table_row", this::insertRow);
        s.code("update_table_row", this::updateRow);
        s.code("delete_table_row", this::deleteRow);
        s.code("insert_multi_table_row", this::insertMulti);
        s.code("insert_table_mt", this::insertMt);
        s.code("insert_table_mt_batch", this::insertMt);
        s.code("except_data_upload", this::exceptData);
        s.code("query_data_mt", this::queryDataMt);
    }

    /** Variables for the caller of a platform interface, plus the request's extra keys. */
    private Map<String, String> vars(Req r) {
        Map<String, String> v = Query.vars(s.org, r.empGuid(), r.tenantId(), null);
        for (Map.Entry<String, Object> e : r.obj().entrySet()) {
            Object val = e.getValue();
            if (val != null && !(val instanceof JSONObject) && !(val instanceof JSONArray) && !v.containsKey(e.getKey())) {
                v.put(e.getKey(), String.valueOf(val));
            }
        }
        return v;
    }

    /**
     * The mapping of a query key; without one, a key naming a held table reads that table (rows of
     * the caller's tenant).
     */
    JSONObject mapping(String section, String key) {
        JSONObject m = s.section(section).getJSONObject(key);
        if (m == null && s.store.hasTable(s.tableFor(key)) && !"login_sessions".equals(s.tableFor(key))) {
            m = new JSONObject(true);
            m.put("table", s.tableFor(key));
            JSONObject where = new JSONObject(true);
            where.put("tenant_id", "${tenant_id}");
            m.put("where", where);
        }
        if (m == null) {
            throw ApiException.fail("NO_QUERY", "服务端没有配置查询: " + key);
        }
        return m;
    }

    private Object queryData(Req r) throws Exception {
        JSONObject q = r.obj();
        String key = q.getString("key");
        if (key == null || key.isEmpty()) {
            throw ApiException.fail("MISSING_KEY", "请求接口为空");
        }
        if ("data_update_control".equals(key)) {
            return dataVersions();
        }
        if (s.queryKeys.containsKey(key)) {
            return s.queryKeys.get(key).handle(r);
        }
        JSONObject pager = q.getJSONObject("pager");
        int page = pager == null ? 0 : Query.intOf(pager.get("page"), 0);
        int size = pager == null ? 0 : Query.intOf(pager.get("size"), 20);
        List<JSONObject> rows = s.query.run(mapping("queries", key), vars(r), q.getJSONArray("condition"), page, size);
        return new JSONArray(new java.util.ArrayList<>(rows));
    }

    private Object queryDataMt(Req r) throws Exception {
        JSONObject q = r.obj();
        String key = q.getString("key");
        if (key == null || key.isEmpty()) {
            throw ApiException.fail("MISSING_KEY", "请求接口为空");
        }
        List<JSONObject> rows = s.query.run(mapping("queries", key), vars(r), q.getJSONArray("condition"), 0, 0);
        JSONObject out = new JSONObject(true);
        out.put("m", rows.isEmpty() ? null : rows.get(0));
        return out;
    }

    /** One row per data code in mappings "versions": the code's version rises with every write to its tables. */
    JSONArray dataVersions() {
        JSONArray out = new JSONArray();
        JSONObject versions = s.section("versions");
        for (String code : versions.keySet()) {
            int n = 1;
            JSONArray tables = versions.getJSONArray(code);
            for (Object t : tables) {
                n += s.store.writeCount(String.valueOf(t));
            }
            JSONObject row = new JSONObject(true);
            row.put("code", code);
            row.put("version_num", n);
            row.put("type", "data");
            out.add(row);
        }
        return out;
    }

    private Object queryInc(Req r) {
        JSONObject q = r.obj();
        String key = q.getString("key");
        if (key == null || key.isEmpty()) {
            throw ApiException.fail("MISSING_KEY", "请求接口为空");
        }
        long since = q.getLongValue("timestamp");
        int page = q.containsKey("page") ? Query.intOf(q.get("page"), 1) : -1;
        return s.query.increments(mapping("increments", key), vars(r), q.getJSONArray("condition"), since, page, INC_PAGE_SIZE);
    }

    /** Fields every stored platform row gets when the app did not send them. */
    private JSONObject withDefaults(Req r, JSONObject data) {
        JSONObject row = new JSONObject(true);
        if (data != null) {
            row.putAll(data);
        }
        if (!row.containsKey("tenant_id") && r.tenantId() != null) {
            row.put("tenant_id", r.tenantId());
        }
        if (!row.containsKey("create_time")) {
            row.put("create_time", Dates.nowDateTime());
        }
        return row;
    }

    private static String needCode(JSONObject q) {
        String code = q.getString("code");
        if (code == null || code.isEmpty()) {
            throw ApiException.fail("MISSING_CODE", "缺少表单编码 code");
        }
        return code;
    }

    private Object insertRow(Req r) {
        JSONObject q = r.obj();
        String table = s.tableFor(needCode(q));
        JSONObject data = q.getJSONObject("data");
        if (data == null) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的数据");
        }
        JSONObject row = withDefaults(r, data);
        if (q.getString("guid") != null && !row.containsKey("guid")) {
            row.put("guid", q.getString("guid"));
        }
        JSONObject stored = s.store.insert(table, row);
        return guidOf(stored);
    }

    private Object updateRow(Req r) {
        JSONObject q = r.obj();
        String table = s.tableFor(needCode(q));
        String guid = q.getString("guid");
        if (guid == null || guid.isEmpty()) {
            guid = q.getJSONObject("data") == null ? null : q.getJSONObject("data").getString("guid");
        }
        JSONObject updated = s.store.update(table, guid, q.getJSONObject("data"));
        if (updated == null) {
            throw ApiException.fail("NOT_FOUND", "要修改的数据不存在或已删除");
        }
        return guidOf(updated);
    }

    private Object deleteRow(Req r) {
        JSONObject q = r.obj();
        String table = s.tableFor(needCode(q));
        if (!s.store.delete(table, q.getString("guid"))) {
            throw ApiException.fail("NOT_FOUND", "要删除的数据不存在或已删除");
        }
        return guidOf(q);
    }

    private Object insertMulti(Req r) {
        JSONObject q = r.obj();
        String table = s.tableFor(needCode(q));
        JSONArray data = q.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的数据");
        }
        JSONArray guids = new JSONArray();
        for (Object o : data) {
            guids.add(s.store.insert(table, withDefaults(r, (JSONObject) o)).getString("guid"));
        }
        JSONObject out = new JSONObject(true);
        out.put("guids", guids);
        return out;
    }

    /** Master row plus sub rows; each sub row gets parent_guid = the master's guid unless it has one. */
    private Object insertMt(Req r) {
        JSONObject q = r.obj();
        JSONObject m = q.getJSONObject("m");
        JSONObject t = q.getJSONObject("t");
        if (m == null || m.getJSONObject("data") == null) {
            throw ApiException.fail("MISSING_DATA", "没有要保存的主表数据");
        }
        JSONObject master = withDefaults(r, m.getJSONObject("data"));
        String prefix = m.getString("auto_num_prefix");
        if (prefix != null && !prefix.isEmpty() && !master.containsKey("auto_num")) {
            master.put("auto_num", prefix + Dates.today().toString().replace("-", "")
                    + String.format("%04d", s.store.rows(s.tableFor(needCode(m))).size() + 1));
        }
        JSONObject stored = s.store.insert(s.tableFor(needCode(m)), master);
        JSONArray guids = new JSONArray();
        if (t != null && t.getJSONArray("data") != null) {
            String subTable = s.tableFor(needCode(t));
            for (Object o : t.getJSONArray("data")) {
                JSONObject sub = withDefaults(r, (JSONObject) o);
                if (!sub.containsKey("parent_guid")) {
                    sub.put("parent_guid", stored.getString("guid"));
                }
                guids.add(s.store.insert(subTable, sub).getString("guid"));
            }
        }
        JSONObject out = guidOf(stored);
        out.put("guids", guids);
        return out;
    }

    /** Error reports the app posts after a failed request: kept in table except_data. */
    private Object exceptData(Req r) {
        JSONObject row = new JSONObject(true);
        row.put("guid", r.param("guid") == null ? Store.newGuid() : r.param("guid"));
        row.put("emp_guid", r.empGuid());
        row.put("tenant_id", r.tenantId());
        row.put("data", r.json);
        row.put("receive_time", Dates.nowDateTime());
        return guidOf(s.store.insert("except_data", row));
    }

    static JSONObject guidOf(JSONObject row) {
        JSONObject out = new JSONObject(true);
        out.put("guid", row.getString("guid"));
        return out;
    }
}
