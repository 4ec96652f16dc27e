package com.lorsavio.lib.im.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.disturb.NotDisturbHelper;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.event.SignalEvent;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.NotificationActivity;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.ResultParseUtil;
import com.lorsavio.lib.im.utils.MessageTextFormatter;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that handles IM events itself and relays only send results and connection changes to
 * registered listeners. Relays always run on the main looper, and an exception from one listener
 * ends that round without calling the listeners after it.
 */
public class ImMessageHandler implements ImMessageListener {
    private static ImMessageHandler instance = new ImMessageHandler();
    private List<ImMessageListener> listeners = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImMessageHandler() {
    }

    public static ImMessageHandler getInstance() {
        return instance;
    }

    /**
     * Media types become bracketed placeholders, and anything else is formatted content. For
     * example, an image with count 3 from A gives "[3条]A:[图片]", and with count 1 gives "A:[图片]".
     */
    private String buildNotificationText(IMMessage.Type type, int notificationCount, String sender, String content) {
        String text = "";
        if (type == IMMessage.Type.IMAGE) {
            text = "[图片]";
        } else if (type == IMMessage.Type.VOICE) {
            text = "[语音]";
        } else if (type == IMMessage.Type.LOCATION) {
            text = "[位置]";
        } else if (type == IMMessage.Type.FILE) {
            text = "[文件]";
        } else if (type == IMMessage.Type.VIDEO) {
            text = "[视频]";
        } else {
            text = MessageTextFormatter.formatContent(content);
        }
        StringBuilder sb = new StringBuilder();
        if (notificationCount > 1) {
            sb.append("[").append(notificationCount).append("条]").append(sender).append(":").append(text);
        } else {
            sb.append(sender).append(":").append(text);
        }
        return sb.toString();
    }

    /**
     * Like buildNotificationText, except that a count of 1 drops the sender. For example, an image
     * with count 1 gives "[图片]" and with count 2 from A gives "[2条]A:[图片]".
     */
    private String buildSummaryText(IMMessage.Type type, int notificationCount, String sender, String content) {
        String text = "";
        if (type == IMMessage.Type.IMAGE) {
            text = "[图片]";
        } else if (type == IMMessage.Type.VOICE) {
            text = "[语音]";
        } else if (type == IMMessage.Type.LOCATION) {
            text = "[位置]";
        } else if (type == IMMessage.Type.FILE) {
            text = "[文件]";
        } else if (type == IMMessage.Type.VIDEO) {
            text = "[视频]";
        } else {
            text = MessageTextFormatter.formatContent(content);
        }
        return notificationCount > 1 ? "[" + notificationCount + "条]" + sender + ":" + text : text;
    }

    /**
     * Outside the passing project every notice opens NotificationActivity, and info is not read.
     * Inside it the route depends on type and action, and a WF H5Form notice can yield null from
     * createTaskIntent.
     */
    public static Intent createNotificationIntent(NotificationsInfo info) {
        if (!ProjectUtil.isPassing()) {
            return new Intent(AbstractBasicApplication.app, NotificationActivity.class);
        }
        String action = info.getAction();
        if (NotificationsInfo.NotifiType.WF.name().equals(info.getTypes())) {
            if ("H5Form".equals(action)) {
                return createTaskIntent(AbstractBasicApplication.app, info.getContent());
            }
            return new Intent("yum_notice_type_list_wf");
        } else if (NotificationsInfo.NotifiType.HtmlPage.name().equals(info.getTypes())) {
            return new Intent(AbstractBasicApplication.app, NotificationActivity.class);
        } else if ("NOTIFY_STOCK_INFO".equals(action) || "NOTIFY_SALES_QUOTA".equals(action) || "passing_visit_plan_approve".equals(action) || "passing_visit_plan_approve_dt".equals(action)) {
            Intent intent = new Intent(action);
            if ("passing_visit_plan_approve_dt".equals(action)) {
                // This flag is written when the notification intent is built, not when the user
                // taps it.
                DbEditor.INSTANCE.putPromptly("visitplan_approved_result", Boolean.TRUE);
            }
            return intent;
        } else {
            return new Intent("yum_notice_type_list");
        }
    }

    /**
     * The action argument holds the notice content and is parsed as a JSON object. A missing isCC
     * reads as false.
     */
    private static Intent createTaskIntent(Context context, String action) {
        JSONObject jsonObject = JSON.parseObject(action);
        String pageCode = jsonObject.getString("bizKey");
        String taskGuid = jsonObject.getString("taskGuid");
        String mid = jsonObject.getString("bizGuid");
        String processInstanceGuid = jsonObject.getString("processInstanceGuid");
        boolean isCc = jsonObject.getBooleanValue("isCC");
        // Only this form key opens in the web view; any other yields no intent
        if ("AE51F0C2BADFC398E050840A06396D46".equals(pageCode)) {
            return NaviWebViewActivity.createWfFormIntent(context, taskGuid, mid, processInstanceGuid, isCc);
        }
        return null;
    }

    /**
     * Chat notifications are shown or updated per conversationId, so later messages replace the
     * earlier one instead of stacking.
     */
    private void showChatNotification(IMMessage.Type type, String conversationId, String associatedId, int newMsgNum, String title, String sender, String content, IMMessage.ChatType chatType) {
        // One-to-one chats use the summary form because the title is already the sender's name.
        String text = chatType == IMMessage.ChatType.Chat ? buildSummaryText(type, newMsgNum, sender, content) : buildNotificationText(type, newMsgNum, sender, content);
        Intent intent = new Intent(AbstractBasicApplication.app, ChatActivity.class);
        // The action is set to the conversation id so that intents for different conversations do
        // not compare equal, because Intent.filterEquals ignores extras.
        intent.setAction(conversationId);
        // FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("associatedId", associatedId);
        intent.putExtra("chatType", chatType.name());
        intent.putExtra("conversationId", conversationId);
        NotificationHelper.showOrUpdateNotification(AbstractBasicApplication.app, conversationId, title, text, intent);
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    /**
     * The conversationId parameter is not used, and every notice posts a new notification.
     */
    private void showNoticeNotification(String conversationId, String title, String content) {
        Intent intent;
        if (ProjectUtil.isPassing()) {
            intent = new Intent("yum_notice_type_list");
        } else {
            intent = new Intent(AbstractBasicApplication.app, NotificationActivity.class);
        }
        NotificationHelper.showNewNotification(AbstractBasicApplication.app, title, content, intent);
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    public void removeListener(ImMessageListener listener) {
        this.listeners.remove(listener);
    }

    public void postToMain(Runnable action) {
        this.mainHandler.post(action);
    }

    public void addListener(ImMessageListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ImMessageListener> getListeners() {
        return this.listeners;
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onReceiveMessage(IMMessage message) {
        DebugLog.logInfo("ImMessageHandler", "onReceiveMessage");
        if (NotDisturbHelper.isNotDisturbNow()) {
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
            return;
        }
        String conversationId = message.getConversationId();
        // Here conversationId must not be null because equals is called on it, unlike in
        // onReceiveUnreadMessage.
        boolean foregroundChatActivity = conversationId.equals(ChatActivity.currentConversationId) && !BaseApplication.isActivityBackgroud(AbstractBasicApplication.app, ChatActivity.class.getName());
        if (!foregroundChatActivity) {
            String content = message.getContent();
            String fromId = message.getFromId();
            IMMessage.ChatType chatType = message.getChatType();
            // For one-to-one chats the associated id is the sender. For group chats it is the
            // recipient id.
            showNotification(conversationId, fromId, (chatType == IMMessage.ChatType.Chat ? fromId : message.getToId()), message.getType(), chatType, null, content);
            return;
        }
        NotificationHelper.playAlertRingtone(AbstractBasicApplication.app);
    }

    @Override // java.lang.Object
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupCreated(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupDismissed(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    /**
     * Synchronized so signal events are handled one at a time. State 1 means success. For any
     * other state only IM003 is handled, as a send failure, and every other business number is
     * ignored.
     */
    public synchronized void handleSignalEvent(final SignalEvent event) {
        try {
            DebugLog.logInfo("ImMessageHandler", "handleMessageEvent");
            String businessNo = event.getType();
            String clientType = event.getClientType();
            String messageInfo = event.getValue();
            if (1 == event.getState()) {
                if ("IMR001".equals(businessNo)) {
                    DebugLog.logInfo("ImMessageHandler", "接收到对话消息");
                    ResultParseUtil.handleReceivedMessage(this, messageInfo);
                } else if ("IMR002".equals(businessNo)) {
                    DebugLog.logInfo("ImMessageHandler", "接收到普通离线消息");
                    ResultParseUtil.handleChatMessages(this, messageInfo, clientType, this.mainHandler);
                } else if ("IMR003".equals(businessNo)) {
                    DebugLog.logInfo("ImMessageHandler", "接收到群组离线消息");
                    ResultParseUtil.handleGroupMessages(this, messageInfo, clientType, this.mainHandler);
                } else if ("IM003".equals(businessNo)) {
                    DebugLog.logInfo("ImMessageHandler", "发送消息成功回馈");
                    // The local status update runs first, on this thread, so listeners posted to
                    // the main thread afterwards see the stored SUCCESS or FAIL status. The remark
                    // carries the message id.
                    onSendResult(event.getRemark(), true);
                    this.mainHandler.post(new Runnable() {

                        @Override // java.lang.Runnable
                        public void run() {
                            try {
                                Iterator it = ImMessageHandler.this.listeners.iterator();
                                while (it.hasNext()) {
                                    ((ImMessageListener) it.next()).onSendResult(event.getRemark(), true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("IM001".equals(businessNo)) {
                    DebugLog.logInfo("ImMessageHandler", "初始化后台联系人数据版本成功回馈");
                }
            } else if ("IM003".equals(businessNo)) {
                DebugLog.logInfo("ImMessageHandler", "发送消息失败回馈");
                onSendResult(event.getRemark(), false);
                this.mainHandler.post(new Runnable() {

                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            Iterator it = ImMessageHandler.this.listeners.iterator();
                            while (it.hasNext()) {
                                ((ImMessageListener) it.next()).onSendResult(event.getRemark(), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onConnectionChanged(final boolean success) {
        this.mainHandler.post(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                try {
                    Iterator it = ImMessageHandler.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((ImMessageListener) it.next()).onConnectionChanged(success);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onReadReceipt(String account, String conversationId, HashSet<String> set) {
        DebugLog.logInfo("ImMessageHandler", "onReceiveReadMessage");
        if (set != null && !set.isEmpty()) {
            String msql = "update im_message set unread_send = '0' where id = ?";
            List<Object[]> parameterList = new ArrayList<>();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                parameterList.add(new Object[]{it.next()});
            }
            DbOperations.execSimpleMultiSqls(msql, parameterList);
        }
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onSendResult(String messageId, boolean success) {
        DebugLog.logInfo("ImMessageHandler", "response_sendMessage");
        IMMessageUtils.updateMessageStatus(AbstractBasicApplication.app, messageId, success ? IMMessage.Status.SUCCESS : IMMessage.Status.FAIL);
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onNotifyInfo(String loginName, String iconUpdateTime) {
        ImUserHelper.updateIconByGuid(loginName, iconUpdateTime);
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupMemberAdded(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupMemberRemoved(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    public void showInfoNotification(String conversationId, String title, String content, NotificationsInfo info) {
        Intent intent = createNotificationIntent(info);
        NotificationHelper.showNewNotification(AbstractBasicApplication.app, title, content, intent);
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupUpdated(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    /**
     * The conversation time is always updated first. This path has no do-not-disturb check, and it
     * does not notify for conversations that hold only command messages or have no last
     * non-command message.
     */
    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onReceiveUnreadMessage(IMConversation conversation) {
        DebugLog.logInfo("ImMessageHandler", "onReceiveUnreadMessage");
        String conversationId = conversation.getId();
        IMConversationUtils.updateConversationTime(AbstractBasicApplication.app, conversationId);
        // Null-safe, unlike onReceiveMessage.
        boolean foregroundChatActivity = conversationId != null && conversationId.equals(ChatActivity.currentConversationId) && !BaseApplication.isActivityBackgroud(AbstractBasicApplication.app, ChatActivity.class.getName());
        if (!foregroundChatActivity) {
            boolean isAllCmdMsg = conversation.isAllCmdMsg();
            if (!isAllCmdMsg) {
                IMMessage message = conversation.getLastUnCmdMessage();
                if (message != null) {
                    IMMessage.Type msgType = message.getType();
                    IMMessage.ChatType chatType = conversation.getType().getMessageChatType();
                    String content = message.getContent();
                    String assoId = conversation.getAssociatedId();
                    showNotification(conversationId, message.getFromId(), assoId, msgType, chatType, null, content);
                    return;
                }
                return;
            }
            return;
        }
        NotificationHelper.playAlertRingtone(AbstractBasicApplication.app);
    }

    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onGroupInfoChanged(IMUserGroup group) {
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    /**
     * Notices count as foreground only while NotificationActivity is both visible and not in the
     * background. An empty alert title falls back to "通知公告", and an empty alert content falls back
     * to the notice content.
     */
    @Override // com.lorsavio.lib.im.handler.ImMessageListener
    public void onReceiveNotice(NotificationsInfo info) {
        DebugLog.logInfo("ImMessageHandler", "onReceiveMessage");
        if (NotDisturbHelper.isNotDisturbNow()) {
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
            return;
        }
        String conversationId = IMConversationUtils.noticeConversationId;
        boolean foregroundChatActivity = NotificationActivity.isVisible && !BaseApplication.isActivityBackgroud(AbstractBasicApplication.app, NotificationActivity.class.getName());
        if (!foregroundChatActivity) {
            String alertTitle = info.getAlertTitle();
            String alertContent = info.getAlertContent();
            String title = TextUtils.isEmpty(alertTitle) ? "通知公告" : alertTitle;
            String content = TextUtils.isEmpty(alertContent) ? info.getContent() : alertContent;
            if (ProjectUtil.isPassing()) {
                showNotificationWithInfo(conversationId, "", "", IMMessage.Type.NOTICE, null, title, content, info);
                return;
            }
            showNotification(conversationId, "", "", IMMessage.Type.NOTICE, null, title, content);
            return;
        }
        NotificationHelper.playAlertRingtone(AbstractBasicApplication.app);
    }

    /**
     * Same as showNotification except that notices are routed by info through
     * createNotificationIntent. The unread event fires both inside the helper and at the end.
     */
    public void showNotificationWithInfo(String conversationId, String lastSendPerson, String associatedId, IMMessage.Type type, IMMessage.ChatType chatType, String title, String content, NotificationsInfo info) {
        DebugLog.logInfo("ImMessageHandler", "showNotification");
        if (type == IMMessage.Type.NOTICE) {
            showInfoNotification(conversationId, title, content, info);
        } else {
            // The count is incremented before the text is built, so it includes this message. The
            // first unread message gives 1, which leaves out the "[n条]" prefix.
            int newMsgNum = IMConversationUtils.incrementUnreadCount(AbstractBasicApplication.app, conversationId);
            String sender = ImUserHelper.getNameByMobile(lastSendPerson);
            // The title is the sender for one-to-one chats and the group name, looked up by
            // associatedId, for groups.
            showChatNotification(type, conversationId, associatedId, newMsgNum, chatType == IMMessage.ChatType.Chat ? sender : IMGroupHelper.getGroupName(associatedId), sender, content, chatType);
        }
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }

    public void showNotification(String conversationId, String lastSendPerson, String associatedId, IMMessage.Type type, IMMessage.ChatType chatType, String title, String content) {
        DebugLog.logInfo("ImMessageHandler", "showNotification");
        if (type == IMMessage.Type.NOTICE) {
            showNoticeNotification(conversationId, title, content);
        } else {
            int newMsgNum = IMConversationUtils.incrementUnreadCount(AbstractBasicApplication.app, conversationId);
            String sender = ImUserHelper.getNameByMobile(lastSendPerson);
            showChatNotification(type, conversationId, associatedId, newMsgNum, chatType == IMMessage.ChatType.Chat ? sender : IMGroupHelper.getGroupName(associatedId), sender, content, chatType);
        }
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
    }
}
