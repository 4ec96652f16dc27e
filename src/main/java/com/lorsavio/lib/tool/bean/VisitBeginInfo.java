/*
 * Keeps rows of visit starts in visit_begin_info and looks them up by date, terminal code and
 * association. Each query and delete binds the date as a string, so stored visti_date values must
 * have the same form as the date that callers or DateUtil.today() supply. queryVisitGuid reads
 * today's date from TimeUtil instead, so the two date helpers have to agree for its lookup to find
 * rows written under the other.
 */
package com.lorsavio.lib.tool.bean;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.utils.DateUtil;

import java.util.Map;

@DatabaseTable(tableName = VisitBeginInfo.TABNAME)
public class VisitBeginInfo {

    public static final String TABNAME = "visit_begin_info";

    @DatabaseField(columnName = "guid")
    private String guid;
    @DatabaseField(columnName = "visti_date")
    private String visti_date;//开始拜访时间
    @DatabaseField(columnName = "sguid")
    private  String sguid;//终端guid
    @DatabaseField(columnName = "association")
    private int association;
    @DatabaseField(columnName = "visit_type")
    private  int visit_type;
    @DatabaseField(columnName = "jsondata")
    private String jsondata;//json数据
    @DatabaseField(columnName = "termaintype")
    private String termaintype;

    /**
     * association is bound as its decimal string, so 2 becomes "2", since the argument array holds
     * only strings.
     */
    public  static VisitBeginInfo getVisitInfo(String guid,String today,int association) {
        return DbOperations.queryObject(VisitBeginInfo.class, "select * from " + VisitBeginInfo.TABNAME + " where sguid=? and visti_date=? and association=?", new String[] { guid, today, association+"" });
    }

    /**
     * Filters on the date alone, ignoring terminal and association.
     */
    public  static VisitBeginInfo getVisitInfo(String today) {
        return DbOperations.queryObject(VisitBeginInfo.class, "select * from " + VisitBeginInfo.TABNAME + " where visti_date=?", new String[] { today });
    }

    /**
     * Removes every row dated today, for all terminals and associations.
     */
    public static void delectVisitBeginInfo() {
     DbOperations.execSql("delete  from " + VisitBeginInfo.TABNAME + " where visti_date=?", new Object[]{ DateUtil.today()});
    }

    /**
     * Narrower than the overload above: only today's rows for this terminal code and association
     * are removed.
     */
    public static void delectVisitBeginInfo(String code,int association) {
     DbOperations.execSql("delete  from " + VisitBeginInfo.TABNAME + " where sguid=? and visti_date=? and association=?", new Object[]{ code,DateUtil.today(),association});
    }
    //从拜访表中查询guid
    public static String queryVisitGuid(String code){
        // Returns an empty string, never null, when no row for today and this code exists;
        // association is not part of the match.
        String guid = "";
        Map<String,String> item = DbOperations.getUniqueMap("select * from "+VisitBeginInfo.TABNAME+" where visti_date=? and sguid=?", new String[]{TimeUtil.getCurrentDate(),code});
        if(item!=null){
            guid = item.get("guid");
        }
        return guid;
    }


    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getVisti_date() {
        return visti_date;
    }

    public void setVisti_date(String visti_date) {
        this.visti_date = visti_date;
    }

    public String getSguid() {
        return sguid;
    }

    public void setSguid(String sguid) {
        this.sguid = sguid;
    }

    public int getAssociation() {
        return association;
    }

    public void setAssociation(int association) {
        this.association = association;
    }

    public int getVisit_type() {
        return visit_type;
    }

    public void setVisit_type(int visit_type) {
        this.visit_type = visit_type;
    }

    /**
     * Works on the same field as getJsondata and setJsondata below; both pairs read and write
     * jsondata.
     */
    public String getJsonData() {
        return jsondata;
    }

    public void setJsonData(String jsondata) {
        this.jsondata = jsondata;
    }

    public String getJsondata() {
        return jsondata;
    }

    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    public String getTermaintype() {
        return termaintype;
    }

    public void setTermaintype(String termaintype) {
        this.termaintype = termaintype;
    }
}
