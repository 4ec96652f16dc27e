/*
 * Maps a row of history_submitedinfo that records a submitted item with a display name, comments,
 * submission time and visibility flag. insert builds a fresh record with a generated GUID as id
 * and the current time, then writes it through DbOperations.insertReplace. visible keeps its
 * default of true on insert.
 */
package com.lorsavio.lib.net.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.utils.StringUtils;

/**
 * 历史记录存储信息
 */
@DatabaseTable(tableName = "history_submitedinfo")
public class HistorySubInfo {
    /**
     * id
     */
    @DatabaseField(columnName = "id",id = true)
    private String id;

    /**
     * 显示名称
     */
    @DatabaseField(columnName = "showname")
    private String showname;

    /**
     * 备注
     */
    @DatabaseField(columnName = "comments")
    private String comments;

    /**
     * 提交时间
     */
    @DatabaseField(columnName = "submittime")
    private long submittime;

    /**
     * 是否显示
     */
    @DatabaseField(columnName = "visible")
    private boolean visible = true;

    /**
     * 插入记录
     * @param showname 显示名称
     * @param comments 备注
     */
    public static void insert(String showname,String comments){
        HistorySubInfo historySubInfo = new HistorySubInfo();
        // A new GUID is generated on each call, so two inserts with the same name and comments
        // produce two rows with different ids rather than one.
        historySubInfo.setId(StringUtils.generateGuid());
        historySubInfo.setShowname(showname);
        historySubInfo.setComments(comments);
        // The time is read once and stored as is in the long submittime column.
        long curTime = TimeUtil.getCurrentTimeMillis();
        historySubInfo.setSubmittime(curTime);

        // The id field is the annotated id column, so insertReplace keys the written row on the
        // GUID set above.
        DbOperations.insertReplace(historySubInfo);
    }

    public static void queryAll(){

    }


    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowname() {
        return showname;
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    public long getSubmittime() {
        return submittime;
    }

    public void setSubmittime(long submittime) {
        this.submittime = submittime;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
