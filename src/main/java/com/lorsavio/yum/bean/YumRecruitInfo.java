package com.lorsavio.yum.bean;

import com.lorsavio.lib.tool.controller.ItemTypeProvider;

/**
 * A planned recruiting visit in a visit plan list (visit_type RECRUIT); it has only its time slot.
 */
public class YumRecruitInfo implements ItemTypeProvider {

    /**
     * The planned time slot as the server sends it (visit_time).
     */
    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public int getItemType() {
        // Recruiting rows are item type 2 (stores 0, employees 1).
        return 2;
    }
}
