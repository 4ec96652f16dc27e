package com.lorsavio.yum.bean;

/**
 * @Description:
 * 该枚举类用于通讯录多层级时使用，
 * 最底层的那一级名称统一定位 Default
 */
public enum YumAddressBookLevel {
    /**
     * Default is the lowest level of any hierarchy.
     */
    Default,//默认级别
    Area,  //大区
    AccountingCenter,//会计中心
    Sales,//销售
    PerformanceCenter,//绩效中心
    Position,//岗位
    MiddleLevelEmp,//相对较高级别员工
    LowLevelEmp//相对较低级别的员工
}
