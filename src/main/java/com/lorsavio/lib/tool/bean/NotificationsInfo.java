/*
 * Maps notices stored in t_report and builds them from server JSON. The JSON constructor fills the
 * persisted fields, turns the server's read flag into isread and packs the comma-separated
 * attachment names into a JSON list of name/url pairs. The URL helpers join BaseApplication's base
 * URL with the tenantId held in DbEditor. Static methods update the read, revoke and state flags
 * by id and run the typed and unread queries. topRanking moves notices that are inside their pin
 * window to the front of a loaded list.
 */
package com.lorsavio.lib.tool.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = NotificationsInfo.TABLENAME)
public class NotificationsInfo implements Serializable {
    /**
     * getUnreadNotifyCount matches the types column against a constant's name, and fetchNotifyType
     * converts types back by name, so renaming a constant breaks both for stored rows.
     */
    public static enum NotifiType{ Notifi, WorkFlow, BraunTransshipmentApproval, YbynAddActivityApproval, WF, HtmlPage, Common }

    /**
     * Equals the number of constants (Common has ordinal 6, so 7) only while Common stays last in
     * the enum.
     */
    public static final int MAX_COUNT = NotifiType.Common.ordinal() + 1;

    public static final String TABLENAME = "t_report";

    private static final long serialVersionUID = 2407854781574338783L;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "content")
    private String content;
    @DatabaseField(columnName = "time")
    private long time;
    @DatabaseField(columnName = "url")
    private String url;
    /**
     * The guid field is stored in the id column, which every id-based update and delete below
     * filters on.
     */
    @DatabaseField(columnName = "id")
    private String guid;
    @DatabaseField(columnName = "isRevoke")
    private boolean isRevoke;
    @DatabaseField(columnName = "isread")
    private boolean isread = false;
    @DatabaseField(columnName = "enddate")
    private String endTime;
    @DatabaseField(columnName = "attachments")
    private String attachments;
    @DatabaseField(columnName = "state")
    private String state;
    @DatabaseField(columnName = "types")
    private String types;
    @DatabaseField(columnName = "info")
    private String info;
    @DatabaseField(columnName = "topStartDate")
    private String topStartDate;
    @DatabaseField(columnName = "topEndDate")
    private String topEndDate;
    @DatabaseField(columnName = "becomment")
    private String canBeComment;
    @DatabaseField(columnName = "createtime")
    private String createtime;
    @DatabaseField(columnName = "notice_type")
    private String notice_type;
    @DatabaseField(columnName = "previewUrl")
    private String previewUrl;
    @DatabaseField(columnName = "action")
    private String action;

    /**
     * Names no column; the constructor copies the server value here and derives isread from it.
     */
    private int read_status;

    private boolean isSetTop;
    private String alertContent;
    private String creatorName;
    private String alertTitle;

    public NotificationsInfo(){}

    /**
     * Reads each field straight from its server key; getIntValue yields 0 for a missing
     * read_status, so such a notice comes in unread.
     */
    public NotificationsInfo(JSONObject json){
        setPreviewUrl(getPreviewUrl(json.getString("cover_image")));
        setTitle(json.getString("title"));
        setContent(json.getString("abstracts"));
        setUrl(getUrl(json.getString("guid")));
        // The raw datatime string is kept in createtime, while time gets its parsed millisecond
        // value, which the queries sort on.
        setTime(DateUtil.parseDateTimeMillis((createtime = json.getString("datatime"))));
        setEndTime(json.getString("enddate"));
        setGuid(json.getString("guid"));
        setCanBeComment(json.getString("can_be_comment"));
        setTopStartDate(json.getString("top_start_date"));
        setTopEndDate(json.getString("top_end_date"));
        read_status = json.getIntValue("read_status");
        isread = read_status == 1;
        notice_type = json.getString("notice_type");
        String attachments = json.getString("attachments");
        // For example, attachments "a.pdf,b.doc" with parent_folder "f" become
        // [{"name":"a.pdf","url":".../notice/f/a.pdf"},{"name":"b.doc",...}]; when the value is
        // empty, the attachments field stays null.
        if(!TextUtils.isEmpty(attachments)) {
            String[] attachmentArray = attachments.split(",");
            List<Map<String, String>> lst = new ArrayList<>();
            for(int i = 0; i < attachmentArray.length; i ++){
                Map<String, String> map = new HashMap<>();
                map.put("name", attachmentArray[i]);
                map.put("url", getAttachmentUrl(json.getString("parent_folder"), attachmentArray[i]));
                lst.add(map);
            }
            setAttachments(JSON.toJSONString(lst));
        }
    }

    /**
     * Deletes the row whose id equals guid; a guid with no row leaves the table unchanged.
     */
    public static void delect(String guid) {
        String sql = "delete from t_report where id=?";
        DbOperations.execSql(sql, new Object[]{guid});
    }

    public static void setRead(String guid){
        DbOperations.execSql("update " + NotificationsInfo.TABLENAME + " set isread=1 where id=?", new Object[]{guid});
    }

    /**
     * Accepts a comma-separated id list, quoted or not, and marks every id read in one update with
     * one placeholder per id; a null or empty list does nothing.
     */
    public static void setReads(String guids){
        if(TextUtils.isEmpty(guids))
            return;
        String[] ids = splitInValues(guids);
        DbOperations.execSql("update " + NotificationsInfo.TABLENAME + " set isread=1 where id in ("+placeholders(ids.length)+")", ids);
    }

    /**
     * Splits on commas, trims each part and strips one matching pair of single or double quotes: "
     * 'a', \"b\",c" gives a, b and c, while a lone "'" is kept as is. String.split drops trailing
     * empty parts, so "a,b," gives two values.
     */
    private static String[] splitInValues(String values) {
        String[] parts = values.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && ((part.startsWith("'") && part.endsWith("'"))
                    || (part.startsWith("\"") && part.endsWith("\""))))
                part = part.substring(1, part.length() - 1);
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Builds count question marks joined by commas: 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                builder.append(",");
            builder.append("?");
        }
        return builder.toString();
    }

    // 撤回
    public static void setRevoke(String guid) {
        String sql = "update t_report set isRevoke=1 where id=?";
        DbOperations.execSql(sql, new Object[]{guid});
    }

    /**
     * The binding order must match the SQL: state fills the first placeholder and guid the second.
     */
    public static void turnState(String guid, String state) {
        String sql = "update t_report set state=? where id=?";
        DbOperations.execSql(sql, new Object[] { state, guid });
    }

    /**
     * Newest first, since rows are ordered by the time column descending.
     */
    public static List<NotificationsInfo> queryAll() {
        return DbOperations.queryList(NotificationsInfo.class, "Select * from " + TABLENAME + " order by time DESC", new String[0]);
    }

    // 获取所有符号types类型的通知
    public static List<NotificationsInfo> queryAllByType(String types) {
        // When types is empty, no where clause is added and the empty argument array binds
        // nothing, so every notice is returned. Otherwise types is split as in setReads, with one
        // placeholder per value.
        String[] typeValues = !TextUtils.isEmpty(types) ? splitInValues(types) : new String[0];
        String sql = "Select * from " + NotificationsInfo.TABLENAME + (!TextUtils.isEmpty(types) ? (" where types in ("+placeholders(typeValues.length)+")") : "");
        return DbOperations.queryList(NotificationsInfo.class, sql + " order by time DESC", typeValues);
    }

    // 将处于置顶期内的通知标记为置顶并移到列表最前
    public static List<NotificationsInfo> topRanking(List<NotificationsInfo> resetNoticeList) {

        // Dates are compared as strings, so topStartDate and topEndDate must share the format of
        // DateUtil.today() for string order to match date order; both bounds are inclusive.
        String today = DateUtil.today();
        List<NotificationsInfo> lstSettop = new ArrayList<>();
        // A null or empty list skips all work and is returned as given.
        if (resetNoticeList != null && resetNoticeList.size() > 0) {
            for (NotificationsInfo info : resetNoticeList) {
                String topStartDate = info.getTopStartDate();
                String topEndDate = info.getTopEndDate();
                if (!TextUtils.isEmpty(topStartDate) && !TextUtils.isEmpty(topEndDate)
                        && topStartDate.compareTo(today) <= 0 && topEndDate.compareTo(today) >= 0) {
                    info.setSetTop(true);
                    lstSettop.add(info);
                }
            }
            // Pinned notices move to the front in their original relative order. removeAll relies
            // on equals, which this class does not override, so it removes these same instances.
            // The list is changed in place and must be modifiable.
            if (lstSettop.size() > 0) {
                resetNoticeList.removeAll(lstSettop);
                resetNoticeList.addAll(0, lstSettop);
            }
            return resetNoticeList;
        }
        return resetNoticeList;
    }

    /**
     * Counts unread rows whose types is exactly "Notifi" by loading all of them and taking the
     * list size.
     */
    public static int getUnreadNotifyCount(){
        return DbOperations.queryMaps("select * from " + NotificationsInfo.TABLENAME + " where isread=0 and types=?", new String[]{NotifiType.Notifi.name()}).size();
    }

    // 查询未读信息的数量
    public static int q_number() {
        // Counts unread notices of every type the same way, with no bound arguments.
        List<Map<String, String>> q_number_list = DbOperations.queryMaps("select * from " + NotificationsInfo.TABLENAME + " where isread=0", null);
        return q_number_list.size();
    }

    /**
     * The guid is appended as is, without URL encoding.
     */
    public static String getUrl(String guid){
        return StringUtils.joinUrl(BaseApplication.getBaseUrl(), "sfa/notice/showContent.mvc?guid=" + guid);
    }

    /**
     * Returns null for an empty name. A name without a dot gets ".jpg" appended, so "cover"
     * becomes ".../imgcache/cover.jpg" under the tenant key, while "cover.png" is kept.
     */
    public static String getPreviewUrl(String filename){
        if(TextUtils.isEmpty(filename))
            return null;
        return StringUtils.joinUrl(BaseApplication.getBaseUrl(), "sfa/oss/mobi/image.mvc?key=" + DbEditor.INSTANCE.getString("tenantId", "") + "/imgcache/" +
                (filename.contains(".") ? filename : (filename + ".jpg")));
    }

    /**
     * datetime becomes the folder segment after "notice/"; the constructor passes the JSON
     * parent_folder there.
     */
    public static String getAttachmentUrl(String datetime, String filename){
        return StringUtils.joinUrl(BaseApplication.getBaseUrl(), "sfa/oss/mobi/download.mvc?key=" + DbEditor.INSTANCE.getString("tenantId", "") +
                "/notice/" + datetime + "/" + filename);
    }

    public static NotificationsInfo getNotifiInfo(String id){
        return DbOperations.queryObject(NotificationsInfo.class, "select * from t_report where id=?", new String[]{id});
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getRead_status() {
        return read_status;
    }

    public void setRead_status(int read_status) {
        this.read_status = read_status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isIsread() {
        return isread;
    }

    public void setIsread(boolean isread) {
        this.isread = isread;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public boolean isRevoke() {
        return isRevoke;
    }

    public void setRevoke(boolean isRevoke) {
        this.isRevoke = isRevoke;
    }

    public String getTopStartDate() {
        return topStartDate;
    }

    public void setTopStartDate(String topStartDate) {
        this.topStartDate = topStartDate;
    }

    public String getTopEndDate() {
        return topEndDate;
    }

    public void setTopEndDate(String topEndDate) {
        this.topEndDate = topEndDate;
    }

    public String getCanBeComment() {
        return canBeComment;
    }

    public void setCanBeComment(String canBeComment) {
        this.canBeComment = canBeComment;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getNotice_type() {
        return notice_type;
    }

    public void setNotice_type(String notice_type) {
        this.notice_type = notice_type;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when types is not an exact constant name, and
     * NullPointerException when it is null.
     */
    public NotifiType fetchNotifyType(){
        return NotifiType.valueOf(types);
    }

    public String getCreatorName() {
        return creatorName;
    }

    public boolean isSetTop() {
        return isSetTop;
    }

    /**
     * Set by topRanking for notices inside their pin window; like the alert and creator fields, it
     * names no column.
     */
    public void setSetTop(boolean setTop) {
        isSetTop = setTop;
    }

    public String getAlertContent() {
        return alertContent;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAlertContent(String alertContent) {
        this.alertContent = alertContent;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
}
