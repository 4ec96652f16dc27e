package com.lorsavio.yum.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of "bs_kpi": the header figures of one person's performance and the table rows below
 * them. Read with fastjson (JSON.parseObject); numbers are kept as the text the server sends.
 */
public class YumAchievementsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String score;
    private String rank;
    private String salesVolume;
    private String salesTarget;
    /**
     * A fraction such as "0.85"; the screen shows it as a percentage.
     */
    private String saleCompleteRate;
    private String competitionRatio;
    private List<YumAchievementsTableInfo> rows = new ArrayList<>();

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getSalesVolume() {
        return salesVolume;
    }

    public void setSalesVolume(String salesVolume) {
        this.salesVolume = salesVolume;
    }

    public String getSalesTarget() {
        return salesTarget;
    }

    public void setSalesTarget(String salesTarget) {
        this.salesTarget = salesTarget;
    }

    public String getSaleCompleteRate() {
        return saleCompleteRate;
    }

    public void setSaleCompleteRate(String saleCompleteRate) {
        this.saleCompleteRate = saleCompleteRate;
    }

    public String getCompetitionRatio() {
        return competitionRatio;
    }

    public void setCompetitionRatio(String competitionRatio) {
        this.competitionRatio = competitionRatio;
    }

    /**
     * Never null: an answer without rows gives an empty list.
     */
    public List<YumAchievementsTableInfo> getRows() {
        return rows;
    }

    public void setRows(List<YumAchievementsTableInfo> rows) {
        this.rows = rows == null ? new ArrayList<YumAchievementsTableInfo>() : rows;
    }
}
