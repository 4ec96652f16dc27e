/*
 * Visit step definition mapped to the get_visit_steps table, with accessors for its columns and
 * for several in-memory fields, plus helpers that track which steps were executed for a store in
 * the visit_steps_exc table. completeVisitStep writes a row with is_exc set to 1 and the step
 * title as step_item_name. isVisitStepExecuted reads is_exc back by step and store, and
 * getCompletedVisitStepStr joins the saved names. clearVisitStepExecInfo deletes every row of a
 * store, so all its steps read as not executed again.
 */
package com.lorsavio.lib.common.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.common.visitstep.VisitStepAction;
import com.lorsavio.lib.tool.database.DbOperations;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Only fields carrying DatabaseField are tied to columns of get_visit_steps; action and the store
 * event and activity fields live in memory only.
 */
@DatabaseTable(tableName = "get_visit_steps")
public class VisiSteps implements Serializable {
    private static final long serialVersionUID = 5992593646852201604L;


    public VisiSteps() {
    }

    public VisitStepAction getAction() {
        return action;
    }

    public void setAction(VisitStepAction action) {
        this.action = action;
    }

    /**
     * @return action_guid
     */
    public String getAction_guid() {
        return action_guid;
    }

    /**
     * @param action_guid 要设置的 action_guid
     */
    public void setAction_guid(String action_guid) {
        this.action_guid = action_guid;
    }

    /**
     * @return item_desc
     */
    public String getItem_desc() {
        return item_desc;
    }

    /**
     * @param item_desc 要设置的 item_desc
     */
    public void setItem_desc(String item_desc) {
        this.item_desc = item_desc;
    }

    /**
     * @return is_enable_desc
     */
    public int getIs_enable_desc() {
        return is_enable_desc;
    }

    /**
     * @param is_enable_desc 要设置的 is_enable_desc
     */
    public void setIs_enable_desc(int is_enable_desc) {
        this.is_enable_desc = is_enable_desc;
    }

    /**
     * @return action_type
     */
    public String getAction_type() {
        return action_type;
    }

    /**
     * @param action_type 要设置的 action_type
     */
    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    /**
     * @return app_code
     */
    public String getApp_code() {
        return app_code;
    }

    /**
     * @param app_code 要设置的 app_code
     */
    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    /**
     * @return is_cache
     */
    public int getIs_cache() {
        return is_cache;
    }

    /**
     * @param is_cache 要设置的 is_cache
     */
    public void setIs_cache(int is_cache) {
        this.is_cache = is_cache;
    }

    /**
     * @return multi_post
     */
    public int getMulti_post() {
        return multi_post;
    }

    /**
     * @param multi_post 要设置的 multi_post
     */
    public void setMulti_post(int multi_post) {
        this.multi_post = multi_post;
    }

    /**
     * @return no
     */
    public int getNo() {
        return no;
    }

    /**
     * @param no 要设置的 no
     */
    public void setNo(int no) {
        this.no = no;
    }

    /**
     * @return required
     */
    public int getRequired() {
        return required;
    }

    /**
     * @param required 要设置的 required
     */
    public void setRequired(int required) {
        this.required = required;
    }

    /**
     * @return step_item_guid
     */
    public String getStep_item_guid() {
        return step_item_guid;
    }

    /**
     * @param step_item_guid 要设置的 step_item_guid
     */
    public void setStep_item_guid(String step_item_guid) {
        this.step_item_guid = step_item_guid;
    }

    /**
     * @return table_name
     */
    public String getTable_name() {
        return table_name;
    }

    /**
     * @param table_name 要设置的 table_name
     */
    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title 要设置的 title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content 要设置的 content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 判断该环节是否已执行
     *
     * @param storeGuid 门店GUID
     */
    public boolean isVisitStepExecuted(String storeGuid) {
        // Without a step_item_guid there is no key to look up, so the step counts as not executed
        // and no query runs.
        if (this.step_item_guid == null) {
            return false;
        }

        String sql = "select * from visit_steps_exc where step_item_guid=? and store_guid=?";
        Map<String, String> stepExecMap = DbOperations.getUniqueMap(sql, new String[]{this.step_item_guid, storeGuid});
        // Needs a row for both this step and the store with is_exc equal to the text 1; a missing
        // row or any other value gives false.
        return stepExecMap != null && "1".equals(stepExecMap.get("is_exc"));
    }

    /**
     * 标记该visit step已执行
     *
     * @param storeGuid 门店GUID
     */
    public void completeVisitStep(String storeGuid) {
        // is_exc is fixed to 1 and the title is saved as step_item_name, which
        // getCompletedVisitStepStr reads; whether a repeat call replaces the earlier row depends
        // on the unique keys of visit_steps_exc.
        String replace_sql = "insert or replace into visit_steps_exc (is_exc,store_guid,action_guid,step_item_guid,step_item_name) values (1,?,?,?,?)";
        DbOperations.execSql(replace_sql, new Object[]{storeGuid, action_guid, step_item_guid, title});
    }

    /**
     * 清除拜访分步骤的执行信息
     *
     * @param storeGuid 门店GUID
     */
    public static void clearVisitStepExecInfo(String storeGuid) {
        // Removes every execution row of the store, not only those of one step, so
        // isVisitStepExecuted returns false for all its steps afterwards.
        DbOperations.execSql("delete from visit_steps_exc where store_guid=?", new Object[]{storeGuid});
    }

    /**
     * 获取已完成的拜访步骤名称，以“、”分隔
     *
     * @param storeGuid the store id
     */
    public static String getCompletedVisitStepStr(String storeGuid) {
        String sql = "select step_item_name from visit_steps_exc where store_guid=?";
        List<Map<String, String>> stepNames = DbOperations.queryMaps(sql, new String[]{storeGuid});
        StringBuilder sb = new StringBuilder();
        // Each name is followed by the separator, and names come in the order the query returns
        // them, as no ordering is requested.
        for (Map<String, String> stepMap : stepNames) {
            sb.append(stepMap.get("step_item_name"));
            sb.append("、");
        }
        // Drops the single trailing separator: names A and B give A、B, and a store with no rows
        // gives an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    public String getGrid_guid() {
        return grid_guid;
    }

    public void setGrid_guid(String grid_guid) {
        this.grid_guid = grid_guid;
    }

    public boolean isStoreEvent() {
        return isStoreEvent;
    }

    public void setStoreEvent(boolean storeEvent) {
        isStoreEvent = storeEvent;
    }

    public boolean isStoreActivityExec() {
        return isStoreActivityExec;
    }

    public void setStoreActivityExec(boolean storeActivityExec) {
        isStoreActivityExec = storeActivityExec;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityGuid() {
        return activityGuid;
    }

    public void setActivityGuid(String activityGuid) {
        this.activityGuid = activityGuid;
    }

    public String getActivityAppKey() {
        return activityAppKey;
    }

    public void setActivityAppKey(String activityAppKey) {
        this.activityAppKey = activityAppKey;
    }

    /**
     * Has no column mapping; it is only set through setAction.
     */
    private VisitStepAction action;

    @DatabaseField(columnName = "step_item_guid")
    private String step_item_guid;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "content")
    private String content;
    @DatabaseField(columnName = "action_type")
    private String action_type;
    @DatabaseField(columnName = "action_guid")
    private String action_guid;
    @DatabaseField(columnName = "app_code")
    private String app_code;
    @DatabaseField(columnName = "no")
    private int no;
    @DatabaseField(columnName = "item_desc")
    private String item_desc;
    @DatabaseField(columnName = "is_enable_desc")
    private int is_enable_desc;
    @DatabaseField(columnName = "table_name")
    private String table_name;
    @DatabaseField(columnName = "is_cache")
    private int is_cache;
    @DatabaseField(columnName = "multi_post")
    private int multi_post;
    @DatabaseField(columnName = "required")
    private int required;
    @DatabaseField(columnName = "grid_guid")
    private String grid_guid;
    /**
     * These five fields have no column mapping and only hold values set through their setters.
     */
    private boolean isStoreEvent;
    private boolean isStoreActivityExec;
    private String activityName;
    private String activityGuid;
    private String activityAppKey;
}
