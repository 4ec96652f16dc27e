/*
 * Maps one row of the im_user table and carries extra UI state, selected, alwaysSelected,
 * visitTime and hadPlan, that is not stored as columns. Users are found by mobile through getUser,
 * or built from a key-value map with the second constructor. Equality and hashing rest only on
 * mobile, so two objects with the same mobile but different guid or name count as the same user in
 * sets and list lookups. getItemType returns the constant 1 for every instance.
 */
package com.lorsavio.lib.tool.bean;

import androidx.annotation.NonNull;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.controller.ItemTypeProvider;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.NumberUtil;

import java.io.Serializable;
import java.util.Map;

@DatabaseTable(tableName = IMUser.TABNAME)
public class IMUser implements Serializable, ItemTypeProvider {
    private static final long serialVersionUID = -6762082087882591416L;
    public static final String TABNAME = "im_user";
    @DatabaseField(columnName = "guid")
    private String guid;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "mobile")
    private String mobile;
    @DatabaseField(columnName = "icon")
    private String icon;
    @DatabaseField(columnName = "header")
    private String header;
    /**
     * The Java field deptGuid is bound to the deptId column, so queries must use deptId as the
     * column name.
     */
    @DatabaseField(columnName = "deptId")
    private String deptGuid;
    @DatabaseField(columnName = "deptname")
    private String deptName;
    @DatabaseField(columnName = "role_name")
    private String role_name;
    @DatabaseField(columnName = "distributor_guid")
    private String distributor_guid;
    @DatabaseField(columnName = "emp_prop_guid")
    private String emp_prop_guid;
    @DatabaseField(columnName = "emp_prop_name")
    private String emp_prop_name;
    @DatabaseField(columnName = "ls_store_guid")
    private String ls_store_guid;
    @DatabaseField(columnName = "full_pinyin")
    private String full_pinyin;
    @DatabaseField(columnName = "station_level")
    private int station_level;

    /**
     * These four fields carry no column annotation, so they keep their defaults on objects loaded
     * from the table until set by callers.
     */
    private boolean selected;
    private boolean alwaysSelected;
    private String visitTime;
    private int hadPlan;

    public IMUser() {
    }

    /**
     * Returns null when no row has that mobile.
     */
    public static IMUser getUser(String mobile) {
        IMUser user = null;
        String sql = "select * from " + TABNAME + " where mobile=?";
        IMUser tmp = DbOperations.queryObject(IMUser.class, sql, new String[]{mobile});
        if (tmp != null) {
            user = tmp;
        }
        return user;
    }

    /**
     * Compares mobile only; two users both with null mobile are equal, and subclasses never equal
     * an IMUser because getClass must match exactly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (IMUser.class != obj.getClass())
            return false;
        IMUser other = (IMUser) obj;
        if (mobile == null && other.mobile != null)
            return false;
        if (mobile != null && !mobile.equals(other.mobile))
            return false;
        return true;
    }

    public String getDeptGuid() {
        return deptGuid;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getDistributor_guid() {
        return distributor_guid;
    }

    public String getEmp_prop_guid() {
        return emp_prop_guid;
    }

    public String getEmp_prop_name() {
        return emp_prop_name;
    }

    public String getFull_pinyin() {
        return full_pinyin;
    }

    public String getGuid() {
        return guid;
    }

    public int getHadPlan() {
        return hadPlan;
    }

    public String getHeader() {
        return header;
    }

    public String getIcon() {
        return icon;
    }

    public String getLs_store_guid() {
        return ls_store_guid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getRole_name() {
        return role_name;
    }

    public int getStation_level() {
        return station_level;
    }

    /**
     * Returns the same icon field as getIcon.
     */
    public String getUserIcon() {
        return icon;
    }

    public String getVisitTime() {
        return visitTime;
    }

    /**
     * Hashes mobile alone, matching equals: a null mobile gives 31, otherwise 31 plus the mobile's
     * hash.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (mobile == null ? 0 : mobile.hashCode());
        return result;
    }

    public boolean isAlwaysSelected() {
        return alwaysSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAlwaysSelected(boolean alwaysSelected) {
        this.alwaysSelected = alwaysSelected;
    }

    public void setDeptGuid(String deptId) {
        this.deptGuid = deptId;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setDistributor_guid(String distributor_guid) {
        this.distributor_guid = distributor_guid;
    }

    public void setEmp_prop_guid(String emp_prop_guid) {
        this.emp_prop_guid = emp_prop_guid;
    }

    public void setEmp_prop_name(String emp_prop_name) {
        this.emp_prop_name = emp_prop_name;
    }

    public void setFull_pinyin(String full_pinyin) {
        this.full_pinyin = full_pinyin;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setHadPlan(int hadPlan) {
        this.hadPlan = hadPlan;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Returns this so calls can be chained, as setMobile and setName do.
     */
    public IMUser setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public void setLs_store_guid(String ls_store_guid) {
        this.ls_store_guid = ls_store_guid;
    }

    public IMUser setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public IMUser setName(String name) {
        this.name = name;
        return this;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStation_level(int station_level) {
        this.station_level = station_level;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    @Override
    @NonNull
    public String toString() {
        return "name:" + this.name + " deptName:" + this.deptName;
    }

    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Builds a user from a map keyed empId, empName, mobile, positionName and hadPlan; a null map
     * leaves every field at its default. Department, icon and other column fields are not read
     * from the map.
     */
    public IMUser(Map<String, String> map) {
        if (map == null) return;
        guid = map.get("empId");
        name = map.get("empName");
        mobile = map.get("mobile");
        role_name = map.get("positionName");
        String more_hadPlan = map.get("hadPlan");
        hadPlan = NumberUtil.parseInt(more_hadPlan);
    }
}
