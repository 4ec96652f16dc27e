/*
 * Holds one chat conversation, stored as a row of im_conversation with id, name, type, associated
 * id, unread count, level, time and availability. Fields without annotations (allCmdMsg, icon and
 * the message list) are kept only in memory. The message list is built lazily, either by
 * addMessage, by setMessages, or by getLastMessage, which loads the latest stored message through
 * IMMessageUtils. Parcelling carries only the id, type, associated id, unread count and messages,
 * so name, level, time, availability and icon are reset to defaults on the receiving side.
 */
package com.lorsavio.lib.im.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.database.DbOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = IMConversation.TABNAME)
public class IMConversation implements Parcelable, Serializable {

	public static final String TABNAME ="im_conversation";

	/**
	 * 顶部层级
	 */
	public static final int LEVEL_TOP = 1;

	/**
	 * 一般层级
	 */
	public static final int LEVEL_NORMAL = 10;
	
	/**
	 * 根据相关id获取回话
	 * @param aId
	 * @return
	 */
	public static IMConversation getConversation(String aId) {
		// The lookup uses the associatedid column, meaning the peer for a single chat or the group
		// id for a group chat, and not the conversation id.
		return DbOperations.query(IMConversation.class, "associatedid", aId);
	}

	@DatabaseField(columnName = "id", id = true)
	private String conversationId;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "type")
	private Type type;

	//单聊会话的对方用户名，群聊会话的群id
	@DatabaseField(columnName = "associatedid")
	private String associatedId;

	//会话对应未读消息数
	@DatabaseField(columnName = "unreadmsgcount")
	private int unreadMsgCount = 0;

	//层级
	@DatabaseField(columnName = "level")
	private int level = LEVEL_NORMAL;

	@DatabaseField(columnName = "time")
	private long lastOptime;
	
	@DatabaseField(columnName = "available")
	private boolean available = true;//会话可用------目前用来是否显示该条会话，false不显示，true显示
	
	/**
	 * This flag is only stored by its setter; nothing in this class computes it from the messages.
	 */
	private boolean allCmdMsg = false;
	
	private String icon;

	private List<IMMessage> messages;

	private static final long serialVersionUID = -738828223929571707L;

	/**
	 * 是否全是静默消息
	 * @return
	 */
	public boolean isAllCmdMsg() {
		return allCmdMsg;
	}

	public IMConversation() {

	}
	public void addMessage(IMMessage msg) {
		if (this.messages == null) {
			messages = new ArrayList<IMMessage>();
		}
		messages.add(msg);
	}


	public String getAssociatedId() {
		return associatedId;
	}

	public String getIcon(){
		return icon;
	}

	public String getId() {
		return conversationId;
	}

	/**
	 * When the list is empty, the stored last message is fetched once and cached in the list even
	 * if it is null. Later calls then return that cached element, and getLastUnCmdMessage skips a
	 * cached null.
	 */
	public IMMessage getLastMessage(Context context) {

		if(messages==null){
			messages = new ArrayList<>();
		}

		if(messages.isEmpty()){
			IMMessage lastMsg = IMMessageUtils.getLastMessage(context, conversationId);
			messages.add(lastMsg);
			return lastMsg;
		}

		return messages.get(messages.size()-1);
	}
	
	public long getLastOptime() {
		return lastOptime;
	}

	/**
	 * 得到最后一条业务消息, 跳过所有的静默消息
	 * 如果没有消息了返回null
	 * @return
	 */
	public IMMessage getLastUnCmdMessage() {
		if(messages==null || messages.isEmpty()){
			return null;
		}
		int count = messages.size();

		//找到最后一条非静默消息
		for (int i = count - 1; i >= 0; i--) {
			IMMessage msg = messages.get(i);
			if(msg == null){//如果消息被删除，在查询时可能会造成list中存在空值
				continue;
			}
			if(IMMessage.Type.CMD == msg.getType()){
				continue;
			}

			return msg;
		}

		return null;
	}
	
	public int getLevel() {
		return level;
	}

	/**
	 * This needs the message list to exist; call addMessage, setMessages or getLastMessage first.
	 * getMsgCount has the same requirement.
	 */
	public IMMessage getMessage(int position) {
		return messages.get(position);
	}

	public List<IMMessage> getMessages() {
		return messages;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * 是否全是静默消息
	 * @param allCmdMsg
	 */
	public void setAllCmdMsg(boolean allCmdMsg) {
		this.allCmdMsg = allCmdMsg;
	}

	public void setAssociatedId(String associatedId) {
		this.associatedId = associatedId;
	}
	
	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setLastOptime(long lastOptime) {
		this.lastOptime = lastOptime;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public void setMessages(List<IMMessage> messageList) {
		this.messages = messageList;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setUnreadMsgCount(int count) {
		this.unreadMsgCount = count;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(conversationId);
		dest.writeString(type.name());
		dest.writeString(associatedId);
		dest.writeInt(unreadMsgCount);
		dest.writeList(messages);
	}

	public static final Creator<IMConversation> CREATOR = new Creator<IMConversation>() {
		@Override
		public IMConversation createFromParcel(Parcel source) {
			IMConversation temp = new IMConversation();
			temp.setId(source.readString());
			// This reads back the enum name written by writeToParcel, so renaming a Type constant
			// breaks parcels written with the old name.
			temp.setType(Type.valueOf(source.readString()));
			temp.setAssociatedId(source.readString());
			temp.setUnreadMsgCount(source.readInt());
			temp.setMessages(source.readArrayList(IMConversation.class.getClassLoader()));
			return temp;
		}

		@Override
		public IMConversation[] newArray(int size) {
			return new IMConversation[size];
		}
	};

	public enum Type {
		NORMAL,//普通单聊
		GROUP,//群聊
		ANNOUNCEMENT,//公告会话
		PAYMENTDATE,//发薪日会话
		CUSTOMER//客服会话
		;
		
		/**
		 * Only NORMAL and GROUP map to a message chat type. ANNOUNCEMENT, PAYMENTDATE and CUSTOMER
		 * return null, so callers must handle null.
		 */
		public IMMessage.ChatType getMessageChatType(){
		    if(this == NORMAL){
		        return IMMessage.ChatType.Chat;
		    }else if(this == GROUP){
		        return IMMessage.ChatType.GroupChat;
		    }
		    return null; 
		}
	}
}
