/*
 * Maps a row of the filepost_info table that describes a pending file submission: creation time,
 * category, flag, business id, file path, submission type and base URL. The static helpers run SQL
 * through DbOperations. deleteFile removes rows by path, and fetchAll reads every row back in time
 * order. A new instance's posttype starts as POSTTYPE_NORMAL until setPosttype changes it.
 */
package com.lorsavio.lib.net.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.List;

/**
 * 待处理的文件提交信息
 */
@DatabaseTable(tableName = "filepost_info")
public class FilePostInfo {
    /**
     * 创建时间
     */
    @DatabaseField(columnName = "time")
    private long time;

    /**
     * 类别
     */
    @DatabaseField(columnName = "category")
    private String category;

    /**
     * 标识
     */
    @DatabaseField(columnName = "flag")
    private String flag;

    /**
     * 业务id
     */
    @DatabaseField(columnName = "bizid")
    private String bizid;

    /**
     * 提交文件路径
     */
    @DatabaseField(columnName = "path")
    private String path;

    /**
     * 普通图片提交
     */
    public static final String POSTTYPE_NORMAL = "normal_image";
    /**
     * 表单图片提交
     */
    public static final String POSTTYPE_FORM = "comm-form";
    /**
     * H5表单图片提交
     */
    public static final String POSTTYPE_H5FORM = "h5-form";
    /**
     * 文件服务
     */
    public static final String POSTTYPE_FILESERVICE = "fileservice_category";
    /**
     * 影像数据服务
     */
    public static final String POSTTYPE_IMGDTSERVICE = "imgdt-service";
    /**
     * 日志图片
     */
    public static final String POSTTYPE_LOG_IMAGE = "LOG-IMAGE";

    /**
     * 提交方式
     */
    @DatabaseField(columnName = "posttype")
    private String posttype = POSTTYPE_NORMAL;

    /**
     * Stored in the baseurl column. Unlike posttype it has no default here, so it stays null until
     * setBaseurl is called.
     */
    @DatabaseField(columnName = "baseurl")
    private String baseurl;

    public long getTime() {
        return time;
    }

    /**
     * 删除文件数据
     */
    public static void deleteFile(String path){
        // A null path returns without touching the database. Otherwise every row whose path equals
        // the argument is deleted, so duplicate rows for one path go together.
        if(path != null){
            String sql = "delete from filepost_info where path = ?";
            DbOperations.execSql(sql, new String[]{path});
        }
    }

    /**
     * 查询所有
     */
    public static List<FilePostInfo> fetchAll(){
        // Ascending time returns the oldest pending submissions first. Turning columns back into
        // fields is left to DbOperations.queryList, which matches them by the @DatabaseField
        // column names above.
        String sql = "select * from filepost_info order by time";
        List<FilePostInfo> list = DbOperations.queryList(FilePostInfo.class, sql, null);
        return list;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getBizid() {
        return bizid;
    }

    public void setBizid(String bizid) {
        this.bizid = bizid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPosttype() {
        return posttype;
    }

    public void setPosttype(String posttype) {
        this.posttype = posttype;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }
}
