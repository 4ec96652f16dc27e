/*
 * Reads dictionary entries from two lookup tables through DbOperations, with no instance state
 * involved. get_ls_dms_dict rows are filtered by catalog and sorted by name, returned as JSON
 * objects, name lists, a single name, or names plus a name-to-code map. get_crm_dict instead
 * stores each catalog as one row whose items column is a comma-separated list.
 */
package com.lorsavio.lib.tool.bean;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DictInfo {

    public static final String DICT_TABNAME = "get_ls_dms_dict";
    public static final String DICT_TABNAME_CRM = "get_crm_dict";

    private String code;
    private String name;
    private String catalog;

    /**
     * For items "A,B,C" this returns [A, B, C]; a missing row or null items gives an empty list,
     * never null.
     */
    public static List<String> fetchCrmList(String catalogCode) {
        String sql = "select items from " + DICT_TABNAME_CRM + " where name = ?";
        List<String> temp_result = new ArrayList<String>();
        Map<String, String> map = DbOperations.getUniqueMap(sql, new String[]{catalogCode});
        if (map != null) {
            String items = map.get("items");
            if (items != null) {
                String[] itemArray = items.split(",");
                Collections.addAll(temp_result, itemArray);
            }
        }
        return temp_result;
    }

    public static List<JSONObject> fetchJsonList(String catalogCode) {
        String sql = "select * from " + DictInfo.DICT_TABNAME + " where catalog = ? order by name";
        return DbOperations.queryJsonObjects(sql, new String[]{catalogCode});
    }

    /**
     * Returns names only, in name order; a row whose name column is absent adds a null element.
     */
    public static List<String> fetchList(String catalogCode) {
        List<String> temp_result = new ArrayList<String>();
        String sql = "select * from " + DictInfo.DICT_TABNAME + " where catalog = ? order by name";
        List<Map<String, String>> list = DbOperations.queryMaps(sql, new String[]{catalogCode});
        for (Map<String, String> map : list) {
            String name = map.get("name");
            temp_result.add(name);
        }
        return temp_result;
    }

    /**
     * Returns "" when no row matches, but may still return null if the matched row has no name
     * value.
     */
    public static String fetchName(String catalogCode, String code) {
        String sql = "select * from " + DictInfo.DICT_TABNAME + " where catalog = ? and code = ?";
        Map<String, String> map = DbOperations.getUniqueMap(sql, new String[]{catalogCode, code});
        if (map == null) return "";
        return map.get("name");
    }

    /**
     * Fills codeMap with name to code for each row while returning the names in order; if two rows
     * share a name, the later row's code replaces the earlier one. Passing null codeMap just
     * returns the names.
     */
    public static List<String> initList(String catalogCode, Map<String, String> codeMap) {
        List<String> nameList = new ArrayList<String>();
        String sql = "select * from " + DictInfo.DICT_TABNAME + " where catalog = ? order by name";
        List<Map<String, String>> list = DbOperations.queryMaps(sql, new String[]{catalogCode});
        for (Map<String, String> map : list) {
            String code = map.get("code");
            String name = map.get("name");
            nameList.add(name);
            if (codeMap != null) {
                codeMap.put(name, code);
            }
        }
        return nameList;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }
}
