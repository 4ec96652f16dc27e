// Stand-in for the app's backend (the field-sales server the app talks to): answers queries from the
// stored tables through the key -> table mappings of data/mappings.json. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query mapping (an entry of "queries" or "increments" in data/mappings.json) reads:
 * <pre>
 * { "table": "visit_records",                       rows come from this table
 *   "where": { "tenant_id": "${tenant_id}",          fixed filters; a template whose variable is
 *              "emp_guid": {"op":"in","value":"${team_guids}"} },   missing or empty is skipped
 *   "fields": { "*": true,                           keep every stored field ...
 *               "visit_emp_name": "emp_guid->employees.name",   ... plus a looked-up one,
 *               "deptid": "dept_guid",               ... a renamed one,
 *               "kind": "=visit" },                  ... or a constant
 *   "hide": ["password_md5"],                        fields never shown
 *   "join": {"table": "bs_store_target",             the newest matching row of another table adds
 *            "match": {"store_guid": "guid", "year_month": "${year_month}"},   fields (see join)
 *            "fields": {"target": "target"}},
 *   "order": "visit_time desc, guid" }
 * </pre>
 * "view": NAME instead of "table" reads the rows a handler computes from the stored data
 * ({@link #views}, given the variables).
 * Without "fields" every stored field is shown (less "hide" and the bookkeeping "_" fields).
 * A "where" field the row lacks is worked out by its "fields" expression (e.g. geohash(lat,lon)).
 * Variables: emp_guid, tenant_id, dept_guid (the caller), team_guids (the caller and everyone
 * below, comma-separated), today, monday, month, and every parameter the request carries.
 * The request's conditions [{code, op, type, value, value2}] then filter the shown rows (a code the
 * shown row lacks is read from the stored row); ops: = (or equal) != <> > >= < <= like, not like, in, not in,
 * between, is null, is not null. type number/int/float compares as numbers, other types as text.
 * A condition without a value does not filter.
 */
final class Query {
    private static final Pattern VAR = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)}");

    private final Store store;
    /** Computed tables a mapping names by "view" instead of "table" (rows made from stored data). */
    final Map<String, java.util.function.Function<Map<String, String>, List<JSONObject>>> views = new HashMap<>();

    Query(Store store) {
        this.store = store;
    }

    /** Rows of one query: mapped, filtered by the conditions, sorted, then paged (page from 1). */
    List<JSONObject> run(JSONObject mapping, Map<String, String> vars, JSONArray conditions, int page, int size) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> source = mapping.containsKey("view")
                ? views.get(mapping.getString("view")).apply(vars) : store.rows(mapping.getString("table"));
        for (JSONObject src : source) {
            if (!matchesWhere(mapping, src, vars)) {
                continue;
            }
            JSONObject shown = project(mapping, src);
            join(mapping.getJSONObject("join"), src, shown, vars);
            if (matchesAll(conditions, shown, src)) {
                out.add(shown);
            }
        }
        sort(out, mapping.getString("order"));
        return page(out, page, size);
    }

    /**
     * Incremental rows written after {@code since}: {gtime, data}. Removed rows come as
     * {guid, modify_flag:3}; others carry modify_flag 1. page >= 1 pages by {@code pageSize}.
     */
    JSONObject increments(JSONObject mapping, Map<String, String> vars, JSONArray conditions, long since, int page, int pageSize) {
        long upTo = store.clock();
        JSONArray data = new JSONArray();
        for (JSONObject src : store.changedBetween(mapping.getString("table"), since, upTo)) {
            if (!matchesWhere(mapping, src, vars)) {
                continue;
            }
            if (src.getBooleanValue(Store.DELETED)) {
                JSONObject gone = new JSONObject(true);
                gone.put("guid", src.getString("guid"));
                gone.put("modify_flag", 3);
                data.add(gone);
                continue;
            }
            JSONObject shown = project(mapping, src);
            if (matchesAll(conditions, shown, src)) {
                shown.put("modify_flag", 1);
                data.add(shown);
            }
        }
        List<Object> paged = data;
        if (page >= 1) {
            int from = Math.min((page - 1) * pageSize, data.size());
            paged = new ArrayList<>(data.subList(from, Math.min(from + pageSize, data.size())));
        }
        JSONObject o = new JSONObject(true);
        o.put("gtime", upTo);
        o.put("data", new JSONArray(paged));
        return o;
    }

    // ------------------------------------------------------------------ mapping parts

    boolean matchesWhere(JSONObject mapping, JSONObject src, Map<String, String> vars) {
        JSONObject where = mapping.getJSONObject("where");
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Object spec = e.getValue();
            String op = "=";
            Object value;
            Object value2 = null;
            String type = null;
            if (spec instanceof JSONObject) {
                JSONObject s = (JSONObject) spec;
                op = s.getString("op") == null ? "=" : s.getString("op");
                value = fill(s.get("value"), vars);
                value2 = fill(s.get("value2"), vars);
                type = s.getString("type");
            } else {
                value = fill(spec, vars);
            }
            if (value == null && !op.toLowerCase(Locale.ROOT).contains("null")) {
                continue; // the variable is not known for this request: no filter
            }
            if (!test(stored(mapping, src, e.getKey()), op, type, value, value2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * "join": {"table": t, "match": {tField: "rowField" or "${var}", ...}, "fields": {shownName: tField}}: the
     * newest row of t that matches adds its fields to the shown row (none matching: the fields stay absent).
     */
    private void join(JSONObject join, JSONObject src, JSONObject shown, Map<String, String> vars) {
        if (join == null) {
            return;
        }
        JSONObject match = join.getJSONObject("match");
        JSONObject found = null;
        for (JSONObject other : store.rows(join.getString("table"))) {
            boolean all = true;
            for (Map.Entry<String, Object> m : match.entrySet()) {
                String spec = String.valueOf(m.getValue());
                Object want = spec.contains("${") ? fill(spec, vars) : src.get(spec);
                if (want == null || !String.valueOf(want).equals(String.valueOf(other.get(m.getKey())))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found = other; // rows come in insertion order: the last match is the newest
            }
        }
        if (found != null) {
            for (Map.Entry<String, Object> f : join.getJSONObject("fields").entrySet()) {
                shown.put(f.getKey(), expr(String.valueOf(f.getValue()), found));
            }
        }
    }

    /** A stored field, or one the mapping's "fields" work out (e.g. a geohash) when the row has none. */
    private Object stored(JSONObject mapping, JSONObject src, String key) {
        JSONObject fields = mapping.getJSONObject("fields");
        if (src.containsKey(key) || fields == null || !fields.containsKey(key)) {
            return src.get(key);
        }
        return expr(String.valueOf(fields.get(key)), src);
    }

    /** Fills ${var} in a text; null when a variable is missing or empty. Non-text values pass. */
    static Object fill(Object template, Map<String, String> vars) {
        if (!(template instanceof String)) {
            return template;
        }
        Matcher m = VAR.matcher((String) template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            if (v == null || v.isEmpty()) {
                return null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    JSONObject project(JSONObject mapping, JSONObject src) {
        JSONObject fields = mapping.getJSONObject("fields");
        JSONArray hide = mapping.getJSONArray("hide");
        JSONObject out = new JSONObject(true);
        if (fields == null || fields.getBooleanValue("*")) {
            out.putAll(Store.visible(src));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (!"*".equals(e.getKey())) {
                    out.put(e.getKey(), expr(String.valueOf(e.getValue()), src));
                }
            }
        }
        if (hide != null) {
            for (Object h : hide) {
                out.remove(String.valueOf(h));
            }
        }
        out.remove("password_md5"); // never answered, whatever the mapping says
        return out;
    }

    /**
     * "field", "field->table.other" (look up by guid; a list is looked up item by item and joined with ","), "=constant",
     * "geohash(latField,lngField)" (the 12-character geohash of the row's position), "millis(field)" (a
     * "yyyy-MM-dd HH:mm:ss" time as epoch milliseconds).
     */
    Object expr(String expr, JSONObject src) {
        if (expr.startsWith("=")) {
            return expr.substring(1);
        }
        if (expr.startsWith("millis(") && expr.endsWith(")")) {
            return Dates.millis(src.get(expr.substring(7, expr.length() - 1)));
        }
        if (expr.startsWith("geohash(") && expr.endsWith(")")) {
            String[] f = expr.substring(8, expr.length() - 1).split(",");
            try {
                return geohash(Double.parseDouble(src.getString(f[0].trim())), Double.parseDouble(src.getString(f[1].trim())), 12);
            } catch (RuntimeException e) {
                return null; // no position
            }
        }
        int arrow = expr.indexOf("->");
        if (arrow < 0) {
            return src.get(expr);
        }
        Object key = src.get(expr.substring(0, arrow));
        String target = expr.substring(arrow + 2);
        int dot = target.indexOf('.');
        String table = target.substring(0, dot);
        String field = target.substring(dot + 1);
        if (key instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object k : (Collection<?>) key) {
                JSONObject row = store.get(table, String.valueOf(k));
                if (row != null && row.get(field) != null) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(row.get(field));
                }
            }
            return sb.toString();
        }
        JSONObject row = key == null ? null : store.get(table, String.valueOf(key));
        if (row != null && field.contains("->")) {
            return expr(field, row); // a chain: "a->t.b->t2.c"
        }
        return row == null ? null : row.get(field);
    }

    /** The standard geohash (base 32, longitude bit first) of a position. */
    static String geohash(double lat, double lng, int length) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] latRange = {-90, 90};
        double[] lngRange = {-180, 180};
        StringBuilder out = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (out.length() < length) {
            double[] range = even ? lngRange : latRange;
            double v = even ? lng : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                out.append(base32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ conditions

    static boolean matchesAll(JSONArray conditions, JSONObject shown, JSONObject src) {
        if (conditions == null) {
            return true;
        }
        for (Object o : conditions) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject c = (JSONObject) o;
            String code = c.getString("code");
            if (code == null || code.isEmpty()) {
                continue;
            }
            Object actual = shown.containsKey(code) ? shown.get(code) : src.get(code);
            String op = c.getString("op") == null ? "=" : c.getString("op");
            if (Req.nonEmpty(c.getString("value")) == null && !op.toLowerCase(Locale.ROOT).contains("null")) {
                continue; // a condition left without a value (e.g. an unset list filter) does not filter
            }
            if (!test(actual, op, c.getString("type"), c.get("value"), c.get("value2"))) {
                return false;
            }
        }
        return true;
    }

    static boolean test(Object actual, String op, String type, Object value, Object value2) {
        String o = op.trim().toLowerCase(Locale.ROOT);
        switch (o) {
            case "is null":
            case "isnull":
                return actual == null || String.valueOf(actual).isEmpty();
            case "is not null":
            case "notnull":
            case "not null":
                return actual != null && !String.valueOf(actual).isEmpty();
            case "in":
                return inList(actual, value);
            case "not in":
            case "notin":
                return !inList(actual, value);
            case "like":
                return like(actual, value);
            case "not like":
            case "notlike":
                return !like(actual, value);
            case "between":
                return actual != null && compare(actual, value, type) >= 0 && (value2 == null || compare(actual, value2, type) <= 0);
            default:
                break;
        }
        if (actual == null) {
            return ("!=".equals(o) || "<>".equals(o)) && value != null;
        }
        int cmp = compare(actual, value, type);
        switch (o) {
            case "=":
            case "==":
            case "eq":
            case "equal":
                return cmp == 0;
            case "!=":
            case "<>":
            case "ne":
                return cmp != 0;
            case ">":
            case "gt":
                return cmp > 0;
            case ">=":
            case "ge":
                return cmp >= 0;
            case "<":
            case "lt":
                return cmp < 0;
            case "<=":
            case "le":
                return cmp <= 0;
            default:
                throw ApiException.fail("BAD_OP", "不支持的查询条件: " + op);
        }
    }

    private static boolean inList(Object actual, Object value) {
        if (actual == null || value == null) {
            return false;
        }
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : java.util.Arrays.asList(String.valueOf(value).split(","));
        String a = String.valueOf(actual);
        for (Object i : items) {
            if (a.equals(String.valueOf(i).trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object value) {
        if (actual == null || value == null) {
            return false;
        }
        String a = String.valueOf(actual).toLowerCase(Locale.ROOT);
        String v = String.valueOf(value).toLowerCase(Locale.ROOT);
        if (!v.contains("%") && !v.contains("_")) {
            return a.contains(v);
        }
        StringBuilder re = new StringBuilder();
        for (char ch : v.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return a.matches(re.toString());
    }

    static int compare(Object a, Object b, String type) {
        if (b == null) {
            return a == null ? 0 : 1;
        }
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        boolean numericType = t.startsWith("num") || t.startsWith("int") || t.equals("float") || t.equals("double")
                || t.equals("decimal") || t.equals("money") || t.equals("long");
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (numericType || t.isEmpty())) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o == null) {
            return null;
        }
        String s = String.valueOf(o).trim();
        if (s.isEmpty() || !s.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    // ------------------------------------------------------------------ order and pages

    static void sort(List<JSONObject> rows, String order) {
        if (order == null || order.trim().isEmpty()) {
            return;
        }
        Comparator<JSONObject> cmp = null;
        for (String part : order.split(",")) {
            String[] bits = part.trim().split("\\s+");
            final String field = bits[0];
            final boolean desc = bits.length > 1 && "desc".equalsIgnoreCase(bits[1]);
            Comparator<JSONObject> c = (r1, r2) -> {
                Object a = r1.get(field);
                Object b = r2.get(field);
                int v = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b, null);
                return desc ? -v : v;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    static List<JSONObject> page(List<JSONObject> rows, int page, int size) {
        if (page < 1 || size < 1) {
            return rows;
        }
        int from = Math.min((page - 1) * size, rows.size());
        return new ArrayList<>(rows.subList(from, Math.min(from + size, rows.size())));
    }

    static int intOf(Object o, int def) {
        BigDecimal n = number(o);
        return n == null ? def : n.intValue();
    }

    /** A fresh variable map for a caller (what the "where" templates can use). */
    static Map<String, String> vars(Org org, String empGuid, String tenantId, String deptGuid) {
        Map<String, String> v = new HashMap<>();
        JSONObject emp = org.employee(empGuid);
        if (emp != null) {
            if (tenantId == null) {
                tenantId = emp.getString("tenant_id");
            }
            if (deptGuid == null) {
                deptGuid = emp.getString("dept_guid");
            }
        }
        put(v, "emp_guid", empGuid);
        put(v, "tenant_id", tenantId);
        put(v, "dept_guid", deptGuid);
        put(v, "team_guids", empGuid == null ? null : String.join(",", org.team(empGuid)));
        put(v, "today", Dates.today().toString());
        put(v, "monday", Dates.monday().toString());
        put(v, "month", Dates.month());
        return v;
    }

    private static void put(Map<String, String> v, String k, String value) {
        if (value != null && !value.isEmpty()) {
            v.put(k, value);
        }
    }

    static Map<String, String> copyOf(Map<String, String> m) {
        return new LinkedHashMap<>(m);
    }
}
