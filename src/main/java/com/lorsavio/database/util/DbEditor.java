package com.lorsavio.database.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key/value settings kept in the SQLite table dbeditor_datainfo (id = key, name = value as text,
 * type = group of the entry). put and remove are buffered in memory until commit writes them all
 * in one transaction; the *Promptly variants write at once. Reads see buffered changes first, so
 * a value put but not yet committed is already returned by the getters.
 */
public enum DbEditor {

    INSTANCE;

    private static final String TABLE_NAME = "dbeditor_datainfo";

    /**
     * Type stored with entries written without an explicit type.
     */
    private static final String TYPE_DEFAULT = "common";

    private static final String SQL_QUERY = "select name from " + TABLE_NAME + " where id = ?";
    private static final String SQL_REPLACE = "insert or replace into " + TABLE_NAME + " (id, name, type) values (?, ?, ?)";
    private static final String SQL_DELETE = "delete from " + TABLE_NAME + " where id = ?";

    /**
     * Marks a buffered removal in the pending map.
     */
    private static final Object REMOVED = new Object();

    /**
     * Uncommitted changes in call order; a value of REMOVED is a pending removal.
     */
    private final Map<String, Object> pending = new LinkedHashMap<>();

    public String getString(String key, String defValue) {
        synchronized (this) {
            if (pending.containsKey(key)) {
                Object value = pending.get(key);
                if (value == REMOVED) {
                    return defValue;
                }
                String text = toText(value);
                return text == null ? defValue : text;
            }
        }
        Map<String, String> row = DbMgr.INSTANCE.getUniqueResult(SQL_QUERY, new String[]{key});
        if (row == null) {
            return defValue;
        }
        String text = row.get("name");
        return text == null ? defValue : text;
    }

    public int getInt(String key, int defValue) {
        String text = getString(key, null);
        if (TextUtils.isEmpty(text)) {
            return defValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String text = getString(key, null);
        if (TextUtils.isEmpty(text)) {
            return defValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public double getDouble(String key, double defValue) {
        String text = getString(key, null);
        if (TextUtils.isEmpty(text)) {
            return defValue;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * "true"/"1" read as true and "false"/"0" as false (case ignored); anything else gives the
     * default.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String text = getString(key, null);
        if (text == null) {
            return defValue;
        }
        text = text.trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defValue;
    }

    /**
     * The stored text parsed as a JSON object; null when the key is absent or not an object.
     */
    public JSONObject getJson(String key) {
        String text = getString(key, null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Buffers the value until commit.
     */
    public synchronized void put(String key, Object value) {
        pending.put(key, value);
    }

    /**
     * Buffers the removal until commit.
     */
    public synchronized void remove(String key) {
        pending.put(key, REMOVED);
    }

    /**
     * Writes every buffered change in one transaction. On failure the changes stay buffered and
     * are written by the next commit.
     */
    public synchronized boolean commit() {
        if (pending.isEmpty()) {
            return true;
        }
        List<String> sqls = new ArrayList<>();
        List<Object[]> args = new ArrayList<>();
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            if (entry.getValue() == REMOVED) {
                sqls.add(SQL_DELETE);
                args.add(new Object[]{entry.getKey()});
            } else {
                sqls.add(SQL_REPLACE);
                args.add(new Object[]{entry.getKey(), toText(entry.getValue()), TYPE_DEFAULT});
            }
        }
        boolean ok = DbMgr.INSTANCE.execMultiSqls(sqls, args);
        if (ok) {
            pending.clear();
        }
        return ok;
    }

    public boolean putPromptly(String key, Object value) {
        return putPromptly(key, TYPE_DEFAULT, value);
    }

    /**
     * Writes at once under the given type; a buffered change of the same key is dropped so it
     * cannot overwrite this value on the next commit.
     */
    public synchronized boolean putPromptly(String key, String type, Object value) {
        pending.remove(key);
        return DbMgr.INSTANCE.execSql(SQL_REPLACE, new Object[]{key, toText(value), type});
    }

    public synchronized boolean removePromptly(String key) {
        pending.remove(key);
        return DbMgr.INSTANCE.execSql(SQL_DELETE, new Object[]{key});
    }

    /**
     * Text form of a value: strings, numbers, booleans and characters as themselves, anything
     * else (maps, lists, beans) as JSON.
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }
}
