package com.lorsavio.lib.tool.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;

import java.io.Serializable;

/**
 * One saved form draft, a row of draftsdatainfo. It also travels to the form screen as JSON text
 * in the intent and back through saved state as a Serializable.
 */
@DatabaseTable(tableName = DraftsInfo.TABLENAME)
public class DraftsInfo implements Serializable {

    public static final String TABLENAME = "draftsdatainfo";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "id")
    private String id;
    /** Title shown in the drafts list. */
    @DatabaseField(columnName = "showname")
    private String showname;
    @DatabaseField(columnName = "comments")
    private String comments;
    /** Form model code the data belongs to. */
    @DatabaseField(columnName = "modelcode")
    private String modelcode;
    /** The form data: {code, guid, data}. */
    @DatabaseField(columnName = "jsondata")
    private String jsondata;
    /** Save time in milliseconds. */
    @DatabaseField(columnName = "datatime")
    private long datatime;
    /** Class name of the screen that reopens the draft. */
    @DatabaseField(columnName = "showclass")
    private String showclass;
    @DatabaseField(columnName = "configcode")
    private String configcode;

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

    /**
     * Read by fastjson when the draft is passed on as JSON text.
     */
    public String getModelcode() {
        return modelcode;
    }

    public void setModelcode(String modelcode) {
        this.modelcode = modelcode;
    }

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public long getDatatime() {
        return datatime;
    }

    public void setDatatime(long datatime) {
        this.datatime = datatime;
    }

    public String getShowclass() {
        return showclass;
    }

    public void setShowclass(String showclass) {
        this.showclass = showclass;
    }

    public String getConfigcode() {
        return configcode;
    }

    public void setConfigcode(String configcode) {
        this.configcode = configcode;
    }
}
