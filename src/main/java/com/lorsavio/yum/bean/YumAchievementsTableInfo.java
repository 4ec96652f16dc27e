/*
 * A plain data bean whose getters and setters keep the underscore names of the server's keys, so
 * fastjson matches each key to a field through those accessor names. Every value is a String that
 * is neither parsed nor checked here. A key absent from the answer leaves its field null.
 */
package com.lorsavio.yum.bean;

import java.io.Serializable;

/**
 * One row of a performance table from "bs_kpi" (a rows entry of YumAchievementsInfo). Field names
 * follow the server's keys; numbers arrive as text. Serializable because a row is passed as
 * EXTRA_DATA to the next performance screen.
 */
public class YumAchievementsTableInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps a row that was serialized into an Intent extra readable on
     * the receiving screen, as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String emp_guid;
    private String emp_biz_guid;
    private String emp_name;
    private String role_name;
    private String store_name;
    private String score;
    private String sales_volume;
    private String sales_estimate;
    private String sales_target;
    /**
     * Unlike YumAchievementsInfo.saleCompleteRate, nothing here says whether this is a fraction or
     * a percentage; it is kept exactly as sent.
     */
    private String complete_rate;

    public String getEmp_guid() {
        return emp_guid;
    }

    /**
     * Like every setter here, it stores the value as given, null included, with no trimming or
     * format check.
     */
    public void setEmp_guid(String emp_guid) {
        this.emp_guid = emp_guid;
    }

    public String getEmp_biz_guid() {
        return emp_biz_guid;
    }

    public void setEmp_biz_guid(String emp_biz_guid) {
        this.emp_biz_guid = emp_biz_guid;
    }

    public String getEmp_name() {
        return emp_name;
    }

    public void setEmp_name(String emp_name) {
        this.emp_name = emp_name;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public String getStore_name() {
        return store_name;
    }

    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSales_volume() {
        return sales_volume;
    }

    public void setSales_volume(String sales_volume) {
        this.sales_volume = sales_volume;
    }

    public String getSales_estimate() {
        return sales_estimate;
    }

    public void setSales_estimate(String sales_estimate) {
        this.sales_estimate = sales_estimate;
    }

    public String getSales_target() {
        return sales_target;
    }

    public void setSales_target(String sales_target) {
        this.sales_target = sales_target;
    }

    public String getComplete_rate() {
        return complete_rate;
    }

    public void setComplete_rate(String complete_rate) {
        this.complete_rate = complete_rate;
    }
}
