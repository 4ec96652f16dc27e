package com.lorsavio.lib.core.visitplan.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The planned days of one fixed plan type, grouped by week number (1-4).
 */
public class VisitPlanWeeksDataInfo {

    private Map<Integer, List<VisitPlanDayDetailInfo>> weeksDataMap = new HashMap<>();

    public Map<Integer, List<VisitPlanDayDetailInfo>> getWeeksDataMap() {
        return weeksDataMap;
    }
}
