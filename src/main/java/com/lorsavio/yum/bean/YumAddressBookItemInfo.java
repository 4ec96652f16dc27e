package com.lorsavio.yum.bean;

import android.text.TextUtils;

/**
 * A department or level node of the Yum address book lists (region, accounting center, sales,
 * performance center, or an employee standing for the level below): its guid and name, the
 * department it belongs to, its department type, its level in the drill-down, the head count the
 * server gave and whether it is a root department.
 */
public class YumAddressBookItemInfo extends YumBaseAddressBookItemInfo {

    private String guid;
    private String name;
    private String deptId;
    private String deptType;
    private int count;
    private boolean root;
    private YumAddressBookLevel level;

    /**
     * An empty or null key matches every node; otherwise a case-sensitive substring of the name
     * matches, and a null name never matches.
     */
    @Override
    public boolean filter(String key) {
        if (TextUtils.isEmpty(key))
            return true;
        return name != null && name.contains(key);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptType() {
        return deptType;
    }

    public void setDeptType(String deptType) {
        this.deptType = deptType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public YumAddressBookLevel getLevel() {
        return level;
    }

    public void setLevel(YumAddressBookLevel level) {
        this.level = level;
    }
}
