package com.lorsavio.lib.core.visitplan.bean;

/**
 * One configured plan style as visit-plan/v2/query-plan-list returns it: its type (1 single week,
 * 2 two weeks, 3 four weeks, 4 custom; key plan_config_type) and whether it is the active one.
 */
public class VisitPlanActiveInfo {

    private int planConfigType;
    private boolean active;

    public int getPlanConfigType() {
        return planConfigType;
    }

    public void setPlanConfigType(int planConfigType) {
        this.planConfigType = planConfigType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
