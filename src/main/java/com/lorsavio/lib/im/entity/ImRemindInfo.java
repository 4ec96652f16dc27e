/*
 * Records that a given message in a given conversation has already produced a reminder, stored in
 * im_remind_info. insertRemindInfo writes a row for a conversation and message pair, and
 * existsRemindInfo reports whether any row matches both ids.
 */
package com.lorsavio.lib.im.entity;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StringUtils;

@DatabaseTable(tableName = "im_remind_info")
public class ImRemindInfo {
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @DatabaseField(columnName = "conversationId")
    private String conversationId;

    @DatabaseField(columnName = "messageId")
    private String messageId;

    /**
     * 记录会话和提醒信息
     * @param conversationId
     * @param messageId
     */
    public static void insertRemindInfo(String conversationId, String messageId){
        ImRemindInfo remindInfo = new ImRemindInfo();
        // A new GUID is made on every call, so repeated inserts for the same pair do not share an
        // id. existsRemindInfo needs only one matching row.
        remindInfo.setId(StringUtils.generateGuid());
        remindInfo.setConversationId(conversationId);
        remindInfo.setMessageId(messageId);
        DbOperations.insertReplace(remindInfo);
    }

    public static boolean existsRemindInfo(String conversationId, String messageId){
        // Both columns must match, and the ids are bound as parameters instead of being spliced
        // into the SQL text.
        String sql = "select * from im_remind_info where conversationId = ? and messageId = ?";
        String[] args = new String[]{conversationId, messageId};
        ImRemindInfo remindInfo = DbOperations.queryObject(ImRemindInfo.class, sql, args);
        return remindInfo != null;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
