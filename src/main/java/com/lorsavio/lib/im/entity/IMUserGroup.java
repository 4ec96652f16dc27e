package com.lorsavio.lib.im.entity;

import com.lorsavio.lib.tool.bean.IMUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组/命令消息的处理结果: what a command message (ADD_GROUP, ADD_GROUPMEMBERS, REMOVE_GROUPMEMBER,
 * EXIT_GROUP, RENAME_GROUP, MESSAGE_READ, MODIFY_USER_PHOTO, WITHDRAW_MSG) or a local group
 * operation changed, handed to the ImMessageListener callbacks. cmdCode names the command; message
 * is the tip message to show in the conversation; linkUser is the member the command is about and
 * linkMembers the members added; content carries the command's payload (read message ids, a photo
 * url, a withdrawn message id).
 */
public class IMUserGroup implements Serializable {

    private static final long serialVersionUID = 5436905210684577830L;

    private String cmdCode;
    private String conversationId;
    private IMMessage message;
    private String content;
    private String fromUser;
    private String toUser;
    private String groupName;
    private IMGroup linkGroup;
    private IMUser linkUser;
    private List<IMUser> linkMembers;

    /**
     * True while the tip message should be appended to an open chat. Offline batches are stored in
     * bulk and clear it, so the chat screen does not add those messages a second time.
     */
    private boolean addMsg = true;

    /**
     * Null users are skipped.
     */
    public void addLinkMember(IMUser user) {
        if (user == null) {
            return;
        }
        if (linkMembers == null) {
            linkMembers = new ArrayList<>();
        }
        linkMembers.add(user);
    }

    public String getCmdCode() {
        return cmdCode;
    }

    public String getContent() {
        return content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Never null: with no members added it is an empty list.
     */
    public List<IMUser> getLinkMembers() {
        if (linkMembers == null) {
            linkMembers = new ArrayList<>();
        }
        return linkMembers;
    }

    public IMUser getLinkUser() {
        return linkUser;
    }

    public IMMessage getMessage() {
        return message;
    }

    public String getToUser() {
        return toUser;
    }

    public boolean isAddMsg() {
        return addMsg;
    }

    public void setAddMsg(boolean addMsg) {
        this.addMsg = addMsg;
    }

    public void setCmdCode(String cmdCode) {
        this.cmdCode = cmdCode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLinkGroup(IMGroup linkGroup) {
        this.linkGroup = linkGroup;
    }

    public void setLinkUser(IMUser linkUser) {
        this.linkUser = linkUser;
    }

    public void setMessage(IMMessage message) {
        this.message = message;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }
}
