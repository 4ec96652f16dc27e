// Stand-in for the app's backend (the field-sales server the app talks to): the data service's
// server-configured forms (comm-form) and the H5 forms' record fetch. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * data-service/comm-form/get-config?form_guid= -> {items:[row configs], rules:{code:[{fn,p1,p2,message}]}}
 * from table comm_form_configs (guid = form guid; "table" names where the form's records go, else
 * the mappings "tables" alias of the form guid, else comm_form_data).
 * data-service/comm-form/insert (form fields tenant_id, user_guid, dept_guid, form_guid, data_json,
 * access?) -> {guid}; the record is data_json plus form_guid, tenant_id, user_guid, dept_guid,
 * create_time and data_time (ms) when missing.
 * data-service/comm-form/update (same fields; data_json.guid names the record) -> {guid}.
 * data-service/comm-form/fetch?form_guid=&guid= -> the record.
 * data-service/h5-form/biz/fetch?form_guid=&data_guid= -> {model: the record}.
 * data-service/comm-form/query {form_guid, tenant_id, conditions:[{code, op, value, value2}]} -> the
 * form's records of that tenant that meet the conditions (as Query reads them; a date-only upper
 * bound of "between" takes in that whole day), in stored order.
 */
final class FormHandlers {
    private final StubServer s;

    FormHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("data-service/comm-form/get-config", this::getConfig);
        s.route("data-service/comm-form/insert", this::insert);
        s.route("data-service/comm-form/update", this::update);
        s.route("data-service/comm-form/fetch", r -> fetch(r, r.need("guid")));
        s.route("data-service/h5-form/biz/fetch", this::bizFetch);
        s.route("data-service/comm-form/query", this::query);
    }

    private JSONObject config(String formGuid) {
        JSONObject cfg = s.store.get("comm_form_configs", formGuid);
        if (cfg == null) {
            throw ApiException.fail("NO_FORM", "表单不存在: " + formGuid);
        }
        return cfg;
    }

    private String table(String formGuid) {
        String t = Req.nonEmpty(config(formGuid).getString("table"));
        if (t == null) {
            t = s.section("tables").getString(formGuid);
        }
        return t == null ? "comm_form_data" : t;
    }

    private Object getConfig(Req r) {
        JSONObject cfg = config(r.need("form_guid"));
        JSONObject out = new JSONObject(true);
        out.put("items", cfg.getJSONArray("items"));
        out.put("rules", cfg.getJSONObject("rules") == null ? new JSONObject(true) : cfg.getJSONObject("rules"));
        return out;
    }

    private JSONObject data(Req r) {
        String text = r.need("data_json");
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw ApiException.fail("BAD_JSON", "data_json 格式错误");
        }
    }

    private Object insert(Req r) {
        String formGuid = r.need("form_guid");
        JSONObject row = new JSONObject(true);
        row.putAll(data(r));
        row.put("form_guid", formGuid);
        putIfMissing(row, "tenant_id", r.tenantId());
        putIfMissing(row, "user_guid", r.param("user_guid"));
        putIfMissing(row, "dept_guid", r.param("dept_guid"));
        putIfMissing(row, "create_time", Dates.nowDateTime());
        putIfMissing(row, "data_time", System.currentTimeMillis());
        JSONObject stored = s.store.insert(table(formGuid), row);
        JSONObject out = new JSONObject(true);
        out.put("guid", stored.getString("guid"));
        return out;
    }

    private Object update(Req r) {
        String formGuid = r.need("form_guid");
        JSONObject values = data(r);
        String guid = Req.nonEmpty(values.getString("guid"));
        JSONObject stored = guid == null ? null : s.store.update(table(formGuid), guid, values);
        if (stored == null) {
            throw ApiException.fail("NOT_FOUND", "要修改的数据不存在或已删除");
        }
        JSONObject out = new JSONObject(true);
        out.put("guid", guid);
        return out;
    }

    private JSONObject fetch(Req r, String guid) {
        String formGuid = r.need("form_guid");
        JSONObject row = s.store.get(table(formGuid), guid);
        if (row == null) {
            throw ApiException.fail("NOT_FOUND", "数据不存在或已删除");
        }
        return Store.visible(row);
    }

    private Object bizFetch(Req r) {
        JSONObject out = new JSONObject(true);
        out.put("model", fetch(r, r.need("data_guid")));
        return out;
    }

    private Object query(Req r) {
        String formGuid = Req.nonEmpty(r.obj().getString("form_guid"));
        if (formGuid == null) {
            formGuid = r.need("form_guid");
        }
        String tenant = r.tenantId();
        JSONArray conditions = new JSONArray();
        if (r.obj().getJSONArray("conditions") != null) {
            for (Object o : r.obj().getJSONArray("conditions")) {
                JSONObject c = ((JSONObject) o).clone();
                String to = c.getString("value2");
                if ("between".equalsIgnoreCase(c.getString("op")) && to != null && to.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    c.put("value2", to + " 23:59:59");
                }
                conditions.add(c);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : s.store.rows(table(formGuid))) {
            if (formGuid.equals(row.getString("form_guid")) && (tenant == null || tenant.equals(row.getString("tenant_id")))
                    && Query.matchesAll(conditions, row, row)) {
                out.add(Store.visible(row));
            }
        }
        return out;
    }

    private static void putIfMissing(JSONObject row, String key, Object value) {
        if (!row.containsKey(key) && value != null) {
            row.put(key, value);
        }
    }
}
