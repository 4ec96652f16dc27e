/*
 * Holds one person's record in a multi-level address book. It provides keyword matching, a fixed
 * employee marker for the base type, and a lazily built IMUser. Both the matching and the IMUser
 * copy read the plain fields filled through the setters.
 */
package com.lorsavio.yum.bean;

import android.text.TextUtils;

import com.lorsavio.lib.tool.bean.IMUser;

/**
 * @Description: 人员信息
 */
public class YumEmpInfo extends YumBaseAddressBookItemInfo {

    private String empName;
    private String empId;

    private String mainPostId;
    private String mainPostName;

    private String deptId;
    private String deptName;
    private String deptType; //部门类型

    private String mobile;

    private String icon;

    /**
     * A null or empty key matches everyone. Otherwise a case-sensitive substring of the name or
     * the main post name is enough, so the key 经理 matches the post name 区域经理. A match only in the
     * department name does not count.
     */
    @Override
    public boolean filter(String key)
    {
        if(TextUtils.isEmpty(key))
            return true;
        if(empName!=null&&empName.contains(key))
            return true;
        if(mainPostName!=null&&mainPostName.contains(key))
            return true;
        return false;
    }

    public String getDeptId()
    {
        return deptId;
    }

    public String getDeptName()
    {
        return deptName;
    }

    public String getDeptType()
    {
        return deptType;
    }

    @Override
    public boolean isEmpInfo()
    {
        return true;
    }

    public String getEmpId()
    {
        return empId;
    }

    public String getEmpName()
    {
        return empName;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getMainPostId()
    {
        return mainPostId;
    }

    public String getMainPostName()
    {
        return mainPostName;
    }

    public String getMobile()
    {
        return mobile;
    }

    /**
     * Cache for initIMUser; it stays null until the first call.
     */
    private IMUser user;
    /**
     * Builds the IMUser once from the current fields and returns the same object on later calls.
     * Setter calls made after the first call are not reflected in it, and deptType is never
     * copied.
     */
    public IMUser initIMUser()
    {
        if(user==null){
            user = new IMUser();
            user.setGuid(empId);
            user.setName(empName);
            user.setMobile(mobile);
            user.setRole_name(mainPostName);
            user.setDeptGuid(deptId);
            user.setDeptName(deptName);
            user.setIcon(icon);
        }
        return user;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setDeptType(String deptType) {
        this.deptType = deptType;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMainPostId(String mainPostId) {
        this.mainPostId = mainPostId;
    }

    public void setMainPostName(String mainPostName) {
        this.mainPostName = mainPostName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
