package com.lorsavio.lib.im.handler;

import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.tool.bean.NotificationsInfo;

import java.util.HashSet;

/**
 * IM event callbacks. ImMessageHandler implements these itself.
 */
public interface ImMessageListener {
    void onConnectionChanged(boolean state);

    void onGroupCreated(IMUserGroup group);

    void onGroupDismissed(IMUserGroup group);

    void onGroupInfoChanged(IMUserGroup group);

    void onGroupMemberAdded(IMUserGroup group);

    void onGroupMemberRemoved(IMUserGroup group);

    void onGroupUpdated(IMUserGroup group);

    void onNotifyInfo(String loginName, String iconUpdateTime);

    /**
     * The ids of messages whose unread_send flag is set to '0'.
     */
    void onReadReceipt(String account, String conversationId, HashSet<String> messageIds);

    void onReceiveMessage(IMMessage message);

    void onReceiveNotice(NotificationsInfo info);

    void onReceiveUnreadMessage(IMConversation conversation);

    /**
     * The messageId is the id whose stored status becomes SUCCESS or FAIL.
     */
    void onSendResult(String messageId, boolean success);
}
