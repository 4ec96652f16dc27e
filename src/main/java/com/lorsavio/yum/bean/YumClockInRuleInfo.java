/*
 * Maps rows of the yum_clockin_rule table for the database annotation layer and loads them with a
 * static query. Every column, including the time and flag columns, is held as a String, so callers
 * parse or compare the text themselves.
 */
package com.lorsavio.yum.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;

@DatabaseTable(tableName = "yum_clockin_rule")
public class YumClockInRuleInfo {

    /**
     * getData builds its query from this constant, while the annotation above repeats the literal.
     * Both must change together, or the loader would read a different table from the one the
     * mapping names.
     */
    public static final String TABNAME = "yum_clockin_rule";

    /**
     * Identifier column, stored as plain text with no format check in this class.
     */
    @DatabaseField(columnName = "guid")
    private String guid;

    //第一次签到时间
    @DatabaseField(columnName = "wt_s1")
    private String wt_s1;
    //第一次签退时间
    @DatabaseField(columnName = "wt_e1")
    private String wt_e1;

    //第一次签到是否必签
    @DatabaseField(columnName = "s1_check")
    private String s1_check;
    // 第一次签退是否必签
    @DatabaseField(columnName = "e1_check")
    private String e1_check;

    /**
     * One flag column per weekday, Monday through Sunday, held as text. Nothing in this class
     * reads or interprets their values.
     */
    @DatabaseField(columnName = "mon_check")
    private String mon_check;
    @DatabaseField(columnName = "tue_check")
    private String tue_check;
    @DatabaseField(columnName = "wed_check")
    private String wed_check;
    @DatabaseField(columnName = "thu_check")
    private String thu_check;
    @DatabaseField(columnName = "fri_check")
    private String fri_check;
    @DatabaseField(columnName = "sat_check")
    private String sat_check;
    @DatabaseField(columnName = "sun_check")
    private String sun_check;

    /**
     * Stored as text and only exposed through its getter and setter. This class does not act on
     * it.
     */
    @DatabaseField(columnName = "validator_bean")
    private String validator_bean;
    
    /**
     * Selects every column with no where clause or ordering and passes null as the third argument.
     * DbOperations.queryObject decides which row comes back when the table holds several, and what
     * is returned when it is empty.
     */
    public static YumClockInRuleInfo getData(){
        String sql = "select * from "+TABNAME;
        return DbOperations.queryObject(YumClockInRuleInfo.class,sql,null);
    }

    public String getGuid() {
        return guid;
    }

    public String getWt_s1() {
        return wt_s1;
    }

    public String getWt_e1() {
        return wt_e1;
    }

    public String getS1_check() {
        return s1_check;
    }

    public String getE1_check() {
        return e1_check;
    }

    public String getMon_check() {
        return mon_check;
    }

    public String getTue_check() {
        return tue_check;
    }

    public String getWed_check() {
        return wed_check;
    }

    public String getThu_check() {
        return thu_check;
    }

    public String getFri_check() {
        return fri_check;
    }

    public String getSat_check() {
        return sat_check;
    }

    public String getSun_check() {
        return sun_check;
    }

    public String getValidator_bean() {
        return validator_bean;
    }

    /**
     * The setters assign directly, without checks, and do not write to the database. Persisting a
     * change is left to the caller.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setWt_s1(String wt_s1) {
        this.wt_s1 = wt_s1;
    }

    public void setWt_e1(String wt_e1) {
        this.wt_e1 = wt_e1;
    }

    public void setS1_check(String s1_check) {
        this.s1_check = s1_check;
    }

    public void setE1_check(String e1_check) {
        this.e1_check = e1_check;
    }

    public void setMon_check(String mon_check) {
        this.mon_check = mon_check;
    }

    public void setTue_check(String tue_check) {
        this.tue_check = tue_check;
    }

    public void setWed_check(String wed_check) {
        this.wed_check = wed_check;
    }

    public void setThu_check(String thu_check) {
        this.thu_check = thu_check;
    }

    public void setFri_check(String fri_check) {
        this.fri_check = fri_check;
    }

    public void setSat_check(String sat_check) {
        this.sat_check = sat_check;
    }

    public void setSun_check(String sun_check) {
        this.sun_check = sun_check;
    }

    public void setValidator_bean(String validator_bean) {
        this.validator_bean = validator_bean;
    }

}
