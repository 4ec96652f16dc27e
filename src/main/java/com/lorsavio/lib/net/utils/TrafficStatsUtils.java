/*
 * Tracks this app's network bytes per day in the traffic_stats table and sums them for the current
 * month. recordTraffic reads the app's cumulative bytes from getUidTraffic and keeps one row per
 * day keyed by optime, adding the growth since last_traffic to delta_traffic. getDeltaTraffic
 * records first so today's row is current, then sums delta_traffic over rows whose shutdowntime
 * falls in this month. clearExpiredTraffic deletes rows from earlier months, but only on the first
 * day of a month.
 */
package com.lorsavio.lib.net.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;

import java.util.List;
import java.util.Map;

public class TrafficStatsUtils
{
    /**
     * 获取月流量
     *
     * @param context 上下文
     * @return 当月流量
     */
    public static long getDeltaTraffic(Context context)
    {
        long deltaTraffic = 0;
        try
        {
            recordTraffic(context, true);

            String sql = "select sum(delta_traffic) delta_traffic from traffic_stats where shutdowntime>? and shutdowntime<? ";
            // Both bounds are strict, so rows whose shutdowntime equals the month-start millis or
            // the current millis are excluded.
            Map<String, String> uniqueMap = DbOperations.getUniqueMap(sql,
                    new String[]{"" + DateUtil.parseDateMillis(DateUtil.firstDayOfMonth()), TimeUtil.getCurrentTimeMillis() + ""});
            // A missing result or an empty sum, as when no rows match, leaves the result at 0, as
            // does any exception.
            deltaTraffic = (uniqueMap == null || TextUtils.isEmpty(uniqueMap.get("delta_traffic"))) ? deltaTraffic : NumberUtil.parseLong(uniqueMap.get("delta_traffic"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deltaTraffic;
    }

    /**
     * 记录当前流量，累加最后的记录，并记录
     *
     * @param context    context
     * @param isShutdown 为true时记录当前流量为last_traffic，否则记0
     */
    public static void recordTraffic(Context context, boolean isShutdown)
    {
        try
        {
            long total = getUidTraffic(context);

            String instantSql = "select * from traffic_stats where optime=? ";
            Map<String, String> uniqueMap = DbOperations.getUniqueMap(instantSql, new String[]{DateUtil.today()});
            // A row for today is updated; without one a new row is inserted with delta 0 and the
            // current total as baseline, so the first call of a day adds no traffic.
            if (uniqueMap != null)
            {
                String lastTraffic = uniqueMap.get("last_traffic");
                String deltaTraffic = uniqueMap.get("delta_traffic");
                // A row with an empty baseline or delta is left unchanged and this call records
                // nothing.
                if (TextUtils.isEmpty(lastTraffic) || TextUtils.isEmpty(deltaTraffic))
                {
                    return;
                }

                long lastTrafficValue = NumberUtil.parseLong(lastTraffic);
                long deltaTrafficValue = NumberUtil.parseLong(deltaTraffic);

                long delta = total - lastTrafficValue;
                // Growth since the baseline is clamped to 0 when the counter is below it. Example:
                // last_traffic 1000, total 1500 and delta_traffic 200 give 700; total 800 instead
                // gives 200.
                long newDelta = (delta < 0 ? 0 : delta) + deltaTrafficValue;

                if (isShutdown)
                {
                    String updateSql = "update traffic_stats set delta_traffic=?,last_traffic=?,shutdowntime=? where optime=?";
                    DbOperations.execSql(updateSql, new Object[]{newDelta, total, TimeUtil.getCurrentTimeMillis(), DateUtil.today()});
                }
                else
                {
                    // The non-shutdown path stores 0 as the baseline, so the next call adds the
                    // whole total: with baseline 0 and total 1500, 1500 is added.
                    String updateSql = "update traffic_stats set delta_traffic=?,last_traffic=?,shutdowntime=? where optime=?";
                    DbOperations.execSql(updateSql, new Object[]{newDelta, 0, TimeUtil.getCurrentTimeMillis(), DateUtil.today()});
                }
            }
            else
            {
                String insertSql = "insert into traffic_stats (last_traffic,delta_traffic,optime,shutdowntime) values(?,?,?,?)";
                DbOperations.execSql(insertSql, new Object[]{total, 0, DateUtil.today(), TimeUtil.getCurrentTimeMillis()});
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前应用的入站流量和出站流量之和
     *
     * @param context 上下文
     * @return 当前应用流量
     */
    private static long getUidTraffic(Context context)
    {
        long total = 0;
        try
        {
            PackageManager pm = context.getPackageManager();
            String curPackageName = context.getPackageName();
            // Every installed package is scanned, but only the current package, and only if it
            // requests the INTERNET permission, yields a value; otherwise 0 is returned.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo info : packages)
            {
                String[] permissions = info.requestedPermissions;
                if (permissions != null && permissions.length > 0)
                {
                    for (String permission : permissions)
                    {
                        if (Manifest.permission.INTERNET.equals(permission))
                        {
                            if (info.packageName.equals(curPackageName))
                            {
                                int uid = info.applicationInfo.uid;
                                // 该应用程序的出来流量和入站流量
                                long rx = TrafficStats.getUidRxBytes(uid);
                                long tx = TrafficStats.getUidTxBytes(uid);
                                // TrafficStats returns a negative value when per-uid counts are
                                // unsupported, in which case 0 is reported instead of a partial
                                // sum.
                                if (rx >= 0 && tx >= 0)
                                {
                                    return rx + tx;
                                }
                                return 0;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * 清除过期的流量数据
     */
    public static void clearExpiredTraffic()
    {
        // Rows are deleted only by calls made on the first day of the month, removing those whose
        // shutdowntime is before that day's start; unlike the other methods, exceptions are not
        // caught here.
        if (DateUtil.today().equals(DateUtil.firstDayOfMonth()))
        {
            String sql = "delete from traffic_stats  where shutdowntime<?";
            DbOperations.execSql(sql, new String[]{"" + DateUtil.parseDateMillis(DateUtil.firstDayOfMonth())});
        }
    }
}
