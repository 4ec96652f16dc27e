package com.lorsavio.lib.common.util;

import android.text.TextUtils;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 通讯录人员查询: lookups over the local address book, table im_user (filled from
 * get_sfa_employee_inc by the data load). Users are found by guid or mobile; lists are limited to
 * the current distributor's users (plus those of no distributor), sorted by the pinyin initial
 * ("#" last) and full pinyin, and filtered by the department permission rules of DepartmentInfo.
 * Lookups that find nothing give null (users) or "" (names, guids).
 */
public class ImUserHelper {

    private static final String ORDER_BY_PINYIN =
            " order by case when header is null or header = '#' then 1 else 0 end, header, full_pinyin";

    private ImUserHelper() {
    }

    /**
     * Null when no user has this guid.
     */
    public static IMUser getUserByGuid(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        return DbOperations.queryObject(IMUser.class, "select * from " + IMUser.TABNAME + " where guid = ?", new String[]{guid});
    }

    /**
     * Null when no user has this mobile.
     */
    public static IMUser getUserByMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        return DbOperations.queryObject(IMUser.class, "select * from " + IMUser.TABNAME + " where mobile = ?", new String[]{mobile});
    }

    /**
     * Name of the user with this mobile, "" when unknown.
     */
    public static String getNameByMobile(String mobile) {
        IMUser user = getUserByMobile(mobile);
        return user == null || user.getName() == null ? "" : user.getName();
    }

    /**
     * Name of the user with this guid, "" when unknown.
     */
    public static String getNameByGuid(String guid) {
        IMUser user = getUserByGuid(guid);
        return user == null || user.getName() == null ? "" : user.getName();
    }

    /**
     * Guid of the user with this mobile, "" when unknown.
     */
    public static String getGuidByMobile(String mobile) {
        IMUser user = getUserByMobile(mobile);
        return user == null || user.getGuid() == null ? "" : user.getGuid();
    }

    /**
     * Stores icon (an avatar url) as the avatar of the user with this guid.
     */
    public static void updateIconByGuid(String guid, String icon) {
        DbOperations.execSql("update " + IMUser.TABNAME + " set icon = ? where guid = ?", new Object[]{icon, guid});
    }

    /**
     * Stores icon (an avatar url) as the avatar of the user with this mobile.
     */
    public static void updateIconByMobile(String mobile, String icon) {
        DbOperations.execSql("update " + IMUser.TABNAME + " set icon = ? where mobile = ?", new Object[]{icon, mobile});
    }

    /**
     * 人员属性过滤条件: the employee property (im_user.emp_prop_name) a distributor's employee is
     * limited to, which is the one the login answered (dsrPropName). "" (no limit) for users who do
     * not belong to a distributor (distributorGuid empty or "0").
     */
    public static String buildPropPermissionFilter() {
        String distributorGuid = DbEditor.INSTANCE.getString("distributorGuid", "");
        if (TextUtils.isEmpty(distributorGuid) || "0".equals(distributorGuid)) {
            return "";
        }
        return DbEditor.INSTANCE.getString("dsrPropName", "");
    }

    /**
     * Users of one department, limited to distributorGuid's users and those of no distributor,
     * and, when propFilter is not empty, to users with that employee property. Sorted by pinyin.
     */
    public static List<IMUser> getUsersByDept(String deptGuid, String distributorGuid, String propFilter) {
        StringBuilder sql = new StringBuilder("select * from ").append(IMUser.TABNAME).append(" where deptId = ?");
        List<String> args = new ArrayList<>();
        args.add(deptGuid);
        appendDistributorAndProp(sql, args, distributorGuid, propFilter);
        sql.append(ORDER_BY_PINYIN);
        return DbOperations.queryList(IMUser.class, sql.toString(), args.toArray(new String[0]));
    }

    /**
     * 按权限获取通讯录人员: every user the current user may see, sorted by pinyin. permission is a
     * DepartmentInfo permission type; empty means the stored emp_permission (NO_AUTHORIZATION when
     * none). The reference department is the user's own (deptGuid). Unless ignoreDeptGuidCfg is
     * true, a stored department permission list (emp_dept_guid) decides instead of the type, as in
     * the department screens. Permission types other than NO_AUTHORIZATION need
     * DepartmentInfo.initDeptMapInfo to have run.
     */
    public static List<IMUser> getUsersByPermission(String permission, Boolean ignoreDeptGuidCfg) {
        String perm = TextUtils.isEmpty(permission)
                ? DbEditor.INSTANCE.getString("emp_permission", DepartmentInfo.PERMISSION_NO_AUTHORIZATION)
                : permission;
        String ownDeptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        String permissionCfg = Boolean.TRUE.equals(ignoreDeptGuidCfg) ? "" : DbEditor.INSTANCE.getString("emp_dept_guid", "");

        StringBuilder sql = new StringBuilder("select * from ").append(IMUser.TABNAME).append(" where 1 = 1");
        List<String> args = new ArrayList<>();
        appendDistributorAndProp(sql, args, DbEditor.INSTANCE.getString("distributorGuid", ""), buildPropPermissionFilter());
        sql.append(ORDER_BY_PINYIN);
        List<IMUser> users = DbOperations.queryList(IMUser.class, sql.toString(), args.toArray(new String[0]));

        boolean noCfg = TextUtils.isEmpty(permissionCfg);
        if (noCfg && DepartmentInfo.PERMISSION_NO_AUTHORIZATION.equals(perm)) {
            return users;
        }
        HashSet<String> permissionDeptSet = new HashSet<>();
        HashMap<String, HashSet<String>> permissionUserMap = new HashMap<>();
        if (!noCfg) {
            DepartmentInfo.initPermissionSet(permissionCfg, permissionDeptSet, permissionUserMap);
        }
        List<IMUser> result = new ArrayList<>();
        for (IMUser user : users) {
            String deptGuid = user.getDeptGuid();
            // Without a stored list the own department always counts, as in DepartmentInfo.getDeptInfo.
            if (noCfg && ownDeptGuid.equals(deptGuid)) {
                result.add(user);
            } else if (deptGuid != null && DepartmentInfo.isPermissionPermit(perm, deptGuid, ownDeptGuid,
                    permissionDeptSet, permissionUserMap, user.getGuid())) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Keeps the users a stored department permission list allows: with allPermitted (no list
     * stored) every user; else a user whose department is listed (and, when the list names users
     * for it, who is one of them) or lies below a listed department.
     */
    public static List<IMUser> filterUsersByPermission(String permission, List<IMUser> users, boolean allPermitted,
                                                       HashSet<String> permissionDeptSet,
                                                       HashMap<String, HashSet<String>> permissionUserMap) {
        if (users == null) {
            return new ArrayList<>();
        }
        if (allPermitted || permissionDeptSet == null || permissionDeptSet.isEmpty()) {
            return users;
        }
        HashMap<String, HashSet<String>> userMap = permissionUserMap == null ? new HashMap<String, HashSet<String>>() : permissionUserMap;
        List<IMUser> result = new ArrayList<>();
        for (IMUser user : users) {
            if (user.getDeptGuid() != null && DepartmentInfo.isPermissionPermit(permission, user.getDeptGuid(), null,
                    permissionDeptSet, userMap, user.getGuid())) {
                result.add(user);
            }
        }
        return result;
    }

    private static void appendDistributorAndProp(StringBuilder sql, List<String> args, String distributorGuid, String propFilter) {
        sql.append(" and (distributor_guid = ? or distributor_guid = '' or distributor_guid is null)");
        args.add(distributorGuid == null ? "" : distributorGuid);
        if (!TextUtils.isEmpty(propFilter)) {
            sql.append(" and emp_prop_name = ?");
            args.add(propFilter);
        }
    }
}
