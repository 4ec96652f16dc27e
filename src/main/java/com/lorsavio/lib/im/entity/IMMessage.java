/*
 * Holds one chat message, stored as a row of im_message. New messages default to TEXT, CREATE,
 * Chat and unread. toUserId and chatTypeAccept have no column annotation, so they live only in
 * memory. getMessageDigest and initReadIconView turn a message into list-preview text and a read
 * label. The nested enums describe status, direction, content type and chat type. ChatType
 * converts to and from the integer remark form and to IMConversation.Type.
 */
package com.lorsavio.lib.im.entity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.common.util.ImUserHelper;

import java.io.Serializable;

@DatabaseTable(tableName = IMMessage.TABNAME)
public class IMMessage implements Serializable {
    public static final String TABNAME = "im_message";

    @DatabaseField(columnName = "id", id = true)
    private String messageId;

    @DatabaseField(columnName = "direct")
    private Direct direct;

    @DatabaseField(columnName = "type")
    private Type type = Type.TEXT;

    @DatabaseField(columnName = "time")
    private long time;

    @DatabaseField(columnName = "nettime")
    private long netTime;

    @DatabaseField(columnName = "fromid")
    private String fromId;

    @DatabaseField(columnName = "toid")
    private String toId;

    @DatabaseField(columnName = "status")
    private Status status = Status.CREATE;

    @DatabaseField(columnName = "chattype")
    private ChatType chatType = ChatType.Chat;

    @DatabaseField(columnName = "conversationid")
    private String conversationId;

    //消息内容
    @DatabaseField(columnName = "content")
    private String content;
    
    //消息是否已经成功送达
    @DatabaseField(columnName = "isdelivered")
    private boolean delivered = false;
    
    //消息是否被接收取
    @DatabaseField(columnName = "isacked")
    private boolean acked = false;
    
  //是否为未读消息
    @DatabaseField(columnName = "unread")
    private boolean unread = true;
    
    //是否为未读发送的“消息”
    @DatabaseField(columnName = "unread_send")
    private boolean unreadSend;
    
    private String toUserId;
    
    /**
     * This value is only stored and returned; nothing here converts it to a ChatType.
     */
    private int chatTypeAccept;

    /**
     * Media types map to fixed labels, while TEXT and CMD return the raw content, which may be
     * null. NOTICE returns the empty string. FILE sets its label and then reaches default, which
     * only breaks, so the label is kept. A null type makes the switch throw NullPointerException.
     */
    public static String getMessageDigest(IMMessage message) {
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // 位置消息
                digest = "[位置]";
                break;
            case IMAGE: // 图片消息
                digest = "[图片]";
                break;
            case VOICE:// 语音消息
                digest = "[语音]";
                break;
            case VIDEO: // 视频消息
                digest = "[视频]";
                break;
            case TEXT: // 文本消息
            case CMD:
                digest = message.getContent();
                break;
            case FILE: //普通文件消息
                digest = "[文件]";
            default:
                break;
        }
        return digest;
    }

    /**
     * The name is resolved from fromId through ImUserHelper.
     */
    public String fetchFromerName(Context context) {
        return ImUserHelper.getNameByMobile(this.fromId);
    }
    
    public ChatType getChatType() {
        return chatType;
    }
    
    public int getChatTypeAccept() {
        return chatTypeAccept;
    }

    public String getContent() {
        return content;
    }

    /**
     * 获取消息所在会话id
     * @return
     */
    public String getConversationId() {
        return conversationId;
    }

    public Direct getDirect() {
        return direct;
    }

    /**
     * 获取消息发送者id,这里可以是多终端id
     * @return
     */
    public String getFromId() {
        return fromId;
    }

    /**
     * 获取消息id
     * @return
     */
    public String getId() {
        return messageId;
    }

    public long getNetTime() {
        return netTime;
    }

    public long getShowTime() {
        // A netTime of 0 is read as unset, so display falls back to the local time. For example,
        // netTime 0 and time 1000 give 1000, while netTime 2000 gives 2000.
        return netTime == 0 ? time : netTime;
    }

    public Status getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    /**
     * 获取消息接收者id,这里可以是多终端id
     * 单聊消息，此值为对方聊天用户id
     * 群聊消息，此值为对方聊天所在群组id
     * 其余类型消息，此值无意义
     * @return
     */
    public String getToId() {
        return toId;
    }
    
    public String getToUserId(){
        return toUserId;
    }

    public Type getType() {
        return type;
    }

    /**
     * Group messages hide the label. A single-chat message shows "未读" while unreadSend is true and
     * "已读" otherwise.
     */
    public void initReadIconView(TextView tv) {
        if (this.chatType != ChatType.Chat) {
            tv.setVisibility(View.GONE);
            return;
        }
        if (this.unreadSend) {
            tv.setText("未读");
        } else {
            tv.setText("已读");
        }
        tv.setVisibility(View.VISIBLE);
    }

    public boolean isAcked() {
        return acked;
    }
    

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isUnread() {
        return unread;
    }
    
    public boolean isUnread_send() {
        return unreadSend;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setChatTypeAccept(int chatTypeAccept) {
        this.chatTypeAccept = chatTypeAccept;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public void setFromId(String userId) {
        this.fromId = userId;
    }

    public void setId(String id) {
        this.messageId = id;
    }

    public void setNetTime(long netTime) {
        this.netTime = netTime;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
    
    public void setTime(long time) {
        this.time = time;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
    
    public void setUnread_send(boolean unread_send){
        this.unreadSend = unread_send;
    }

    private static final long serialVersionUID = -6376197936748463012L;

    /**
     * 消息状态
     */
    public enum Status {
        SUCCESS,
        FAIL,
        INPROGRESS,
        CREATE,
        SUSPEND
    }

    /**
     * 相对于客服端的消息种类
     */
    public enum Direct {
        /**
         * 发送消息
         */
        SEND,
        /**
         * 接收消息
         */
        RECEIVE
    }

    /**
     * 消息类别
     */
    public enum Type {
        /**
         * 文本
         */
        TEXT,
        /**
         * 图像
         */
        IMAGE,
        /**
         * 视频
         */
        VIDEO,
        /**
         * 位置
         */
        LOCATION,
        /**
         * 语音
         */
        VOICE,
        /**
         * 文件
         */
        FILE,
        /**
         * 命令消息
         */
        CMD,

        /**
         * 公告
         */
        NOTICE
    }

    public enum ChatType {
        /**
         * 普通聊天
         */
        Chat,
        /**
         * 组聊天
         */
        GroupChat;

        /**
         * Only 0 gives Chat; every other value, such as 1, 2 or -1, gives GroupChat.
         */
        public static ChatType getChatType(int remarkType) {
            return  remarkType == 0 ? Chat : GroupChat;
        }

        /**
         * 消息对应的会话类型
         * @return
         */
        public IMConversation.Type getConversationType() {
            // This is the inverse of IMConversation.Type.getMessageChatType for NORMAL and GROUP.
            return this == Chat ? IMConversation.Type.NORMAL : IMConversation.Type.GROUP;
        }

        /**
         * This matches getChatType(int): Chat gives 0 and GroupChat gives 1, so both values
         * round-trip.
         */
        public int getRemarkNum() {
            return this == Chat ? 0 : 1;
        }
    }
}
