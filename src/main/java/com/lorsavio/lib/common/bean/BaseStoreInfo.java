/*
 * Abstract store record whose subclasses supply the identity, location and descriptive fields,
 * plus static helpers that keep one visit state per store per day in the local visit_record table.
 * Every helper keys rows by store GUID and the date from TimeUtil.getNetDate, so reads and writes
 * made on the same day address the same row. clearHistoryVisitState moves rows from earlier days
 * to today with their state reset. Each setVisitState overload writes the state first and only
 * then, for state 1, the visit timestamp.
 */
package com.lorsavio.lib.common.bean;

import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.NumberUtil;

import java.util.Map;

public abstract class BaseStoreInfo {
    /**
     * 获取门店GUID
     * @return GUID
     */
    abstract public String getGuid();

    /**
     * 获取主数据码
     * @return Code
     */
    abstract public String getCode();

    /**
     * 获取业态编码
     * @return 业态编码
     */
    abstract public String getProperty_guid();

    /**
     * 获取主数据中台的guid
     */
    abstract public String getMaster();

    /**
     * 获取门店名称
     * @return 名称
     */
    abstract public String getName();

    /**
     * 获取门店级别编码
     * @return 级别编码
     */
    abstract public String getStore_level();

    /**
     * 销售时间
     */
    abstract public String getSale_time();

    /**
     * 区域负责人
     */
    abstract public String getCapital();

    /**
     * 获取门店联系人
     */
    abstract public String getContact();

    /**
     * 门店地址
     * @return 门店地址
     */
    abstract public String getAddress();

    /**
     * 门店经纬度
     * @return 门店经度
     */
    abstract public String getLon();

    /**
     * 门店经纬度
     * @return 门店纬度
     */
    abstract public String getLat();

    /**
     * 门店类型
     * @return 类型名称
     */
    abstract public String getStore_type_name();

    /**
     * 获取门店附近检索时的距离
     *
     * @return 距离
     */
    abstract public int getStore_distance();

    /**
     * 判断门店位置是否可用
     */
    public boolean isLocateValid() {
        // Passes latitude first and longitude second, so the result relies on getLat and getLon
        // returning the coordinates in that order; parsing and range checks are left to
        // GeoDistanceUtil.
        return GeoDistanceUtil.areCoordsValid(getLat(), getLon());
    }

    /**
     * 获取某个门店当天的访问状态
     * @param storeGuid 门店GUID
     * @return 访问状态，无记录时为0
     */
    public static int getVisitState(String storeGuid) {
        // Matches only today's row, so a store with a row left over from an earlier day reads as 0
        // until clearHistoryVisitState or a setVisitState call writes today's date.
        String sql = "select state from visit_record where store_guid=? and visti_date=?";
        //获取当前日期
        String dateStr = TimeUtil.getNetDate();
        Map<String, String> stateMap = DbOperations.getUniqueMap(sql, new String[]{storeGuid, dateStr});
        if (stateMap != null) {
            // A missing row gives a null map and falls to the else branch, which returns 0.
            return NumberUtil.parseInt(stateMap.get("state"));
        } else {
            return 0;
        }
    }

    public static void setVisitState(String storeGuid, int state) {
        // The date is read once so the insert and the timestamp update address the same row even
        // if the day changes between the two statements.
        final String trueDate = TimeUtil.getNetDate();

        // Insert or replace adds a row for this store and today; if it clashes with an existing
        // row on a unique key of visit_record, SQLite deletes that row first, so columns not
        // listed here, such as visit_timemills, take their defaults.
        String replace_sql = "insert or replace into visit_record (store_guid,visti_date,state,association) values (?,?,?,?)";
        DbOperations.execSql(replace_sql, new Object[]{storeGuid, trueDate, state, 0});

        // Only state 1 stamps visit_timemills, using network time; any other state keeps whatever
        // the insert left in that column.
        if (state == 1) //已签到
        {
            //更新时间戳
            String timemills_sql = "update visit_record set visit_timemills = ? where store_guid = ? and visti_date = ?";
            DbOperations.execSql(timemills_sql, new Object[]{TimeUtil.getNetTimeMillis(), storeGuid, trueDate});
        }
    }

    /**
     * Same as the two-argument form, but the caller's association value is stored instead of 0.
     */
    public static void setVisitState(String storeGuid, int state, int association) {
        final String trueDate = TimeUtil.getNetDate();

        String replace_sql = "insert or replace into visit_record (store_guid,visti_date,state,association) values (?,?,?,?)";
        DbOperations.execSql(replace_sql, new Object[]{storeGuid, trueDate, state, association});

        if (state == 1) //已签到
        {
            //更新时间戳
            String timemills_sql = "update visit_record set visit_timemills = ? where store_guid = ? and visti_date = ?";
            DbOperations.execSql(timemills_sql, new Object[]{TimeUtil.getNetTimeMillis(), storeGuid, trueDate});
        }
    }

    /**
     * Same as the two-argument form, but for state 1 the timestamp is the caller's timeMills
     * instead of the current network time; association is written as 0.
     */
    public static void setVisitState(String storeGuid, int state, long timeMills) {
        final String trueDate = TimeUtil.getNetDate();

        String replace_sql = "insert or replace into visit_record (store_guid,visti_date,state,association) values (?,?,?,?)";
        DbOperations.execSql(replace_sql, new Object[]{storeGuid, trueDate, state, 0});

        if (state == 1) //已签到
        {
            //更新时间戳
            String timemills_sql = "update visit_record set visit_timemills = ? where store_guid = ? and visti_date = ?";
            DbOperations.execSql(timemills_sql, new Object[]{timeMills, storeGuid, trueDate});
        }
    }

    /**
     * 清除非当天的门店拜访状态，并将其日期更新为当天
     */
    public static void clearHistoryVisitState() {
        String trueDate = TimeUtil.getNetDate();
        // Rows from any other day get state 0, an empty visit_timemills and today's date, so
        // getVisitState then returns 0 for them until a new state is written.
        String update_sql = "update visit_record set state=0,visit_timemills='',visti_date=? where visti_date!=?";
        DbOperations.execSql(update_sql, new Object[]{trueDate, trueDate});
    }
}
