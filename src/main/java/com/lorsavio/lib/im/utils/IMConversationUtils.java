/*
 * Reads and writes rows of the im_conversation table through DbOperations, and resolves a
 * conversation's display name and icon from user or group data according to its Type. Deleting a
 * conversation also removes its messages and media folders through IMMessageUtils and, for groups,
 * can delete the group through IMGroupHelper. Level 10 marks a pinned conversation and level 1 a
 * normal one; conversations created by getOrCreateConversationId start at 10. Availability is
 * stored as the text "true" or "false", and the unread column is set to '1' by
 * incrementUnreadCount and reset to '0' by markConversationRead.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;

import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class IMConversationUtils {
    private static String TAG = "IMConversationUtils";
    /**
     * Fixed id of the announcement conversation; saveAnnouncementConversation always writes under
     * this id, so each save replaces the same row.
     */
    public static String noticeConversationId = "NOTICE_conversation";

    /**
     * Pins the conversation by giving it level 10 (setNormalLevel uses 1) and writes the whole
     * object with insertReplace, so any other in-memory changes to it are saved too.
     */
    public static void setTopLevel(IMConversation conversation) {
        conversation.setLevel(10);
        DbOperations.insertReplace(conversation);
    }

    /**
     * A null conversation is ignored. The conversation row goes first, then its messages and media
     * folders; the group itself is deleted only when the conversation is a GROUP and isDelGroup is
     * true.
     */
    public static void deleteConversation(IMConversation conversation, boolean isDelGroup) {
        if (conversation == null) {
            return;
        }
        String conversationId = conversation.getId();
        DbOperations.execSql("delete from im_conversation where id = ?",
                new Object[] { conversationId });
        // 删除相关的消息
        IMMessageUtils.deleteConversationMessages(conversationId);
        //删除自己群组
        if(conversation.getType() == IMConversation.Type.GROUP&&isDelGroup){
            IMGroupHelper.deleteGroup(conversation.getAssociatedId());
        }
    }

    public static IMConversation getConversationById(String conversationId) {
        return DbOperations.queryForId(IMConversation.class, "id", conversationId);
    }

    /**
     * 获取会话头像
     *
     * @param context
     * @param conversation
     * @return
     */
    public static String getConversationIcon(Context context, IMConversation conversation) {
        // Any exception from the lookups is caught and logged, so the caller gets null instead of
        // a crash.
        String icon = null;

        try {
            String associatedId = conversation.getAssociatedId();
            // NORMAL conversations treat the associated id as a mobile number to find the user;
            // every other type, announcements included, is looked up as a group.
            if (conversation.getType() == IMConversation.Type.NORMAL) {
                icon = ImUserHelper.getUserByMobile(associatedId).getUserIcon();
            } else {
                icon = IMGroupHelper.getGroup(associatedId).getIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    /**
     * 获取会话id，不存在则创建
     *
     * @param associatedId
     * @param conversationType
     * @param conversationName
     * @return
     */
    public static String getOrCreateConversationId(String associatedId,
                                                   IMConversation.Type conversationType, String conversationName) {
        DebugLog.logInfo(TAG, "getConversationId");
        String conversationId;
        // Looks up by type and associated id together, so one associated id can have separate
        // conversations of different types. A null result is treated as no existing conversation.
        Map<String, String> data = DbOperations.getUniqueMap(
                "select id from im_conversation where type = ? and associatedid = ?",
                new String[] { conversationType.name(), associatedId });
        // 会话不存在
        if (data == null) {
            // A new conversation gets a random GUID, the current time, level 10, available "true"
            // and the given name.
            conversationId = StringUtils.generateGuid();
            DbOperations
                    .execSql(
                            "insert into im_conversation (id,type,associatedid,time,level,available,name) values (?,?,?,?,?,?,?)",
                            new Object[] { conversationId, conversationType.name(), associatedId,
                                    System.currentTimeMillis(), 10, "true", conversationName });
        } else {
            conversationId = data.get("id");
        }

        return conversationId;
    }

    /**
     * 获取所在会话名字，从当前用户或群数据表中获取，如果没找到，就从个人或群聊表结构中获取，
     *
     * @param conversation
     * @return
     */
    public static String getConversationName( IMConversation conversation) {
        try {
            String associatedId = conversation.getAssociatedId();
            String name;
            // User or group data comes first, with fixed labels for ANNOUNCEMENT and for any other
            // type. An empty result falls back to the stored name, then to a fixed placeholder; an
            // exception returns an empty string instead of the placeholder.
            if (conversation.getType() == IMConversation.Type.NORMAL) {
                name = ImUserHelper.getNameByMobile(associatedId);
            } else if (conversation.getType() == IMConversation.Type.GROUP) {
                name = IMGroupHelper.getGroupName(associatedId);
            } else if (conversation.getType() == IMConversation.Type.ANNOUNCEMENT) {
                name = "通知公告";
            } else {
                name = "今日账期提醒";
            }
            if (StringUtils.isEmpty(name)) {
                name = conversation.getName();
            }
            return StringUtils.isEmpty(name) ? "无名称会话" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 根据id判断会话是否可用
     *
     * @param conversationId
     * @return
     */
    public static boolean isConversationAvailable(String conversationId) {
        // A missing row counts as unavailable.
        IMConversation conversation = DbOperations.queryObject(
                IMConversation.class, "select * from im_conversation where id=?",
                new String[] { conversationId });
        if (conversation != null) {
            return conversation.isAvailable();
        }
        return false;
    }

    /**
     * Returns the newest t_report row by time, or null when the table has no rows.
     */
    public static NotificationsInfo getLatestNotification(){
        //按时间逆排序
        List<NotificationsInfo> list=DbOperations.queryList(
                NotificationsInfo.class, "select * from t_report order by time desc limit 0 , 1",
                new String[] { });

        NotificationsInfo info=null;
        if (list.size()>0){
            info=list.get(0);
        }

        return info;
    }
    /**
     * 标记所有此会话的消息为已读
     * @param conversationId
     */
    public static void markConversationRead(String mobile, String conversationId) {
        // Messages are marked read, and receipts sent, before the conversation's unread column is
        // reset to '0'.
        IMMessageUtils.markConversationMessagesRead(mobile, conversationId);
        // 更新会话已读
        DbOperations.execSql("update im_conversation set unreadmsgcount = '0' where id = ?",
                new Object[] { conversationId });
    }

    /**
     * 保存通知公告会话
     */
    public static void saveAnnouncementConversation(String name,long lastTime) {
        // Only id, type, name, last-op time and availability are set; every other field is written
        // with the defaults of a new IMConversation.
        IMConversation imConversation = new IMConversation();

        imConversation.setId(noticeConversationId);
        imConversation.setType(IMConversation.Type.ANNOUNCEMENT);
        imConversation.setName(name);
        imConversation.setLastOptime(lastTime);
        imConversation.setAvailable(true);

        DbOperations.insertReplace(imConversation);
    }

    public static boolean updateConversationTime(Context context, String conversationId) {
        return DbOperations.execSql("update im_conversation set time = ? where id = ?",
                new Object[] { System.currentTimeMillis(), conversationId });
    }

    public static void setNormalLevel(IMConversation conversation) {
        conversation.setLevel(1);
        DbOperations.insertReplace(conversation);
    }

    public static void setConversationAvailable(Context context, String conversationId,
                                                boolean available) {
        // Stores the flag as the text "true" or "false", the same form that
        // getOrCreateConversationId writes on insert.
        DbOperations.execSql("update im_conversation set available = ? where id = ?",
                new Object[] { Boolean.toString(available), conversationId });
    }

    /**
     * 标记会话有未读消息
     * @param context
     * @param conversationId
     * @return 会话中未读消息数量
     */
    public static int incrementUnreadCount(Context context, String conversationId) {
        // Sets the column to '1' as a has-unread flag instead of adding to it. The returned number
        // is recounted from im_message rows whose unread is '1'.
        DbOperations.execSql("update im_conversation set unreadmsgcount = '1' where id = ?",
                new Object[] { conversationId });

        return IMMessageUtils.getUnreadCount(conversationId);
    }

}
