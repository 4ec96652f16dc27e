// Stand-in for the app's backend (the field-sales server the app talks to): the in-memory store of
// tables the stand-in answers from. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tables as lists of JSON objects, keyed by "guid". Rows carry two bookkeeping fields the
 * answers never show: "_mtime" (the store's logical clock at the last write, used by
 * query_inc_update) and "_deleted" (a removed row stays as a tombstone so incremental
 * readers learn of the removal). Every write bumps its table's write count, which feeds the
 * data versions the app compares (data_update_control). All methods are synchronized.
 */
public final class Store {
    public static final String MTIME = "_mtime";
    public static final String DELETED = "_deleted";

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> writes = new LinkedHashMap<>();
    private long clock = 0;

    /** A strictly increasing time stamp: the wall clock in ms, or one more than the last one. */
    public synchronized long tick() {
        long now = System.currentTimeMillis();
        clock = Math.max(now, clock + 1);
        return clock;
    }

    /** The last time stamp handed out (what a reader has seen everything up to). */
    public synchronized long clock() {
        return clock;
    }

    // ------------------------------------------------------------------ loading

    private static final Pattern TOKEN = Pattern.compile("\\$\\{(today|monday)([+-]\\d+)?}|\\$\\{(month|now|datetime)}");

    /**
     * Loads every data/tables/NAME.json (a JSON array of objects) as table NAME. Date tokens in
     * the text are filled in first, so the seeded data stays current: ${today}, ${today-3},
     * ${monday+2} (a day of this week), ${month} (yyyy-MM), ${datetime}, ${now} (ms).
     */
    public synchronized void loadTables(Path tablesDir) throws IOException {
        if (!Files.isDirectory(tablesDir)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tablesDir, "*.json")) {
            for (Path p : ds) {
                files.add(p);
            }
        }
        Collections.sort(files);
        for (Path p : files) {
            String name = p.getFileName().toString();
            name = name.substring(0, name.length() - ".json".length());
            String text = fillTokens(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            Object parsed = JSON.parse(text, Feature.OrderedField);
            if (!(parsed instanceof JSONArray)) {
                throw new IOException(p + ": a table file must hold a JSON array of objects");
            }
            List<JSONObject> rows = table(name);
            long t = tick();
            for (Object o : (JSONArray) parsed) {
                if (!(o instanceof JSONObject)) {
                    throw new IOException(p + ": every row must be a JSON object");
                }
                JSONObject row = (JSONObject) o;
                if (!row.containsKey("guid")) {
                    row.put("guid", newGuid());
                }
                row.put(MTIME, t);
                rows.add(row);
            }
        }
    }

    static String fillTokens(String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1) != null) {
                int shift = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
                value = ("today".equals(m.group(1)) ? Dates.today() : Dates.monday()).plusDays(shift).toString();
            } else if ("month".equals(m.group(3))) {
                value = Dates.month();
            } else if ("now".equals(m.group(3))) {
                value = String.valueOf(System.currentTimeMillis());
            } else {
                value = Dates.nowDateTime();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ------------------------------------------------------------------ reading

    private List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Copies of the live rows of a table, in stored order (empty for an unknown table). */
    public synchronized List<JSONObject> rows(String name) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> rows = tables.get(name);
        if (rows != null) {
            for (JSONObject r : rows) {
                if (!r.getBooleanValue(DELETED)) {
                    out.add(copy(r));
                }
            }
        }
        return out;
    }

    /** A copy of the live row with this guid, or null. */
    public synchronized JSONObject get(String name, String guid) {
        JSONObject r = find(name, guid);
        return r == null || r.getBooleanValue(DELETED) ? null : copy(r);
    }

    /** Live rows whose field equals the value (compared as text). */
    public synchronized List<JSONObject> where(String name, String field, Object value) {
        List<JSONObject> out = new ArrayList<>();
        String v = value == null ? null : String.valueOf(value);
        for (JSONObject r : rows(name)) {
            Object f = r.get(field);
            if (v == null ? f == null : f != null && v.equals(String.valueOf(f))) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Copies of the rows written after {@code since} up to {@code upTo} (both store time stamps),
     * tombstones included, oldest write first.
     */
    public synchronized List<JSONObject> changedBetween(String name, long since, long upTo) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> rows = tables.get(name);
        if (rows != null) {
            for (JSONObject r : rows) {
                long t = r.getLongValue(MTIME);
                if (t > since && t <= upTo) {
                    out.add(copy(r));
                }
            }
        }
        out.sort((a, b) -> Long.compare(a.getLongValue(MTIME), b.getLongValue(MTIME)));
        return out;
    }

    /** How many writes the table has had since the data was loaded. */
    public synchronized int writeCount(String name) {
        Integer n = writes.get(name);
        return n == null ? 0 : n;
    }

    public synchronized List<String> tableNames() {
        return new ArrayList<>(tables.keySet());
    }

    // ------------------------------------------------------------------ writing

    /**
     * Stores a row. A missing guid is generated. A row with the guid of an existing row replaces
     * it (so a resent request, e.g. an offline replay, does not duplicate data). Returns a copy of
     * what was stored.
     */
    public synchronized JSONObject insert(String name, JSONObject values) {
        JSONObject row = new JSONObject(true);
        if (values != null) {
            row.putAll(values);
        }
        row.remove(MTIME);
        row.remove(DELETED);
        String guid = row.getString("guid");
        if (guid == null || guid.isEmpty()) {
            guid = newGuid();
            row.put("guid", guid);
        }
        List<JSONObject> rows = table(name);
        JSONObject old = find(name, guid);
        if (old != null) {
            rows.remove(old);
        }
        row.put(MTIME, tick());
        rows.add(row);
        bump(name);
        return copy(row);
    }

    /** Merges values into the live row with this guid. Returns the updated copy, or null. */
    public synchronized JSONObject update(String name, String guid, JSONObject values) {
        JSONObject row = find(name, guid);
        if (row == null || row.getBooleanValue(DELETED)) {
            return null;
        }
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (!"guid".equals(e.getKey()) && !e.getKey().startsWith("_")) {
                    row.put(e.getKey(), e.getValue());
                }
            }
        }
        row.put(MTIME, tick());
        bump(name);
        return copy(row);
    }

    /** Removes the live row with this guid (it stays as a tombstone). False if there was none. */
    public synchronized boolean delete(String name, String guid) {
        JSONObject row = find(name, guid);
        if (row == null || row.getBooleanValue(DELETED)) {
            return false;
        }
        row.put(DELETED, true);
        row.put(MTIME, tick());
        bump(name);
        return true;
    }

    private void bump(String name) {
        writes.merge(name, 1, Integer::sum);
    }

    private JSONObject find(String name, String guid) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null || guid == null) {
            return null;
        }
        for (JSONObject r : rows) {
            if (guid.equals(r.getString("guid"))) {
                return r;
            }
        }
        return null;
    }

    static JSONObject copy(JSONObject r) {
        JSONObject c = new JSONObject(true);
        c.putAll(r);
        return c;
    }

    /** Removes the bookkeeping fields (those starting with "_") from a row copy. */
    public static JSONObject visible(JSONObject r) {
        JSONObject c = new JSONObject(true);
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                c.put(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    public static String newGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
