package com.lorsavio.lib.im.handler;

import com.lorsavio.lib.im.entity.IMUserGroup;

/**
 * Called back with the result of a group or message operation that changes a conversation, such
 * as recalling a message (IMMessageOperateUtil.withdrawMessage): the conversation id, the affected
 * message id as content and the tip message that replaces it.
 */
public interface GroupInfoCallback {
    void onCallback(IMUserGroup groupInfo);
}
