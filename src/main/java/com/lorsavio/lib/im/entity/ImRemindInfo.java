package com.lorsavio.lib.im.entity;

import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StringUtils;

@DatabaseTable(tableName = "im_remind_info")
public class ImRemindInfo {
    /**
     * 记录会话和提醒信息
     * @param conversationId
     * @param messageId
     */
    public static void insertRemindInfo(String conversationId, String messageId){
        // Each call generates a new id before insertReplace.
        ImRemindInfo remindInfo = new ImRemindInfo();
        remindInfo.setId(StringUtils.generateGuid());
        remindInfo.setConversationId(conversationId);
        remindInfo.setMessageId(messageId);
        DbOperations.insertReplace(remindInfo);
    }

    /**
     * Matches on both conversationId and messageId, and returns true when at least one row is
     * found.
     */
    public static boolean existsRemindInfo(String conversationId, String messageId){
        String sql = "select * from im_remind_info where conversationId = ? and messageId = ?";
        String[] args = new String[]{conversationId, messageId};
        ImRemindInfo remindInfo = DbOperations.queryObject(ImRemindInfo.class, sql, args);
        return remindInfo != null;
    }

    public void setConversationId(String conversationId) {
    }

    public void setId(String id) {
    }

    public void setMessageId(String messageId) {
    }
}
