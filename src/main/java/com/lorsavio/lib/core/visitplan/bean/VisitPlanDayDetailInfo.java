package com.lorsavio.lib.core.visitplan.bean;

/**
 * One planned day as visit-plan/v2/query-plan-detail returns it (fastjson matches the underscored
 * keys day_num and date_str). Fixed plans (types 1-3) place the day by week (1-4) and dayNum
 * (1 = Monday ... 7 = Sunday); custom plans (type 4) by dateStr, "yyyy-MM-dd".
 */
public class VisitPlanDayDetailInfo {

    private int week;
    private int dayNum;
    private String dateStr;

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getDayNum() {
        return dayNum;
    }

    public void setDayNum(int dayNum) {
        this.dayNum = dayNum;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }
}
