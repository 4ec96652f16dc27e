/*
 * Ties each activity to the shared message handler for as long as it is open, so subclasses get IM
 * callbacks by overriding the listener methods. onCreate fetches the client and handler singletons
 * and registers this activity. finishWithAnimation and onDestroy both unregister it. Each callback
 * here does nothing except onReceiveMessage, which logs the content. Two static helpers compute a
 * combined unread total and post an unread-changed event.
 */
package com.lorsavio.lib.im.ui.activity;

import android.os.Bundle;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.utils.DebugLog;

import java.util.HashSet;

public abstract class IMBaseActivity extends BaseActivity implements ImMessageListener  {
  protected ImClientCommandImpl imClient;
  protected ImMessageHandler messageHandler;

  /**
   * Adds the IM unread total, clamped so a negative value counts as 0, to the stored
   * "paymentdate_todo_num" counter, which defaults to 0. For example, an IM total of -2 with a
   * stored 3 gives 3, and 4 with 3 gives 7.
   */
  public static int getUnreadCount() {
    //个人通知未读数目
    int unReadNum = IMMessageUtils.getTotalUnreadCount();
    if (unReadNum <= 0) unReadNum = 0;
    unReadNum += DbEditor.INSTANCE.getInt("paymentdate_todo_num", 0);
    return unReadNum;
  }

  //发送未读数目改变事件
  public static void notifyUnreadChanged(UnreadNumChangeEvent event) {
    UnreadNumChangeEvent.onUnreadNumChange(event, true);
  }

  @Override
  public void finishWithAnimation() {
    // Unregisters as soon as finishing starts instead of waiting for onDestroy, so callbacks stop
    // earlier. onDestroy removes the listener again, so on this path removal runs twice.
    if (messageHandler != null) {
      messageHandler.removeListener(this);
    }
    super.finishWithAnimation();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both objects are process-wide singletons. Registration comes after super.onCreate, so the
    // listener is only added once base setup has returned.
    imClient = ImClientCommandImpl.getInstance();
    messageHandler = ImMessageHandler.getInstance();
    messageHandler.addListener(this);
  }

  public ImClientCommandImpl getImClient() {
    return imClient;
  }

  @Override
  protected void onDestroy() {
    // messageHandler is still null if onCreate never reached its assignment, so the guard skips
    // removal in that case.
    if (messageHandler != null) {
      messageHandler.removeListener(this);
    }
    super.onDestroy();
  }

  @Override
  public void onSendResult(String messageId, boolean success) {

  }

  @Override
  public void onConnectionChanged(boolean normal) {

  }

  @Override
  public void onReadReceipt(String groupId, String messageId, HashSet<String> userIds) {

  }

  @Override
  public void onReceiveMessage(IMMessage message) {
    DebugLog.logInfo("IMBaseActivity", message.getContent());
  }

  @Override
  public void onReceiveUnreadMessage(IMConversation conversation) {

  }

  @Override
  public void onGroupMemberAdded(IMUserGroup group) {

  }

  @Override
  public void onGroupMemberRemoved(IMUserGroup group) {

  }

  @Override
  public void onGroupCreated(IMUserGroup group) {

  }

  @Override
  public void onGroupInfoChanged(IMUserGroup group) {

  }

  @Override
  public void onGroupDismissed(IMUserGroup group) {

  }

  @Override
  public void onGroupUpdated(IMUserGroup group) {

  }

  @Override
  public void onNotifyInfo(String s, String s1) {

  }

  @Override
  public void onReceiveNotice(NotificationsInfo notificationsInfo) {

  }
}
