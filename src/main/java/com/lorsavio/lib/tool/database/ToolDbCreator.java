/*
 * Defines the schema of 29 tables as a DbMigration. onCreate builds every table in its current
 * shape for a fresh database, and onUpgrade brings an older one to the same shape. Each upgrade
 * step is guarded by oldVersion being below a threshold, and the checks are separate ifs rather
 * than else-if, so an old database runs every later step in ascending order. Both paths must end
 * with the same columns, so a new column or table belongs in the CREATE here and in a new step at
 * the end of onUpgrade. Apart from the bj_net_log_info step, a failing statement throws out of the
 * method and skips the rest.
 */
package com.lorsavio.lib.tool.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorsavio.database.migration.DbMigration;
import com.lorsavio.utils.DebugLog;

/**
 * 工具类的数据库表
 */
public class ToolDbCreator implements DbMigration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.logInfo("Database", "ToolDbCreator onCreate");
        // Old databases get distributor_guid, isroot and path on this table only through the steps
        // below 24, 55 and 63.
        db.execSQL("CREATE TABLE t_auth_dept (guid text primary key,name text,parent_guid text,code text,modify_flag text,distributor_guid text,isroot integer,path text)");
        db.execSQL("CREATE TABLE tenantinfo_table (tenantCode text ,tenantId text primary key ,tenantName text,tenantGuid text,userName text,mobile text,userGuid text,token text,currTime text ,deptName text,deptGuid text,is_administrative integer default 0,userCode text)");
        // The unique(type, associatedid) constraint allows at most one conversation row per type
        // and associated id pair.
        db.execSQL("CREATE TABLE im_conversation (id text primary key,type text,associatedid text,unreadmsgcount text default '0',time integer,level text,available text,name text,unique(type,associatedid));");
        db.execSQL("CREATE TABLE im_message (id text primary key,type text,direct text,status text,chattype text,isacked text,isdelivered text,time integer,nettime integer,fromid text,toid text,content text,unread text,offline text,conversationid text,remark text,unread_send text);");
        db.execSQL("CREATE TABLE im_user (guid text primary key,mobile text,name text,header text,deptId text,deptname text,icon text,ls_store_guid text,emp_prop_guid text,distributor_guid text,emp_prop_name text,station_level integer,role_name text,full_pinyin text);");
        db.execSQL("CREATE TABLE im_group (id text primary key,name text,icon text,important text,count text,creator text,isrealname text default 'false');");
        // The composite key allows one membership row per mobile and group.
        db.execSQL("CREATE TABLE im_user_group (usermobile text,groupid text,primary key (usermobile,groupid));");
        // This table has no primary key, so duplicate rows are accepted; action is bracket-quoted
        // because ACTION is an SQLite keyword, as in t_meun_config, config_datainfo and t_report.
        db.execSQL("CREATE TABLE message (id text,type text, [action] text, title text,content text, value text,isread text,time text,optime datetime);");
        db.execSQL("CREATE TABLE offlinedatainfo (id text primary key,showname text,comments text,featurecode text,modelcode text,jsondata text,visible text,offlinetime integer,filenames text,flag text,showclass text,isfile text,failmessage text,offlinedate text,url text,cloudurl text,filecategory text,fileflag text);");
        // Rows are keyed by guid together with roleid, so the same menu guid can appear once per
        // role; isUpdatafinish defaults to 1.
        db.execSQL("CREATE TABLE t_meun_config (guid text,roleid text,name text,[action] text,position text,icon text,remark text,parentguid text,count integer,params text,dataversioncodes text,datainccodes text,isUpdatafinish integer default 1,formid text,primary key(guid,roleid));");
        db.execSQL("CREATE TABLE stat_widgets (guid text primary key,caption text,version text,is_global text,js_widget text,has_detail text,js_detail text ,show_type text,remark text,modify_flag text,modify_time text);");
        db.execSQL("CREATE TABLE stats_cache_data (code text primary key,info text)");
        db.execSQL("CREATE TABLE work_flow_index (name text primary key,count intger)");
        db.execSQL("CREATE TABLE locatetimeinfo (starthour integer,endhour integer,startminute integer,endminute integer);");
        db.execSQL("CREATE TABLE history_submitedinfo (id text primary key,showname text,comments text,submittime integer,visible text);");
        db.execSQL("CREATE TABLE draftsdatainfo (id text primary key,showname text,comments text,modelcode text,jsondata text,filenames text,datatime integer,showclass text,configcode text);");
        db.execSQL("CREATE TABLE traffic_stats (all_traffic_shutdown text,delta_traffic text,last_traffic text,optime text,shutdowntime integer);");
        db.execSQL("CREATE TABLE config_datainfo([action] text primary key,forminfo text,version integer)");
        db.execSQL("CREATE TABLE t_report(id text primary key,title text,createtime text,content text,state text,url text,enddate text,attachments text,previewUrl text,ctime integer,isread text,info text,time text,[action] text,types text,becomment text,topStartDate text,topEndDate text,isRevoke text,notice_type text);");
        db.execSQL("CREATE TABLE statis_model_clicktime(guid text,onclick_times text,opdate  text)");
        db.execSQL("CREATE TABLE statis_run_duration(duration text,opdate text)");
        // The key spans sguid, visti_date and association, so one store can hold several rows per
        // date.
        db.execSQL("CREATE TABLE visit_begin_info(guid text,sguid text,visti_date text,visit_type integer,jsondata text,termaintype text,association integer,primary key(sguid,visti_date,association))");
        db.execSQL("CREATE TABLE visit_steps_exc(step_item_guid text,step_item_name text,action_guid text,is_exc integer,store_guid text,primary key(step_item_guid,store_guid))");
        db.execSQL("CREATE TABLE cachedata_version_latest(code text primary key,version_num integer,type text)");
        db.execSQL("CREATE TABLE cachedata_version_local(code text primary key,version_num integer)");
        db.execSQL("CREATE TABLE bj_net_log_info(savetime text,status text,usetime integer,url text)");
        db.execSQL("CREATE TABLE filepost_info(path text primary key,baseurl text,bizid text,flag text,category text,time integer,posttype text)");
        db.execSQL("CREATE TABLE push_msgid_info(guid text,time integer)");
        db.execSQL("CREATE TABLE im_remind_info(id text primary key, conversationId text, messageId text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVerstion, int newVerstion) {
        DebugLog.logInfo("Database", "ToolDbCreator onUpgrade");
        DebugLog.logInfo("Database", "oldVersion = " + oldVerstion);
        // newVersion is only logged; which steps run depends on oldVersion alone.
        DebugLog.logInfo("Database", "newVersion = " + newVerstion);
        // A database at version 5 runs this step and the one below 8, so visit_steps_exc is
        // dropped and recreated twice. The step below 20 then adds step_item_name, ending with the
        // same five columns as onCreate in a different order. Any rows in that table are lost.
        if (oldVerstion < 6) {
            db.execSQL("alter table visit_begin_info add termaintype text");
            db.execSQL("drop table visit_steps_exc");
            db.execSQL("CREATE TABLE visit_steps_exc(action_guid text ,is_exc integer,store_guid text,primary key(action_guid,store_guid))");
        }
        if (oldVerstion < 8) {
            db.execSQL("CREATE TABLE cachedata_version_latest(code text primary key,version_num integer,type text)");
            db.execSQL("CREATE TABLE cachedata_version_local(code text primary key,version_num integer)");
            // These ALTERs still run for versions below 8 even though the step below 59 later
            // drops and recreates t_meun_config with the same columns.
            db.execSQL("alter table t_meun_config add dataversioncodes text");
            db.execSQL("alter table t_meun_config add datainccodes text");
            db.execSQL("alter table t_meun_config add isUpdatafinish integer default 1");
            db.execSQL("alter table t_meun_config add formid text");
            db.execSQL("drop table visit_steps_exc");
            db.execSQL("CREATE TABLE visit_steps_exc(step_item_guid text,action_guid text,is_exc integer,store_guid text,primary key(step_item_guid,store_guid))");
        }
        if (oldVerstion < 11) {
            db.execSQL("alter table offlinedatainfo add url text");
            db.execSQL("alter table offlinedatainfo add cloudurl text");
        }
        if (oldVerstion < 12) {
            db.execSQL("alter table offlinedatainfo add filecategory text");
        }
        if (oldVerstion < 16) {
            // This is the only guarded CREATE: if bj_net_log_info already exists, the SQLException
            // is logged and the later steps still run.
            try {
                db.execSQL("CREATE TABLE bj_net_log_info(savetime text,status text,usetime integer,url text)");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVerstion < 17) {
            db.execSQL("alter table offlinedatainfo add fileflag text");
        }
        if (oldVerstion < 18) {
            db.execSQL("alter table t_report add becomment text");
        }
        if (oldVerstion < 20) {
            // This relies on visit_steps_exc as recreated by the step below 8, so the steps must
            // stay in ascending order.
            db.execSQL("alter table visit_steps_exc add step_item_name text");
        }
        if (oldVerstion < 21) {
            db.execSQL("alter table im_user add ls_store_guid text");
        }
        if (oldVerstion < 22) {
            db.execSQL("alter table im_user add emp_prop_guid text");
        }
        if (oldVerstion < 24) {
            db.execSQL("alter table t_auth_dept add distributor_guid text");
            db.execSQL("alter table im_user add distributor_guid text");
        }
        if (oldVerstion < 36) {
            db.execSQL("alter table t_report add topStartDate text");
            db.execSQL("alter table t_report add topEndDate text");
            db.execSQL("alter table t_report add isRevoke text");
        }
        if (oldVerstion < 38) {
            db.execSQL("alter table im_user add emp_prop_name text");
            db.execSQL("alter table im_user add station_level integer");
        }
        if (oldVerstion < 40) {
            db.execSQL("CREATE TABLE filepost_info(path text primary key,baseurl text,bizid text,flag text,category text,time integer,posttype text)");
        }
        if (oldVerstion < 45) {
            db.execSQL("alter table im_user add role_name text");
        }
        if (oldVerstion < 47) {
            db.execSQL("CREATE TABLE push_msgid_info(guid text,time integer)");
        }
        if (oldVerstion < 50) {
            db.execSQL("alter table im_conversation add name text");
        }
        if (oldVerstion < 52) {
            db.execSQL("alter table t_report add notice_type text");
        }
        if (oldVerstion < 55) {
            db.execSQL("alter table t_auth_dept add isroot integer");
        }
        if (oldVerstion < 56) {
            db.execSQL("alter table im_message add unread_send text");
        }
        if (oldVerstion < 58) {
            db.execSQL("CREATE TABLE im_remind_info(id text primary key, conversationId text, messageId text)");
        }
        if (oldVerstion < 59) {
            // The bind arguments remove only the get_menu rows from both version tables, so
            // neither holds a version for menu data once t_meun_config is recreated empty below.
            db.execSQL("delete from cachedata_version_latest where code = ?",new Object[]{"get_menu"});
            db.execSQL("delete from cachedata_version_local where code = ?",new Object[]{"get_menu"});
            db.execSQL("drop table t_meun_config");
            db.execSQL("CREATE TABLE t_meun_config (guid text,roleid text,name text,[action] text,position text,icon text,remark text,parentguid text,count integer,params text,dataversioncodes text,datainccodes text,isUpdatafinish integer default 1,formid text,primary key(guid,roleid));");
        }
        if (oldVerstion < 61) {
            // Dropping discards the stored rows, and the recreated table already includes the
            // termaintype column that the step below 6 added.
            db.execSQL("drop table visit_begin_info");
            db.execSQL("CREATE TABLE visit_begin_info(guid text,sguid text,visti_date text,visit_type integer,jsondata text,termaintype text,association integer,primary key(sguid,visti_date,association))");
        }
        if (oldVerstion < 62){
            db.execSQL("alter table im_user add full_pinyin text");
        }
        // Versions 63 and above match no condition, so an upgrade from 63 to 66 changes no schema.
        if (oldVerstion < 63){
            db.execSQL("alter table t_auth_dept add path text");
        }
    }
}
