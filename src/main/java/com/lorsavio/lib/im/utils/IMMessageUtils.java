/*
 * Manages rows of the im_message table and the local media files that messages point to, and sends
 * read receipts through ImClientCommandImpl. Messages are paged newest-first by nettime and
 * reversed for display, and unread state is stored as the text '1' or '0'. Marking messages read
 * clears the flag in the database and, for non-voice messages, sends receipts to the given user
 * id; markConversationMessagesRead sends them on an AsyncTask thread. IMConversationUtils calls
 * into this class when a conversation is deleted, marked read or counted, and IMMultiMsgTransMgr
 * uses it to load messages and change their status.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IMMessageUtils {

    /**
     * 发送已读消息回执
     * @param chatId
     * @param messageIds
     */
    public static void sendReadReceipts(String chatId, List<String> messageIds) {
        // Nothing is sent for an empty chat id or a null or empty id list.
        if (TextUtils.isEmpty(chatId) || messageIds == null || messageIds.size() <= 0) {
            return;
        }
        ImClientCommandImpl.getInstance().sendReadReceipts(AbstractBasicApplication.app, chatId, messageIds, null, null);
    }

    public static IMMessage createCmdMessage(String msgId, final IMMessage.ChatType type,
                                             String cmd, String conversationId, long sendTime) {
        // Command messages are saved as already read, with localTime 0, so their local time
        // becomes the current time.
        return createAndSaveMessage(msgId, type, cmd, conversationId, 0, sendTime, false);
    }

    public static IMMessage createAndSaveMessage(final String msgId, final IMMessage.ChatType type,
                                          final String content, String conversationId, long localTime,
                                          long nettTime, boolean unread) {
        IMMessage msg = new IMMessage();
        // A null msgId gets a fresh GUID; a given id is reused, and insertReplace then writes over
        // any row with that id.
        msg.setId(msgId == null? StringUtils.generateGuid():msgId);
        msg.setChatType(type);
        msg.setContent(content);
        msg.setConversationId(conversationId);
        // Non-positive times mean not given: local time falls back to now and net time falls back
        // to the local time. Example: localTime 0 and nettTime 0 give both fields the same current
        // timestamp.
        if (localTime > 0) {
            msg.setTime(localTime);
        } else {
            msg.setTime(System.currentTimeMillis());
        }
        msg.setUnread(unread);
        // Type is set to CMD whatever the content is.
        msg.setType(IMMessage.Type.CMD);
        if (nettTime > 0) {
            msg.setNetTime(nettTime);
        } else {
            msg.setNetTime(msg.getTime());
        }

        DbOperations.insertReplace(msg);

        return msg;
    }

    public static void deleteConversationMessages(String conversationId) {
        // Rows go first; then the image, audio and location folders named after the conversation
        // id are emptied and removed.
        DbOperations.execSql("delete from im_message where conversationid = ?", new Object[]{ conversationId });
        String dirPath = ImFilePaths.imMsgImageDir + File.separator + conversationId;
        File file = new File(dirPath);
        FileUtil.clearDirectory(file);
        FileUtil.deleteFile(file);
        dirPath = ImFilePaths.imMsgAudioDir + File.separator + conversationId;
        file = new File(dirPath);
        FileUtil.clearDirectory(file);
        FileUtil.deleteFile(file);
        dirPath = ImFilePaths.imMsgLocationDir + File.separator + conversationId;
        file = new File(dirPath);
        FileUtil.clearDirectory(file);
        FileUtil.deleteFile(file);
    }

    public static void deleteMessage(Context context, IMMessage msg) {
        String messageId = msg.getId();
        IMMessage.Type type = msg.getType();
        // Image and voice content is the local file path itself; location and video content is
        // JSON whose file paths are read and deleted before the row.
        if (type == IMMessage.Type.IMAGE || type == IMMessage.Type.VOICE) {
            String filePath = msg.getContent();
            FileUtil.deleteFile(new File(filePath));
        } else if (type == IMMessage.Type.LOCATION) {
            PoiInfo locationInfo = JsonUtils.fromJson(msg.getContent(), PoiInfo.class);
            String image = locationInfo.getThumbnail();
            if (!TextUtils.isEmpty(image)) {
                FileUtil.deleteFile(new File(image));
            }
        } else if (type == IMMessage.Type.VIDEO) {
            IMMessageFile file = JsonUtils.fromJson(msg.getContent(), IMMessageFile.class);
            String url = file.getUrl();
            // The video file is deleted only when linkDelete is set, which IMMultiMsgTransMgr does
            // after a download; the thumbnail is removed whenever one is present.
            if (file.isLinkDelete() && !TextUtils.isEmpty(url)) {
                FileUtil.deleteFile(new File(url));
            }
            String coverImage = file.getThumbnail();
            if (!TextUtils.isEmpty(coverImage)) {
                FileUtil.deleteFile(new File(coverImage));
            }
        }
        deleteMessageById(context, messageId);
    }

    public static void deleteMessageById(Context context, String messageId) {
        DbOperations.execSql("delete from im_message where id = ?", new Object[] { messageId });
    }


    public static List<IMMessage> getMessagesPage(String conversationId, int limit, int offset) {
        // Takes the newest limit rows by nettime after skipping offset rows, then reverses them so
        // the page runs oldest to newest. Example: limit 20 and offset 0 give the latest 20
        // messages in time order.
        List<IMMessage> data = DbOperations.queryList(IMMessage.class,
                "select * from im_message where conversationid=? order by nettime desc limit ? offset ?",
                new String[] { conversationId, "" + limit, "" + offset });
        Collections.reverse(data);
        return data;
    }

    public static int getUnreadCount(String conversationId) {
        try {
            Map<String, String> obj = DbOperations.getUniqueMap("select count(*) count from im_message where conversationid = ? and unread = '1'",
                    new String[]{conversationId});
            // No row or any exception gives 0.
            if (obj != null) {
                return NumberUtil.parseInt(obj.get("count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static IMMessage getLastMessage(Context context, String conversationId) {
        return DbOperations.queryObject(IMMessage.class, "select * from im_message where conversationid = ? order by nettime desc limit 1 offset 0",
                new String[]{conversationId});
    }

    public static IMMessage getMessageById(String msgId) {
        return DbOperations.queryObject(IMMessage.class, "select * from im_message where id=?", new String[]{msgId});
    }

    /**
     * Returns an empty string when no user matches the sender's mobile.
     */
    public static String getSenderIcon(IMMessage msg) {
        IMUser user = ImUserHelper.getUserByMobile(msg.getFromId());
        if (user == null) {
            return "";
        }
        return user.getUserIcon();
    }

    /**
     * Before counting, deletes messages whose conversation row no longer exists, so the total
     * covers only existing conversations and this read also writes to the database.
     */
    public static int getTotalUnreadCount() {
        // 删除孤儿消息
        DbOperations.execSql("delete from im_message where conversationid not in (select id from im_conversation)", null);
        // 获取总的未读消息
        Map<String, String> obj = DbOperations.getUniqueMap("select count(*) count from im_message where unread = '1'", null);

        if (obj != null) {
            return NumberUtil.parseInt(obj.get("count"));
        }

        return 0;
    }

    public static void markConversationMessagesRead(final String toUserId, String conversationId) {
        // With an empty toUserId no receipts are sent, but the messages are still marked read
        // below.
        if (!TextUtils.isEmpty(toUserId)) {
            // The unread list is read before the update clears the flags, so the receipt ids are
            // captured first; voice messages are left out of receipts but still marked read.
            final List<IMMessage> unreadMessages = DbOperations.queryList(IMMessage.class,
                    "select * from im_message where unread = '1' and conversationid = ? and type <> 'VOICE'",
                    new String[]{conversationId});
            if (!unreadMessages.isEmpty()) {
                // 发送已读消息回执，语音消息除外
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ids are gathered on the background thread from the list captured before
                        // the update.
                        List<String> messageIds = new ArrayList<>();
                        for (IMMessage unreadMessage : unreadMessages) {
                            messageIds.add(unreadMessage.getId());
                        }
                        sendReadReceipts(toUserId, messageIds);
                    }
                });
            }
        }
        // Runs at once, without waiting for the receipt task.
        DbOperations.execSql("update im_message set unread = '0' where unread = '1' and conversationid = ?", new Object[] { conversationId });
    }

    public static void markMessageRead(final String toUserId, IMMessage message) {
        String messageId = message.getId();
        IMMessage.Type type = message.getType();

        // 发送已读回执，语音消息除外
        if (message.getChatType() == IMMessage.ChatType.Chat && type != IMMessage.Type.VOICE) {
            List<String> messageIds = new ArrayList<>();
            messageIds.add(messageId);
            sendReadReceipts(toUserId, messageIds);
        }

        // The row is marked read whatever the chat type or message type; only the receipt depends
        // on them.
        DbOperations.execSql("update im_message set unread = '0' where unread = '1' and id = ?", new Object[] { messageId });
    }

    public static void markMessagesRead(final String toUserId, List<IMMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>();
        List<String> messageIds = new ArrayList<>();
        // Only received messages are marked read, and receipts go only to the single-chat,
        // non-voice ones among them. Example: a received group image is marked read but gets no
        // receipt.
        for (IMMessage message : messages) {
            // 只处理接收到的消息
            if (message.getDirect() == IMMessage.Direct.RECEIVE) {
                params.add(new Object[] { message.getId() });
                // 只发送单聊中非语音类消息
                if (message.getChatType() == IMMessage.ChatType.Chat && message.getType() != IMMessage.Type.VOICE) {
                    messageIds.add(message.getId());
                }
            }
        }

        // 批量修改已读
        DbOperations.execSimpleMultiSqls("update im_message set unread = '0' where unread = '1' and id = ?", params);

        // Receipts for the whole batch go out in one call after the database update.
        if (!messageIds.isEmpty()) {
            sendReadReceipts(toUserId, messageIds);
        }
    }

    public static void updateMessageStatus(Context context, String id, IMMessage.Status status) {
        // IMMultiMsgTransMgr uses this to move messages through the SUSPEND, INPROGRESS and FAIL
        // states.
        DbOperations.execSql("update im_message set status = ? where id = ?",
                new Object[] { status, id });
    }

}
