/*
 * Handles four alarm broadcasts, told apart by action string, and runs each on an AsyncTask
 * background thread so database and network work stay off the receiver's thread. Visit alarms show
 * a notification and ringtone only when the intent's alarmDate equals today and do-not-disturb is
 * off, so an alarm delivered on another day stays silent. The undisposed check records the alert
 * locally, asks the server for a pending count, publishes that count as a menu unread event and
 * stored number, and notifies when it is above zero. Exceptions from any handler are caught and
 * printed, so a failure in one alarm does not escape onReceive's task.
 */
package com.lorsavio.yum.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.disturb.NotDisturbHelper;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.push.MenuUnreadMessageParser;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.action.PassingFeedbackAction;
import com.lorsavio.yum.utils.YumTimeUtil;

public class YumAlertReceiver extends BroadcastReceiver {

    private void sendVisitPlanAlert(Context context, String alarmDate) {
        if(DateUtil.today().equals(alarmDate)&&!NotDisturbHelper.isNotDisturbNow()) {
            NotificationHelper.showNewNotification(context, null, "小V提示您：请制定下周拜访计划",null);
            NotificationHelper.playAlertRingtone(context);
        }
        String nextalarmDate = DateUtil.today();
        // The stored date becomes today even when the prompt was suppressed by date or
        // do-not-disturb.
        DbEditor.INSTANCE.putPromptly("yum_alarmeddate_addvisitplan", nextalarmDate);
    }

    /**
     * 记录本次提醒，并查询未处理事项数量，有未处理事项时发出通知
     */
    private void checkUndisposedAlert(final Context context, int hour) {
        String userId = BaseApplication.getCurrentUserId();
        // Without a signed-in user, nothing is inserted and no request is made.
        if (TextUtils.isEmpty(userId))
            return;
        String todayDate = DateUtil.today();
        // The row is inserted before the request, so it exists even when the network call fails or
        // returns nothing.
        DbOperations.execSql("insert into yum_unhandled_alarm_info (hour,date,alerted) values (?,?,?)", new Object[]{hour, todayDate, 1});

        NetResultParser parser = new NetResultParser(context);
        // Errors are not displayed. On failure the callback never runs, so no count is posted and
        // no notification appears.
        parser.setShowErrorMessage(false);
        parser.setKeepProgress(true);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                // A value below zero is clamped, so -1 is posted as 0. The event and the stored
                // count are still updated at 0, which lets an earlier badge count be cleared.
                int count = NumberUtil.parseInt(result);
                if (count<0)
                    count = 0;
                MenuUnreadEvent event = new MenuUnreadEvent();
                event.setShowIcon(true);
                event.setCount(count);
                event.setMenuAction("yum/passing_feedback");
                EventBusUtil.postEvent(event);
                // 保存菜单未读数量
                MenuUnreadMessageParser.setMenuUnreadNum(event.getMenuAction(), count);
                if (count > 0 && !NotDisturbHelper.isNotDisturbNow()) {
                    Intent intent = PassingFeedbackAction.getFeedbackIntent(context);
                    // SINGLE_TOP reuses the feedback screen when it is already on top, instead of
                    // stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationHelper.showNewNotification(context, null, "小V提示您：您还有未处理的事项", intent);
                    NotificationHelper.playAlertRingtone(context);
                }
            }
        });

        String url = "pssing-biz/bs-feedback/todo-count?emp_guid=" + userId;
        NetWorkMgr.INSTANCE.execCloudInterface(url, false, parser);
    }

    private void endVisitAlert(Context context, String alarmDate) {
        if(DateUtil.today().equals(alarmDate)&&!NotDisturbHelper.isNotDisturbNow()) {
            // When no store name is stored, null is passed to the notification.
            String storeName = DbEditor.INSTANCE.getString("yum_storename_currvisit", null);
            NotificationHelper.showNewNotification(context, storeName, "小V提示您：离开时请结束打卡", null);
            NotificationHelper.playAlertRingtone(context);
        }
    }


    private void startVisitAlert(Context context, int requestCode, String storeName, String alarmDate) {
        if(DateUtil.today().equals(alarmDate)&&!NotDisturbHelper.isNotDisturbNow()) {
            NotificationHelper.showNewNotification(context, storeName, "小V提示您：拜访时间快要到了", null);
            NotificationHelper.playAlertRingtone(context);
        }
        // The alarm's entry is removed by request code whether or not a notification was shown.
        DbOperations.execSql("delete from yum_weekplan_alarm_info where requestcode = ?", new Object[]{requestCode});
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Missing extras become 0 or null. A null alarmDate never equals today, so the visit
        // handlers then skip notifying.
        final int requestCode = intent.getIntExtra("requestCode", 0);
        final String storeName = intent.getStringExtra("storeName");
        final String alarmDate = intent.getStringExtra("alarmDate");
        DebugLog.logInfo("YumAlertReceiver", "action:"+action);
        // Extras are read into final locals before the handoff, because the runnable runs later on
        // another thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("com.lorsavio.yum.alert.addvisitplan".equals(action)) {
                        sendVisitPlanAlert(context, alarmDate);
                    } else if ("com.lorsavio.yum.alert.startvisit".equals(action)) {
                        startVisitAlert(context, requestCode, storeName, alarmDate);
                    } else if ("com.lorsavio.yum.alert.endvisit".equals(action)){
                        endVisitAlert(context, alarmDate);
                    } else if ("com.lorsavio.yum.alert.check_undisposed".equals(action)) {
                        // hour defaults to 0 when the extra is absent, and that 0 is what gets
                        // recorded.
                        int hour = intent.getIntExtra("hour", 0);
                        checkUndisposedAlert(context, hour);
                        // Runs for this action even when userId was empty, because the early
                        // return inside checkUndisposedAlert does not skip it.
                        YumTimeUtil.scheduleNextUndisposedCheck(context);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
