/*
 * Holds one stored request row of the offlinedatainfo table, with each field mapped by its
 * annotation to the column of the same name. The getters and setters only read and write the
 * fields, with no checks or conversions. Every rule about the values, such as which flag texts are
 * valid, is therefore kept by the code that fills and reads the record. A new record has null
 * text, false flags and zero time until set, and being Serializable it can also be written whole
 * with Java serialization.
 */
package com.lorsavio.lib.net.offline;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;

import java.io.Serializable;

/**
 * 离线缓存数据: a request that could not be sent, kept in offlinedatainfo until
 * OfflineCachingService sends it again. Booleans are stored as 1/0, which the offline list's
 * "visible = '1'" query matches.
 */
@DatabaseTable(tableName = "offlinedatainfo")
public class OfflineInfo implements Serializable {
    /**
     * Fixed so that a serialized record still reads back after compatible field changes; changing
     * the number makes earlier serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 缓存记录id，重发时作为请求id
     */
    @DatabaseField(columnName = "id", id = true)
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
     * 接口命名空间
     */
    @DatabaseField(columnName = "featurecode")
    private String featurecode;

    /**
     * 接口编码
     */
    @DatabaseField(columnName = "modelcode")
    private String modelcode;

    /**
     * 提交的文本数据
     */
    @DatabaseField(columnName = "jsondata")
    private String jsondata;

    /**
     * 是否在离线缓存列表中显示
     */
    @DatabaseField(columnName = "visible")
    private boolean visible;

    /**
     * 缓存时间(毫秒)
     */
    @DatabaseField(columnName = "offlinetime")
    private long offlinetime;

    /**
     * 缓存文件名(不含扩展名)
     */
    @DatabaseField(columnName = "filenames")
    private String filenames;

    /**
     * 状态: cache 待提交, errordata 错误数据, fail 提交失败
     */
    @DatabaseField(columnName = "flag")
    private String flag;

    /**
     * 查看详情的界面类名
     */
    @DatabaseField(columnName = "showclass")
    private String showclass;

    /**
     * 是否为文件记录
     */
    @DatabaseField(columnName = "isfile")
    private boolean isfile;

    /**
     * 提交失败的信息
     */
    @DatabaseField(columnName = "failmessage")
    private String failmessage;

    /**
     * 缓存日期 yyyy-MM-dd
     */
    @DatabaseField(columnName = "offlinedate")
    private String offlinedate;

    /**
     * 平台基地址
     */
    @DatabaseField(columnName = "url")
    private String url;

    /**
     * 云端接口地址
     */
    @DatabaseField(columnName = "cloudurl")
    private String cloudurl;

    /**
     * 文件存储类别
     */
    @DatabaseField(columnName = "filecategory")
    private String filecategory;

    /**
     * 文件标识
     */
    @DatabaseField(columnName = "fileflag")
    private String fileflag;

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

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getFeaturecode() {
        return featurecode;
    }

    public void setFeaturecode(String featurecode) {
        this.featurecode = featurecode;
    }

    public String getModelcode() {
        return modelcode;
    }

    public void setModelcode(String modelcode) {
        this.modelcode = modelcode;
    }

    public String getJsondata() {
        return jsondata;
    }

    /**
     * Stores the submitted text as given; nothing here parses it or checks that it is JSON.
     */
    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * False keeps the record out of the visible = '1' list query but leaves the row in the table.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getOfflinetime() {
        return offlinetime;
    }

    /**
     * offlinetime and offlinedate are set separately, so nothing here keeps them describing the
     * same moment.
     */
    public void setOfflinetime(long offlinetime) {
        this.offlinetime = offlinetime;
    }

    public String getFilenames() {
        return filenames;
    }

    public void setFilenames(String filenames) {
        this.filenames = filenames;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Accepts any text; nothing here limits the flag to cache, errordata or fail.
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getShowclass() {
        return showclass;
    }

    public void setShowclass(String showclass) {
        this.showclass = showclass;
    }

    /**
     * The boolean getter pattern of is plus the field name turns the field isfile into isIsfile,
     * so tools that map getters to properties still see a property named isfile.
     */
    public boolean isIsfile() {
        return isfile;
    }

    public void setIsfile(boolean isfile) {
        this.isfile = isfile;
    }

    public String getFailmessage() {
        return failmessage;
    }

    public void setFailmessage(String failmessage) {
        this.failmessage = failmessage;
    }

    /**
     * Zero-padded yyyy-MM-dd text sorts in the same order as the dates it holds, so comparing this
     * column as text orders records by day.
     */
    public String getOfflinedate() {
        return offlinedate;
    }

    public void setOfflinedate(String offlinedate) {
        this.offlinedate = offlinedate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCloudurl() {
        return cloudurl;
    }

    public void setCloudurl(String cloudurl) {
        this.cloudurl = cloudurl;
    }

    public String getFilecategory() {
        return filecategory;
    }

    public void setFilecategory(String filecategory) {
        this.filecategory = filecategory;
    }

    public String getFileflag() {
        return fileflag;
    }

    public void setFileflag(String fileflag) {
        this.fileflag = fileflag;
    }
}
