package com.lorsavio.lib.im.entity;

import com.lorsavio.lib.tool.bean.NotificationsInfo;

/**
 * 消息解析结果: what ResultParseUtil.parseMessage made of one received item. type is the message
 * type; a CMD item yields group (the command's effect), any other type yields message, and a pushed
 * notice yields notification.
 */
public class ParseResult {

    private IMMessage.Type type;
    private IMMessage message;
    private IMUserGroup group;
    private NotificationsInfo notification;

    public IMUserGroup getGroup() {
        return group;
    }

    public IMMessage getMessage() {
        return message;
    }

    public IMMessage.Type getType() {
        return type;
    }

    public void setGroup(IMUserGroup group) {
        this.group = group;
    }

    public void setMessage(IMMessage message) {
        this.message = message;
    }

    public void setNotification(NotificationsInfo notification) {
        this.notification = notification;
    }

    public void setType(IMMessage.Type type) {
        this.type = type;
    }
}
