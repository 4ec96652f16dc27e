package com.lorsavio.yum.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsavio.database.migration.DbMigration;
import com.lorsavio.utils.DebugLog;

/**
 * 项目(yum)用到但其他建表类没有建的表: yum_store_info (门店, columns of YumStoreInfo plus
 * sale_time), visit_record (当天拜访状态, one row per store and association, written by
 * BaseStoreInfo), yum_visit_errorlocate_info (拜访偏离点, YumCheckVisitLocateAction),
 * yum_visititem_info (拜访项完成记录, YumVisitUtils), yum_week_plan_info (下周计划),
 * yum_customer_understock_info (低库存客户, YumInitData's alert load), the reminders' yum_weekplan_alarm_info
 * and yum_unhandled_alarm_info (YumTimeUtil, YumAlertReceiver) and the
 * column offlinedatainfo.forcesubmit that OfflineCachingService filters on. Listed in
 * raw/databasecfg after ToolDbCreator, which creates offlinedatainfo.
 */
public class YumDbCreator implements DbMigration {

    private static final String CREATE_STORE_INFO = "CREATE TABLE IF NOT EXISTS yum_store_info (guid text primary key,lon text,name text,code text,contact text,lat text,image text,"
            + "store_level text,address text,capital text,agency_guid text,master text,vconsultant_guid text,vminister_guid text,tenant_id text,"
            + "full_addr text,data_time text,create_time text,open_time text,operating_state text,trading_area text,closing_date text,"
            + "closing_cause text,store_area text,hav_store_img text,deposit_amount text,counter_quantity text,backboard_size text,"
            + "prototype_quantity text,model_quantity text,dsm_guid text,ts_guid text,dsr_guid text,vts_guid text,vsm_guid text,"
            + "isVisitStore integer default 0,dealerId text,sale_time text)";

    // Rows are replaced per store and association; visti_date moves to the current day when the
    // stored state is reset.
    private static final String CREATE_VISIT_RECORD = "CREATE TABLE IF NOT EXISTS visit_record (store_guid text,visti_date text,state integer default 0,"
            + "visit_timemills text,association integer default 0,primary key(store_guid,association))";

    private static final String CREATE_ERRORLOCATE = "CREATE TABLE IF NOT EXISTS yum_visit_errorlocate_info (date text,storeid text,lng text,lat text,"
            + "addr text,type text,distance text,reason text,time integer,checked text)";

    private static final String CREATE_VISITITEM = "CREATE TABLE IF NOT EXISTS yum_visititem_info (storeid text,code text,visitid text,endtime text)";

    // 考勤规则 (YumClockInRuleInfo, one row from get-attendance-config)
    private static final String CREATE_CLOCKIN_RULE = "CREATE TABLE IF NOT EXISTS yum_clockin_rule (guid text,wt_s1 text,wt_e1 text,s1_check text,e1_check text,"
            + "mon_check text,tue_check text,wed_check text,thu_check text,fri_check text,sat_check text,sun_check text,validator_bean text)";

    // 下周拜访计划 (YumPlanSelectWeekActivity, YumDayPlanView): one row per date, data = the day's rows as JSON
    private static final String CREATE_WEEK_PLAN = "CREATE TABLE IF NOT EXISTS yum_week_plan_info (date text primary key,data text)";

    // 低库存客户 (pssing-biz/v2/customer-under-stock, filled by YumInitData; read by the dashboards and YumStoreVisitActivity)
    private static final String CREATE_UNDERSTOCK = "CREATE TABLE IF NOT EXISTS yum_customer_understock_info (guid text primary key,customerId text,"
            + "customer_code text,customer_name text,stock_qty text,safe_stock_qty text,emp_guid text)";

    // 拜访周计划提醒 (YumTimeUtil: one row per armed alarm, replaced by its request code; YumAlertReceiver removes it)
    private static final String CREATE_WEEKPLAN_ALARM = "CREATE TABLE IF NOT EXISTS yum_weekplan_alarm_info (weekofyear integer,storeid text,storename text,"
            + "alarmtime integer,requestcode integer primary key)";

    // 未处理事项提醒: the hours of a day already alerted (YumAlertReceiver, YumTimeUtil)
    private static final String CREATE_UNHANDLED_ALARM = "CREATE TABLE IF NOT EXISTS yum_unhandled_alarm_info (hour integer,date text,alerted integer)";

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.logInfo("Database", "YumDbCreator onCreate");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.logInfo("Database", "YumDbCreator onUpgrade");
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_STORE_INFO);
        db.execSQL(CREATE_VISIT_RECORD);
        db.execSQL(CREATE_ERRORLOCATE);
        db.execSQL(CREATE_VISITITEM);
        db.execSQL(CREATE_CLOCKIN_RULE);
        db.execSQL(CREATE_WEEK_PLAN);
        db.execSQL(CREATE_UNDERSTOCK);
        db.execSQL(CREATE_WEEKPLAN_ALARM);
        db.execSQL(CREATE_UNHANDLED_ALARM);
        // '1' makes a row stored today go out with the next automatic submit.
        if (!hasColumn(db, "offlinedatainfo", "forcesubmit")) {
            db.execSQL("alter table offlinedatainfo add forcesubmit text");
        }
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("pragma table_info (" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
