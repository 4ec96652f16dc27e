/*
 * Holds one row of the t_auth_dept table and offers static helpers that look up department names
 * and paths and decide which departments a user may see. initDeptMapInfo loads every row into two
 * static maps, child to parent and parent to children, which isChildDept, isParentDept and
 * isSameLevelDept walk. It must run before isPermissionPermit or getDeptInfo, or those walks find
 * nothing and return false. getDeptInfo reads the distributor and permission JSON from DbEditor
 * storage, turns the JSON into a department set and user map through initPermissionSet, then
 * filters rows with isPermissionPermit.
 */
package com.lorsavio.lib.tool.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The table name constant is used both by this mapping annotation and by every SQL string below,
 * so renaming the table means changing only tabname.
 */
@DatabaseTable(tableName = DepartmentInfo.tabname)
public class DepartmentInfo implements Serializable {

    private static final long serialVersionUID = -461552602817571392L;

    public static final String tabname = "t_auth_dept";

    /**
     * The authType values that isPermissionPermit compares against; any other value,
     * NO_AUTHORIZATION included, permits every department when no permission JSON is stored.
     */
    public static final String PERMISSION_NO_AUTHORIZATION = "NO_AUTHORIZATION";
    public static final String PERMISSION_DEPARTMENT_HIGH_LEVEL = "DEPARTMENT_UP_LEVEL";
    public static final String PERMISSION_DEPARTMENT_HIGH_LEVEL_HIGHSTATION = "DEPARTMENT_UP_LEVEL_HIGHSTATION";
    public static final String PERMISSION_DEPARTMENT_SELF_LOW_LEVEL = "DEPARTMENT_SELF_LOW_LEVEL";
    public static final String PERMISSION_DEPARTMENT_SELFDEPT_LOW_LEVEL = "DEPARTMENT_SELFDEPT_LOW_LEVEL";
    public static final String PERMISSION_DEPARTMENT_SELF_1_LOW_LEVEL = "DEPARTMENT_SELF_1_LOW_LEVEL";

    @DatabaseField(columnName = "guid")
    private String guid;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "code")
    private String code;
    @DatabaseField(columnName = "isroot")
    private int isroot;
    @DatabaseField(columnName = "modify_flag")
    private int modify_flag;
    @DatabaseField(columnName = "parent_guid")
    private String parent_guid;
    @DatabaseField(columnName = "path")
    private String path;
    @DatabaseField(columnName = "distributor_guid")
    private String distributor_guid;

    /**
     * Empties the static hierarchy maps, after which every hierarchy check returns false until
     * initDeptMapInfo runs again.
     */
    public static void clear() {
        deptChildMap.clear();
        deptParentMap.clear();
    }

    /**
     * Only the name column is selected; a missing guid yields an empty string rather than null.
     */
    public static String fetchDeptName(String deptGuid) {
        String sql = "select name from " + tabname + " where guid=?";
        DepartmentInfo dept = DbOperations.queryObject(DepartmentInfo.class, sql, new String[]{deptGuid});
        if (dept == null) {
            return "";
        } else {
            return dept.getName();
        }
    }

    /**
     * Returns the departments of the stored distributor, or with no distributor, sorted by name
     * and filtered by authType relative to showDeptId. For example, with no stored permission
     * JSON, authType DEPARTMENT_SELF_LOW_LEVEL and showDeptId A, the result holds A itself plus
     * every descendant of A.
     */
    public static List<DepartmentInfo> getDeptInfo(String authType, String showDeptId) {
        List<DepartmentInfo> list = new ArrayList<DepartmentInfo>();
        // An empty stored distributor still matches the rows whose distributor_guid is empty or
        // null, through the second and third conditions of the query.
        String distributor_guid = DbEditor.INSTANCE.getString("distributorGuid", "");
        String sql = "select * from " + tabname + " t1 where t1.distributor_guid=? " +
                "or t1.distributor_guid='' or t1.distributor_guid is null order by t1.name ASC";
        List<DepartmentInfo> initList = DbOperations.queryList(DepartmentInfo.class, sql, new String[]{distributor_guid});

        String jsonStr = DbEditor.INSTANCE.getString("emp_dept_guid", "");
        boolean unHasPermission = TextUtils.isEmpty(jsonStr);
        // Without stored permissions and without an authorization rule, every queried row is
        // returned unfiltered.
        if (PERMISSION_NO_AUTHORIZATION.equals(authType) && unHasPermission) {
            return initList;
        }

        HashSet<String> permissionDeptSet = new HashSet<String>();
        HashMap<String, HashSet<String>> permissionUserMap = new HashMap<String, HashSet<String>>();
        // If the JSON fails to parse, the set stays empty and filtering falls back to the authType
        // rules relative to showDeptId.
        if (!unHasPermission) {
            initPermissionSet(jsonStr, permissionDeptSet, permissionUserMap);
        }
        int size = initList.size();
        for (int i = 0; i < size; i++) {
            DepartmentInfo info = initList.get(i);
            String guid = info.getGuid();
            // The reference department itself is kept when there is no permission JSON, because
            // the strict child and parent rules would otherwise exclude it.
            if (showDeptId != null && showDeptId.equals(guid) && unHasPermission) {
                list.add(info);
            } else if (isPermissionPermit(authType, guid, showDeptId, permissionDeptSet, permissionUserMap, null)) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Turns a stored path such as /A/B/C into A-B-C; a missing row or empty path gives an empty
     * string.
     */
    public static String getDeptPath(String guid) {
        String path = "";
        String sql = "select path from " + tabname + " where guid=?";
        DepartmentInfo dept = DbOperations.queryObject(DepartmentInfo.class, sql, new String[]{guid});
        if (dept == null) {
            return path;
        } else {
            path = dept.getPath();
            if (TextUtils.isEmpty(path)) {
                return "";
            }
            // Dropping the leading slash keeps split from producing an empty first segment that
            // would become a leading dash.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            StringBuilder sb = new StringBuilder();
            String[] arr = path.split("/");
            int size = arr.length;
            for (int i = 0; i < size; i++) {
                sb.append(arr[i]);
                sb.append("-");
            }
            // Removes the dash appended after the last segment.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Same as getDeptPath but keeps at most the last three segments: /A/B/C/D gives size 4, start
     * 1, so B-C-D; a two-segment path gives start -1, clamped to 0.
     */
    public static String getDeptPathBy3Level(String guid) {
        String path = "";
        String sql = "select path from " + tabname + " where guid=?";
        DepartmentInfo dept = DbOperations.queryObject(DepartmentInfo.class, sql, new String[]{guid});
        if (dept == null) {
            return path;
        } else {
            path = dept.getPath();
            if (TextUtils.isEmpty(path)) {
                return "";
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            StringBuilder sb = new StringBuilder();
            String[] arr = path.split("/");
            int size = arr.length;
            int start;
            start = size - 3;
            if (start < 0) {
                start = 0;
            }
            for (int i = start; i < size; i++) {
                sb.append(arr[i]);
                sb.append("-");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Parent guid to the set of its direct child guids; root departments sit under the key "".
     * Shared by all callers and rebuilt only by initDeptMapInfo.
     */
    private static final HashMap<String, HashSet<String>> deptChildMap = new HashMap<String, HashSet<String>>();
    /**
     * Child guid to parent guid, with "" for roots.
     */
    private static final HashMap<String, String> deptParentMap = new HashMap<String, String>();

    /**
     * Rebuilds both maps from all rows, without the distributor filter used by getDeptInfo.
     */
    public static void initDeptMapInfo() {
        deptChildMap.clear();
        deptParentMap.clear();
        String sql = "select * from " + tabname;
        List<Map<String, String>> list = DbOperations.queryMaps(sql, null);
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            Map<String, String> oneRow = (Map) iterator.next();
            String parentGuid = oneRow.get("parent_guid");
            // Normalising empty parents to "" groups all roots under one key, so roots count as
            // siblings of each other in isSameLevelDept.
            if (StringUtils.isEmpty(parentGuid)) {
                parentGuid = "";
            }
            String childGuid = oneRow.get("guid");
            deptParentMap.put(childGuid, parentGuid);
            HashSet<String> set = deptChildMap.get(parentGuid);
            if (set == null) {
                set = new HashSet<String>();
                deptChildMap.put(parentGuid, set);
            }
            set.add(childGuid);
        }
    }

    /**
     * Parses a JSON array of objects holding deptId and optional comma-separated userIds into the
     * two out parameters. For [{"deptId":"D1","userIds":"u1,u2"},{"deptId":"D2"}] the set becomes
     * {D1, D2} and the map D1 to {u1, u2}, D2 to an empty set. Any exception is printed and stops
     * parsing, leaving the entries added so far.
     */
    public static void initPermissionSet(String jsonStr, HashSet<String> permissionDeptSet, HashMap<String, HashSet<String>> permissionUserMap) {
        try {
            JSONArray jarr = JSON.parseArray(jsonStr);
            int size = jarr.size();
            JSONObject jobj;
            for (int i = 0; i < size; i++) {
                jobj = jarr.getJSONObject(i);
                String deptGuid = jobj.getString("deptId");
                permissionDeptSet.add(deptGuid);
                // Each listed department gets a map entry, even with no userIds, so an empty set
                // later means every user of that department.
                HashSet<String> userSet = permissionUserMap.get(deptGuid);
                if (userSet == null) {
                    userSet = new HashSet<String>();
                    permissionUserMap.put(deptGuid, userSet);
                }
                String userIds = jobj.getString("userIds");
                if (userIds != null) {
                    Collections.addAll(userSet, userIds.split(","));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when testDeptId is a strict descendant of testParentDeptId, found by depth-first
     * descent through deptChildMap. With A to {B} and B to {C}, isChildDept(C, A) misses C in {B},
     * recurses into B and finds it.
     */
    private static boolean isChildDept(String testDeptId, String testParentDeptId) {
        HashSet<String> set = deptChildMap.get(testParentDeptId);
        if (set == null) {
            return false;
        }
        if (set.contains(testDeptId)) {
            return true;
        } else {
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                String childDeptId = (String) iterator.next();
                if (isChildDept(testDeptId, childDeptId)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Looks up the parent of the second argument and checks whether the first is among that
     * parent's children; the second department counts as its own sibling, and an unknown second
     * department gives false.
     */
    private static boolean isSameLevelDept(String testDeptId, String testParendDeptId) {
        String testDeptParentId = deptParentMap.get(testParendDeptId);
        HashSet<String> brotherDept = deptChildMap.get(testDeptParentId);
        return null != brotherDept && brotherDept.contains(testDeptId);
    }

    /**
     * True only when testDeptId is a strict ancestor of testChildDeptId, walking up deptParentMap.
     * With C to B, B to A, A to "", isParentDept(A, C) sees B, recurses and finds A; the walk
     * stops at "" because "" has no parent entry.
     */
    private static boolean isParentDept(String testDeptId, String testChildDeptId) {
        if (testDeptId == null) {
            return false;
        }
        String parentId = deptParentMap.get(testChildDeptId);
        if (parentId == null) {
            return false;
        }
        if (testDeptId.equals(parentId)) {
            return true;
        }
        return isParentDept(testDeptId, parentId);
    }

    /**
     * Decides whether testDeptId is visible. With an empty permission set, authType relates it to
     * the reference department testChildDeptId. Otherwise the set decides, optionally narrowed to
     * empId through permissionUserMap.
     */
    public static boolean isPermissionPermit(String authType, String testDeptId, String testChildDeptId, @NonNull HashSet<String> permissionDeptSet, @NonNull HashMap<String, HashSet<String>> permissionUserMap, String empId) {
        if (permissionDeptSet.isEmpty()) {
            if (PERMISSION_DEPARTMENT_SELF_LOW_LEVEL.equals(authType)) {
                // Strict descendants only; the reference department itself is excluded.
                return isChildDept(testDeptId, testChildDeptId);
            } else if (PERMISSION_DEPARTMENT_SELF_1_LOW_LEVEL.equals(authType)) {
                // Siblings of the reference department, including itself, plus its descendants.
                if (isSameLevelDept(testDeptId, testChildDeptId) || isChildDept(testDeptId, testChildDeptId))
                    return true;

            } else if (PERMISSION_DEPARTMENT_HIGH_LEVEL.equals(authType)) {
                // Strict ancestors only.
                return isParentDept(testDeptId, testChildDeptId);
            } else if (PERMISSION_DEPARTMENT_SELFDEPT_LOW_LEVEL.equals(authType)) {
                // The reference department itself plus its descendants.
                if (testDeptId.equals(testChildDeptId) || isChildDept(testDeptId, testChildDeptId))
                    return true;

            } else if (PERMISSION_DEPARTMENT_HIGH_LEVEL_HIGHSTATION.equals(authType)) {
                // The reference department itself plus its ancestors.
                if (testDeptId.equals(testChildDeptId) || isParentDept(testDeptId, testChildDeptId))
                    return true;

            } else {
                // Unrecognised or null authType permits everything.
                return true;
            }
            return false;
        }
        // A department listed in the permission JSON is always visible when no employee is given.
        if (permissionDeptSet.contains(testDeptId)) {
            if (empId == null) return true;

            // 权限控制到具体人
            HashSet<String> users = permissionUserMap.get(testDeptId);
            if (null == users || users.isEmpty()) {
                return true;
            } else {
                return users.contains(empId);
            }
        }
        // A department outside the set passes only if it has no user entry of its own and descends
        // from a listed department; empId is not checked on this path.
        HashSet<String> userSet = permissionUserMap.get(testDeptId);
        if (null == userSet || userSet.isEmpty()) {
            for (Iterator iterator = permissionDeptSet.iterator(); iterator.hasNext(); ) {
                String deptId = (String) iterator.next();
                if (isChildDept(testDeptId, deptId)) {
                    return true;
                }
            }

        }
        return false;
    }

    public String getCode() {
        return code;
    }

    public String getDistributor_guid() {
        return distributor_guid;
    }

    public String getGuid() {
        return guid;
    }

    public int getIsroot() {
        return isroot;
    }

    public int getModify_flag() {
        return modify_flag;
    }

    public String getName() {
        return name;
    }

    public String getParent_guid() {
        return parent_guid;
    }

    public String getPath() {
        return path;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDistributor_guid(String distributor_guid) {
        this.distributor_guid = distributor_guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setIsroot(int isroot) {
        this.isroot = isroot;
    }

    public void setModify_flag(int modify_flag) {
        this.modify_flag = modify_flag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent_guid(String parent_guid) {
        this.parent_guid = parent_guid;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
