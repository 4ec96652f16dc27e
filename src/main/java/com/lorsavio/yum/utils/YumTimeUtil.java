/*
 * Schedules and cancels the Yum reminder alarms, and provides week-date and time-range helpers for
 * them. Each reminder is an explicit broadcast to YumAlertReceiver, told apart by action and
 * request code and wrapped in a PendingIntent with FLAG_UPDATE_CURRENT before it is handed to
 * AlarmMgr; cancelling rebuilds an equal PendingIntent. Start-visit reminders are also stored in
 * yum_weekplan_alarm_info so restoreAlarms can re-register them. When the current week has no
 * stored rows, the week plan is fetched from the server and one reminder is set ten minutes before
 * each store or employee visit. Undisposed checks run in two-hour slots from 8 to 22, and each
 * check schedules the next one.
 */
package com.lorsavio.yum.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.service.AlarmMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.bean.YumClockInRuleInfo;
import com.lorsavio.yum.receiver.YumAlertReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class YumTimeUtil
{
	/**
	 * Splits on "~" when present, otherwise on "-": "08:00~09:30" gives ["08:00","09:30"],
	 * "08:00-09:00" gives ["08:00","09:00"], and null gives the default ["0","0"]. Callers index
	 * [0] and often [1], so a string with neither separator yields a one-element array and can
	 * throw there.
	 */
	public static String[] splitTimeRange(String timerange) {
		String[] split = new String[]{"0","0"};
		if(timerange == null) return split;
		if(timerange.contains("~")){
			split = timerange.split("~");
		}else {
			split = timerange.split("-");
		}
		return split;
	}
	
    /**
     * The work runs on AsyncTask's shared background executor because it reads the database and
     * may start a network query, so the caller returns at once. The server fetch comes last and
     * does nothing when the current week already has stored rows.
     */
    public static void restoreAlarms(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            	
            	//添加下周拜访定时提醒
            	scheduleAddVisitPlanAlarm(context);

                //离店定时提醒
            	final long currVisitStartTime = DbEditor.INSTANCE.getLong("yum_starttime_currvisit",0l);
            	// A stored start time of 0, the default when the key is absent, means no visit is
            	// in progress, so no leave-store reminder is set.
            	if(currVisitStartTime > 0) {
            		scheduleEndVisitAlarm(context,currVisitStartTime);
            	}

                //拜访周计划提醒
                String sql = "select * from yum_weekplan_alarm_info order by alarmtime";
                List<JSONObject> list = DbOperations.queryJsonObjects(sql, null);
                for (JSONObject jo : list) {
                    int requestCode = jo.getIntValue("requestcode");
                    int weekOfYear = jo.getIntValue("weekofyear");
                    String storeId = jo.getString("storeid");
                    String storeName = jo.getString("storename");
                    // Stored rows are re-registered with isSaveToDB false so they are not written
                    // back. alarmtime is used as stored with no check against now, and the stored
                    // requestcode keeps the same PendingIntent identity that cancelWeekAlarms
                    // later rebuilds.
                    long triggerAtMillis = jo.getLongValue("alarmtime");
                    addStartVisitAlarm(context, weekOfYear, storeId, storeName, triggerAtMillis, requestCode,false);

                }

                loadWeekPlanFromServer(context);

            }
        });
    }

    /**
     * Every undisposed-check alarm uses request code 0 and the same action and component, so each
     * call resolves to one shared PendingIntent. FLAG_UPDATE_CURRENT swaps in the new hour extra,
     * which tells the receiver which slot is being checked.
     */
    private static void scheduleUndisposedCheck(Context context, int hour, long triggerAtMillis) {
        DebugLog.logInfo("YumTimeUtil","设置校验未处理事项提醒:hour=" + hour);
        DebugLog.logInfo("YumTimeUtil","设置校验未处理事项提醒:alarmTime=" + DateUtil.formatDateTimeMillis(triggerAtMillis));
        Intent i = new Intent("com.lorsavio.yum.alert.check_undisposed");
        i.setComponent(new ComponentName(context, YumAlertReceiver.class));
        i.putExtra("hour", hour);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmMgr.setAlarmByContext(context, triggerAtMillis, pi, true);
    }

    /**
     * 安排下一次未处理事项校验，根据当前时间进行判断
     * @param context
     */
    public static void scheduleNextUndisposedCheck(Context context) {
        Calendar calendar = Calendar.getInstance();
        int currHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: at 13:40 the next slot is 14, giving today 14:00. At 22:30 no slot is later, so
        // findNextSlotHour returns 0 and the alarm goes to tomorrow 08:00.
        int nextHour = findNextSlotHour(currHour);
        long timeInMillis = computeAlarmTime(nextHour, nextHour == 0);
        // Hour 0 is only the "no later slot" marker, so the receiver is told slot 8 to match the
        // next-day 08:00 trigger.
        if (nextHour == 0) {
            YumTimeUtil.scheduleUndisposedCheck(context, 8, timeInMillis);
        } else {
            YumTimeUtil.scheduleUndisposedCheck(context, nextHour, timeInMillis);
        }
    }

    /**
     * 校验未处理事项</p>
     * 每次调用，会执行下面几项
     * 1.先根据hour判断今天当前小时未处理事项是否存在
     * 2.不存在，安排当前小时段的校验<br/>
     * 3.存在且已提醒，安排下一次校验未处理事项<br/>
     * 4.存在未提醒，安排当前小时段的校验<br/>
     *
     */
    public static void checkUndisposedVisits(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // hourSlot is the latest slot at or before now, or 8 before eight o'clock; for
                // example, 15:20 gives 14.
                int hourSlot = findCurrentSlotHour(currHour);
                String today = DateUtil.today();
                String hql = "select * from yum_unhandled_alarm_info where date = ? and hour = ?";
                // Rows are looked up by today's date and the slot hour passed as text; a null
                // result is treated as no row for this slot.
                JSONObject jo = DbOperations.getUniqueJsonObject(hql, new String[]{today, "" + hourSlot});
                if (jo == null) { //不存在
                    // The trigger is the top of the current slot hour, which is already past
                    // unless the time is before 8, so this re-arms the check for the slot still
                    // being handled.
                    long triggerAtMillis = computeAlarmTime(hourSlot, false);
                    YumTimeUtil.scheduleUndisposedCheck(context, hourSlot, triggerAtMillis);
                } else if (jo.getIntValue("alerted") == 1) { //已提醒
                    //安排下一次校验未处理事项
                    int nextHour = findNextSlotHour(currHour);
                    // Uses the same next-slot rule as scheduleNextUndisposedCheck, so an alerted
                    // slot moves the check on to the following slot or to tomorrow 08:00.
                    long triggerAtMillis = computeAlarmTime(nextHour, nextHour == 0);
                    if (nextHour == 0) {
                        YumTimeUtil.scheduleUndisposedCheck(context, 8, triggerAtMillis);
                    } else {
                        YumTimeUtil.scheduleUndisposedCheck(context, nextHour, triggerAtMillis);
                    }
                } else { //未提醒
                    long triggerAtMillis = computeAlarmTime(hourSlot, false);
                    YumTimeUtil.scheduleUndisposedCheck(context, hourSlot, triggerAtMillis);
                }

             }
        });
    }

    //保存拜访周计划提醒
    private synchronized static void addStartVisitAlarm(Context context, int weekOfYear, String storeId, String storeName, long triggerAtMillis, int requestCode, boolean isSaveToDB) {

        // Restores pass false because the row already exists. New schedules pass true so the alarm
        // can be restored and cancelled later.
        if (isSaveToDB) {
            String sql = "insert or replace into yum_weekplan_alarm_info (weekofyear,storeid,storename,alarmtime,requestcode) values (?,?,?,?,?)";
            DbOperations.execSql(sql, new Object[]{weekOfYear, storeId, storeName, triggerAtMillis, requestCode});
        }

        Intent i = new Intent("com.lorsavio.yum.alert.startvisit");
        i.setComponent(new ComponentName(context, YumAlertReceiver.class));

        // The extras carry the request code, store name and trigger date for the receiver. They do
        // not affect PendingIntent identity, which rests on the action, the component and the
        // request code passed to getBroadcast.
        i.putExtra("requestCode", requestCode);
        i.putExtra("storeName",storeName);
        i.putExtra("alarmDate", DateUtil.formatMillis(triggerAtMillis,"yyyy-MM-dd"));
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmMgr.setAlarmByContext(context,triggerAtMillis,pi,true);
        DebugLog.logInfo("YumTimeUtil","addStartVisitAlarm:" + DateUtil.formatDateTimeMillis(triggerAtMillis));
    }

    /**
     * Request code 1 is also used by the end-visit alarm, but the different action keeps the two
     * PendingIntents distinct.
     */
    private static void initAddVisitPlanAlarm(Context context, long nextMonday) {
        Intent intent = new Intent("com.lorsavio.yum.alert.addvisitplan");
        intent.setComponent(new ComponentName(context, YumAlertReceiver.class));
        intent.addFlags(0x20);
        intent.putExtra("alarmDate", DateUtil.formatMillis(nextMonday,"yyyy-MM-dd"));
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmMgr.setAlarmByContext(context, nextMonday, pi, true);
        DebugLog.logInfo("YumTimeUtil","initAddVisitPlanAlarm:" + DateUtil.formatDateTimeMillis(nextMonday));
    }

    /**
     * Each stored row for the week is cancelled through an equal PendingIntent before the rows are
     * deleted; running the delete first would lose the request codes needed to cancel.
     */
    public static void cancelWeekAlarms(Context context, int weekOfYear) {
        String sql = "select * from yum_weekplan_alarm_info where weekofyear = ?";
        List<JSONObject> list = DbOperations.queryJsonObjects(sql, new String[]{"" + weekOfYear});
        android.app.AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (JSONObject jo : list) {
            cancelStartVisitAlarm(am, context, jo.getIntValue("requestcode"),jo.getString("storename"));
        }
        sql = "delete from yum_weekplan_alarm_info where weekofyear = ?";
        DbOperations.execSql(sql, new Object[]{weekOfYear});
    }

    /**
     * Must mirror scheduleEndVisitAlarm's action, component and request code 1, or cancel would
     * target a different PendingIntent and the reminder would still fire.
     */
    public static void cancelEndVisitAlarm(Context context) {
        Intent intent = new Intent("com.lorsavio.yum.alert.endvisit");
        intent.setComponent(new ComponentName(context, YumAlertReceiver.class));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Rebuilds the intent that addStartVisitAlarm registered; the request code is what separates
     * one store's reminder from another's.
     */
    private static void cancelStartVisitAlarm(AlarmManager am, Context context, int requestCode,String storeName) {
        Intent i = new Intent("com.lorsavio.yum.alert.startvisit");
        i.setComponent(new ComponentName(context, YumAlertReceiver.class));
        i.putExtra("requestCode", requestCode);
        i.putExtra("storeName",storeName);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    /**
     * 校验时间冲突，假如有重叠时间，返回true，否则，返回false;
     *
     * @param list 每项至少包含起止时间
     */
    public static boolean hasTimeConflict(List<String> list) {
        // Fewer than two ranges cannot overlap. Collections.sort sorts the caller's list in place
        // and lexicographically, which orders zero-padded HH:mm starts chronologically.
        if (list == null || list.size() < 2) return false;
        boolean isConflict = false;
        Collections.sort(list);

        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                String[] timeString = YumTimeUtil.splitTimeRange(list.get(i));
                for (int j = 0; j < list.size(); j++) {
                    // Only earlier entries, j < i, are compared, so each pair is checked once: the
                    // start of the later range against the end of the earlier one.
                    if (j == i || j > i) {
                        continue;
                    }
                    String[] jTimeString = YumTimeUtil.splitTimeRange(list.get(j));
                    try {
                        // Both times are anchored to today so that only clock times are compared.
                        // For example, "08:00-09:00" then "08:30-10:00" gives 08:30 − 09:00 < 0, a
                        // conflict; "09:00-10:00" after "08:00-09:00" gives 0, so touching ranges
                        // are not a conflict.
                        long ts = DateUtil.parseDateTimeMillis(DateUtil.today() + " " + timeString[0] + ":00");
                        long te = DateUtil.parseDateTimeMillis(DateUtil.today() + " " + jTimeString[1] + ":00");
                        long result = ts - te;
                        if (result < 0) {
                            isConflict = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (isConflict) {
                break;
            }
        }

        return isConflict;
    }

    /**
     * Keeps only the rows dated today, using the same DateUtil.today() key that
     * checkUndisposedVisits queries with.
     */
    public static void clearStaleUnhandledAlarms() {
        String sql = "delete from yum_unhandled_alarm_info where date <> ?";
        String today = DateUtil.today();
        DbOperations.execSql(sql, new Object[]{today});
    }

    /**
     *
     * @param targetHour 目标小时
     * @param isNextDay 是否下一天
     */
    private static long computeAlarmTime(int targetHour, boolean isNextDay) {
        Calendar cal = Calendar.getInstance();
        if (isNextDay) {
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, targetHour);
        }

        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * With Monday as the first day, setting DAY_OF_WEEK to Monday moves to this week's Monday, so
     * on a Sunday it goes back six days. The time of day is kept and whole 24-hour steps are
     * added. Index 0 is Monday and index 6 is Sunday, which loadWeekPlanFromServer uses as its
     * query bounds.
     */
    public static List<String> getCurrentWeekDates() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        long mondayDate = cal.getTimeInMillis();
        long dateMillis;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            dateMillis = mondayDate + i * 24 * 3600 * 1000L;
            list.add(i, DateUtil.formatMillis(dateMillis, "yyyy-MM-dd"));
        }
        return list;
    }

    /**
     * 返回时间段持续时间
     * @param timeRange 如，08:00-09:00
     * @return 返回毫秒
     */
    public static long getRangeDurationMillis(String timeRange) {
        // Example: "08:00-09:30" gives 5,400,000 ms. An end before the start, as with a range over
        // midnight, gives a negative value. Empty input, a missing separator or a parse error
        // gives 0.
        long durationMillis = 0L;

        if(StringUtils.isEmpty(timeRange)) {
            return durationMillis;
        }

        try {
            String[] ss = YumTimeUtil.splitTimeRange(timeRange);
            String today = DateUtil.today();
            if(ss.length == 2) {
                long ms = DateUtil.parseDateTimeMillis(today + " " + ss[0] + ":00");
                long me = DateUtil.parseDateTimeMillis(today + " " + ss[1] + ":00");
                durationMillis = me - ms;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return durationMillis;
    }

    /**
     * 获取上一周的周一至周日
     */
    public static List<String> getPreviousWeekDates() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        long mondayDate = cal.getTimeInMillis();
        List<String> list = new ArrayList<String>();
        long dateMillis;
        //取上周周一
        mondayDate = mondayDate + (- 7) * 24 * 3600 * 1000L;
        for (int i = 0; i < 7; i++) {
            dateMillis = mondayDate + i * 24 * 3600 * 1000L;
            list.add(i, DateUtil.formatMillis(dateMillis, "yyyy-MM-dd"));
        }
        return list;
    }

    /**
     * 获取下一周的周一至周日
     */
    public static List<String> getNextWeekDates() {
        // Uses a GMT+8 calendar whose first day of week comes from the default locale.
        // firstDayInWeek holds today's weekday and is read before the calendar is moved.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        int firstDayInWeek = cal.get(Calendar.DAY_OF_WEEK);
        List<String> list = new ArrayList<String>();
        // When the first day of week is Sunday: on a weekday the calendar lands on this week's
        // Sunday, and one day later is Monday; on a Sunday it stays on today, and six days back is
        // the Monday before it. Adding 7 to 13 days then yields the following Monday through
        // Sunday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long mondayDate = cal.getTimeInMillis();
        if(firstDayInWeek == Calendar.SUNDAY) { // 星期天
            // 取本周周一
            mondayDate = mondayDate + (- 6) * 24 * 3600 * 1000L;
        } else {
            // 取本周周一
            mondayDate = mondayDate + (1) * 24 * 3600 * 1000L;
        }
        long dateMillis;
        for (int i = 0; i < 7; i++) {
            dateMillis = mondayDate + (i + 7) * 24 * 3600 * 1000L;
            list.add(i, DateUtil.formatMillis(dateMillis, "yyyy-MM-dd"));
        }
        return list;
    }


    /**
     * Returns the first slot strictly after hour, or 0 when none remains: 9 gives 10, 10 gives 12,
     * and 22 and 23 give 0. Callers treat 0 as tomorrow 08:00.
     */
    private static int findNextSlotHour(int hour) {
        int[] hourSlots = {8, 10, 12, 14, 16, 18, 20, 22};
        int nextHour = 0;
        for (int i = 0; i < hourSlots.length; i++) {
            if (hourSlots[i] > hour) {
                nextHour = hourSlots[i];
                break;
            }
        }

        return nextHour;
    }

    /**
     * 返回现在该提醒的HourSlot,不存在返回8
     */
    private static int findCurrentSlotHour(int hour) {
        int[] hourSlots = {8, 10, 12, 14, 16, 18, 20, 22};
        int currentHour = 8;
        for (int i = 0; i < hourSlots.length; i++) {
            if (hourSlots[i] > hour) {
                break;
            } else {
                currentHour = hourSlots[i];
            }
        }

        return currentHour;
    }

    /**
     * The target is this week's Sunday at 08:00; weeks start on Monday, so Sunday is the last day.
     * Before that time the alarm is set for it. Once it has passed, the date stored under
     * "yum_alarmeddate_addvisitplan" decides: if it equals today, the trigger moves one week on to
     * next Sunday 08:00; otherwise this Sunday's time, already past, is kept.
     */
    public static void scheduleAddVisitPlanAlarm(Context context){
        //今天
        Calendar cal = Calendar.getInstance();
        long md = cal.getTimeInMillis();
        String today = DateUtil.today();

        //本周周日8点
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND,0);
        long md0 = cal.getTimeInMillis();

        if(md >= md0) {
            String lastDate = DbEditor.INSTANCE.getString("yum_alarmeddate_addvisitplan","");
            if (lastDate.equals(today)) {
                cal.add(Calendar.MINUTE, 60 * 24 * 7);
                initAddVisitPlanAlarm(context, cal.getTimeInMillis());
            } else {
                initAddVisitPlanAlarm(context, md0); //初始化下周计划提醒
            }
        } else {
            initAddVisitPlanAlarm(context, md0); //初始化下周计划提醒
        }
    }

    /**
     * cal is captured by the callback and reused there to turn each visit_date into a weekday, so
     * it is changed after the fetch starts.
     */
    private static void loadWeekPlanFromServer(final Context context) {
        final Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // weekOfYear is fixed when the query starts, and the callback cancels and stores alarms
        // under that value even if it runs later.
        final int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);

        //本周已经存在数据则不再获取
        String sql = "select * from yum_weekplan_alarm_info where weekofyear = ?";
        List<JSONObject> list = DbOperations.queryJsonObjects(sql, new String[]{"" + weekOfYear});
        // Any stored row for this week means the plan was already loaded, so no request is made.
        if (!list.isEmpty()) {
            return;
        }

        List<String> weekDateList = getCurrentWeekDates();

        //query week plan
        QueryCnd weekStartCnd = new QueryCnd("visit_date",">=", weekDateList.get(0));
        weekStartCnd.setType("text");
        QueryCnd weekEndCnd = new QueryCnd("visit_date","<=", weekDateList.get(6));
        weekEndCnd.setType("text");
        QueryInfo qi = new QueryInfo.Builder("908083462D9E41F78CA3860B77E9D6FD")
                .addCondition(weekStartCnd)
                .addCondition(weekEndCnd)
                .addCondition(new QueryCnd("emp_guid","=", BaseApplication.getCurrentUserId()))
                .addCondition(new QueryCnd("tenant_id","=", BaseApplication.getTenantId()))
                .build();
        NetQueryResultParser rp = new NetQueryResultParser(context);
        // Errors are not shown to the user, and only a success listener is set, so a failed fetch
        // schedules nothing.
        rp.setShowErrorMessage(false);
        rp.setQuerySuccListener(new QuerySuccListener() {
			@Override
			public void doWhenSucc(final QueryResultInfo result) {
				// The listener hands its work to a background task because it deletes and inserts
				// database rows.
				AsyncTask.execute(new Runnable() {
					
					@Override
					public void run() {
						List<JSONObject> list = result.fetchJsonListResult();
		                // An empty result returns before cancelWeekAlarms, so existing alarms
		                // stay. Otherwise the week's stored alarms are cleared first so the server
		                // plan replaces them instead of adding duplicates.
		                if (list == null || list.isEmpty()) {
		                    return;
		                }

		                // 取消本周其他计划
		                cancelWeekAlarms(context, weekOfYear);

		                String visitType;
		                String visitTime;
		                String targetGuid;
		                String targetName;
		                String weekDate;
		                int weekDay;
		                Date d;
		                for (JSONObject jo : list) {
		                    visitType = jo.getString("visit_type");
		                    weekDate = jo.getString("visit_date");
		                    visitTime = jo.getString("visit_time");

		                    // Store visits take the store fields and employee visits take the
		                    // visited employee's fields; rows of any other visit_type are skipped.
		                    if ("SFA_STORE".equals(visitType)) {
		                        targetGuid = jo.getString("store_guid");
		                        targetName = jo.getString("store_name");
		                    } else if ("SFA_EMPLOYEE".equals(visitType)) {
		                        targetGuid = jo.getString("visit_emp_guid");
		                        targetName = jo.getString("visit_emp_name");
		                    } else {
		                        continue;
		                    }

		                    d = DateUtil.parseDate(weekDate);
		                    cal.setTime(d);
		                    // DAY_OF_WEEK uses Calendar constants, Sunday 1 to Saturday 7.
		                    // scheduleVisitAlarm sets this value back on the week and folds it
		                    // into the request code.
		                    weekDay = cal.get(Calendar.DAY_OF_WEEK);

		                    JSONObject vjo = new JSONObject();
		                    vjo.put("guid",targetGuid);
		                    vjo.put("name",targetName);
		                    vjo.put("time",visitTime);
		                    // isAddMode false places the reminder in the current week, and times
		                    // already past are dropped inside scheduleVisitAlarm.
		                    scheduleVisitAlarm(context, weekOfYear, weekDay, vjo,false);

		                }
					}
				});

			}
		});

        NetQueryMgr.queryList(qi,rp);
    }

    public static void scheduleEndVisitAlarm(Context context, long storeVisitAt) {
        Calendar cal = Calendar.getInstance();
        //拜访时长
        cal.setTimeInMillis(storeVisitAt);
        // The leave-store reminder fires 230 minutes after the visit start: a 09:00 start gives
        // 12:50. add rolls across midnight, so a 22:00 start gives 01:50 the next day.
        cal.add(Calendar.MINUTE,230);

        long triggerAtMillis = cal.getTimeInMillis();

        Intent i = new Intent("com.lorsavio.yum.alert.endvisit");
        i.setComponent(new ComponentName(context, YumAlertReceiver.class));
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.putExtra("alarmDate", DateUtil.formatMillis(triggerAtMillis,"yyyy-MM-dd"));
        // Request code 1 with the endvisit action is what cancelEndVisitAlarm rebuilds to cancel
        // this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmMgr.setAlarmByContext(context,triggerAtMillis,pi,true);
        DebugLog.logInfo("YumTimeUtil","initEndVisitAlarm:" + DateUtil.formatDateTimeMillis(triggerAtMillis));
    }

    /**
     * 设置单个计划的拜访提醒
     * @param context
     * @param weekOfYear
     * @param dateInWeek
     * @param jo 包含guid,name,time
     */
    public static void scheduleVisitAlarm(Context context, int weekOfYear, int dateInWeek, JSONObject jo, boolean isAddMode) {
        // Any exception, such as a time without a colon, is caught and printed, and no alarm is
        // set. A null time splits to ["0","0"], and "0" has no minute part, so it also ends here.
        try {
            String guid = jo.getString("guid");
            String name = jo.getString("name");
            String voPickerDate = jo.getString("time"); //20:00 一下两个冒号前为小时，后为分钟
            // Only the start of a range is used: "09:30-10:30" gives hour 9 and minute 30.
            String[] voPickerDates = YumTimeUtil.splitTimeRange(voPickerDate);
            String[] voTime = voPickerDates[0].split(":");
            String _voHour = voTime[0];
            String _voMinute = voTime[1];

            //拜访时间
            int voHour = NumberUtil.parseInt(_voHour);
            int voMinute = NumberUtil.parseInt(_voMinute);

            Calendar cal = Calendar.getInstance();
            long md = cal.getTimeInMillis();

            //提前10分钟到达
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            // With Monday as the first day, setting the weekday moves within the current
            // Monday-to-Sunday week, so a Sunday plan falls after that week's Saturday.
            cal.set(Calendar.DAY_OF_WEEK, dateInWeek);
            cal.set(Calendar.HOUR_OF_DAY, voHour);
            cal.set(Calendar.MINUTE, voMinute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The reminder is set ten minutes before the visit, and add mode also shifts it one
            // week later. Example: Tuesday 09:30 gives this week's Tuesday 09:20, or next Tuesday
            // 09:20 in add mode.
            if(isAddMode) {
                cal.add(Calendar.MINUTE, 60 * 24 * 7 - 10);
            } else {
                cal.add(Calendar.MINUTE, -10);
            }
            long md0 = cal.getTimeInMillis();

            // Reminders whose time has already passed are skipped rather than fired late.
            if (md < md0) { //提醒时间晚于现在时间
                // The request code joins the decimal digits without padding: week 23, Tuesday (3)
                // and 09:30 give "233930". It is saved with the row so that restore and cancel
                // rebuild the same PendingIntent.
                int requestCode = NumberUtil.parseInt("" + weekOfYear + dateInWeek + voHour + voMinute);
                addStartVisitAlarm(context, weekOfYear, guid, name, cal.getTimeInMillis(), requestCode, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every entry is scheduled for the same weekday. Each is handled on its own, so one bad time
     * does not stop the rest.
     */
    public static void scheduleVisitAlarms(Context context, int weekOfYear, int dateInWeek, List<JSONObject> vos, boolean isAddMode) {
        for (JSONObject jo : vos) {
            scheduleVisitAlarm(context, weekOfYear, dateInWeek, jo, isAddMode);
        }
    }

    /**
     * A null rule gives false. Otherwise the full weekday name of now, formatted with "EEEE", is
     * matched against the Chinese names and mapped to 0 for Monday through 6 for Sunday; any other
     * text gives -1.
     */
    public static boolean isCheckedToday(YumClockInRuleInfo ruleInfo) {
        if(ruleInfo == null) return false;
        String checkStr = null;
        int weekNum_=0;
        String today = DateUtil.formatMillis(System.currentTimeMillis(),"EEEE");
        switch (today) {
            case "星期一":
                weekNum_=0;
                break;
            case "星期二":
                weekNum_=1;
                break;
            case "星期三":
                weekNum_=2;
                break;
            case "星期四":
                weekNum_=3;
                break;
            case "星期五":
                weekNum_=4;
                break;
            case "星期六":
                weekNum_=5;
                break;
            case "星期日":
                weekNum_=6;
                break;
            default:
                weekNum_=-1;
                break;
        }
        // -1 matches no case and leaves checkStr null. The result is true only when that day's
        // check flag is exactly "1".
        switch (weekNum_) {
            case 0:
                checkStr = ruleInfo.getMon_check();
                break;
            case 1:
                checkStr = ruleInfo.getTue_check();
                break;
            case 2:
                checkStr = ruleInfo.getWed_check();
                break;
            case 3:
                checkStr = ruleInfo.getThu_check();
                break;
            case 4:
                checkStr = ruleInfo.getFri_check();
                break;
            case 5:
                checkStr = ruleInfo.getSat_check();
                break;
            case 6:
                checkStr = ruleInfo.getSun_check();
                break;
        }

        return "1".equals(checkStr);
    }

}
