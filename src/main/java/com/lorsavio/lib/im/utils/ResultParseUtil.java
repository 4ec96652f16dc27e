/*
 * Turns server JSON for instant messages into local message, group and conversation records,
 * stores them, acknowledges their ids to the server and notifies listeners. handleReceivedMessage
 * takes one live message, while handleChatMessages and handleGroupMessages take a batch of unread
 * messages for one peer or group and pass it to handleConversationMessages. Every path goes
 * through parseMessage. For command messages it routes by code through parseCmdMessage to a
 * per-command parser that may update the database and returns an IMUserGroup. For other types it
 * builds an IMMessage and downloads image, voice, location and video-thumbnail media into
 * per-conversation folders. Each event reaches the handler on the calling thread first and is then
 * posted to every registered listener on the main thread via postToMain.
 */
package com.lorsavio.lib.im.utils;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMGroup;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.entity.ParseResult;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息解析帮助类
 */
public class ResultParseUtil {

	
	/**
	 * 确认并保存消息
	 * @param message
	 */
	private static void ackAndSaveMessage(final ImMessageHandler handler, IMMessage message){
		// A null message is skipped. This happens for commands whose parser builds no message,
		// such as read receipts and photo changes. The ack is posted to the main thread and
		// wrapped in try/catch. The message row is written only when it has a non-empty
		// conversation id, so a message without a conversation is acknowledged but never stored.
		if(message != null){
			List<String> messageIds = new ArrayList<>();
			messageIds.add(message.getId());
			// Captured before posting because the runnable runs later and must not depend on the
			// message object.
			final int chatType = message.getChatTypeAccept();
			handler.postToMain(new Runnable() {
				@Override
				public void run() {
					try {
						ImClientCommandImpl.getInstance().queryChatIds(AbstractBasicApplication.app, chatType, messageIds, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The conversation time is refreshed only after the message row has been written.
			String conversationId = message.getConversationId();
			if(!TextUtils.isEmpty(conversationId)){
				DbOperations.insertReplace(message);
				IMConversationUtils.updateConversationTime(AbstractBasicApplication.app, conversationId);
			}
		}
	}
	
	/**
	 * 确认消息
	 * @param chattype
	 * @param list
	 * @param handler
	 */
	private static void ackMessages(final int chattype,final List<String> list, Handler handler){
		// With no Handler the ack runs on the calling thread and any exception reaches the caller.
		// With a Handler it is posted and exceptions are only printed.
		if(handler == null){
			ImClientCommandImpl.getInstance().queryChatIds(AbstractBasicApplication.app, chattype, list, null, null);
		} else {
			handler.post(new Runnable() {	
				@Override
				public void run() {
					try {
						ImClientCommandImpl.getInstance().queryChatIds(AbstractBasicApplication.app, chattype, list, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
	}
	
	/**
	 * 解析消息
	 * @param jsonObj
	 * @param fromMobile
	 * @param groupId
	 * @param conversationId
	 * @param forcedChatType
	 * @param ackIdList
	 * @param isUnread
	 */
	public static ParseResult parseMessage(JSONObject jsonObj, String fromMobile, String groupId,String conversationId, IMMessage.ChatType forcedChatType, List<String> ackIdList, boolean isUnread){
		// Returns null for null input, for a command without a "content" object, for an unknown
		// sender, for a group whose detail cannot be fetched or parsed, for an own one-to-one
		// message whose target user is unknown, or on any exception. On success the id is appended
		// to ackIdList, so callers acknowledge only messages that parsed.
		if(jsonObj != null){
			try{
				String id = jsonObj.getString("id");
				// An unknown or missing "type" makes valueOf throw, and the outer catch then turns
				// the message into a null result.
				IMMessage.Type messageType = IMMessage.Type.valueOf(jsonObj.getString("type"));
				// getIntValue yields 0 when "chatType" is absent.
				int chatTypeValue = jsonObj.getIntValue("chatType");
				ParseResult parseResult = new ParseResult();
				parseResult.setType(messageType);
				// The command parser runs its database side effects here. A null group is still
				// returned and its id still acked, so unrecognised or failed commands are
				// acknowledged anyway.
				if(messageType == IMMessage.Type.CMD){//接收到命令消息
					JSONObject contentObj = jsonObj.getJSONObject("content");
					if(contentObj != null){
						String cmdCode = contentObj.getString("code");
						JSONObject paramObj = contentObj.getJSONObject("param");
						IMUserGroup group = parseCmdMessage(id, cmdCode, paramObj);
						parseResult.setGroup(group);
						if(ackIdList != null){
							ackIdList.add(id);
						}
						return parseResult;
					}
				} else {
					IMMessage message = new IMMessage();
					message.setId(id);
					message.setChatTypeAccept(chatTypeValue);
					// Messages built from server data start out marked delivered and acked.
					message.setDelivered(true);
					message.setAcked(true);
					
					String fromUser = jsonObj.getString("fromUser");
					
					// Messages whose fromUser equals the current user id are stored as sent and
					// are never unread.
					boolean isFromMine = fromUser!=null && fromUser.equals(BaseApplication.getCurrentUserId());
					if(isFromMine){
						message.setDirect(IMMessage.Direct.SEND);
						message.setUnread(false);
						message.setUnread_send(true);
					} else {
						message.setDirect(IMMessage.Direct.RECEIVE);
						message.setUnread(!isUnread);
						message.setUnread_send(false);
					}
					
					// Batch callers pass the peer's mobile for one-to-one batches, and it
					// overrides the JSON field. Group batches pass null, so each message's own
					// fromUserMobile is used.
					String mFromMobile = fromMobile == null ? jsonObj.getString("fromUserMobile") : fromMobile;
					IMUser fromUserInfo = ImUserHelper.getUserByMobile(mFromMobile);
					// An unknown sender drops the message with no ack.
					if(fromUserInfo == null){//用户信息不存在
						return null;
					}
					message.setFromId(mFromMobile);
					message.setStatus(IMMessage.Status.SUCCESS);
					// "time" must be present. getLong returns a boxed Long, and unboxing a missing
					// value throws into the outer catch.
					long netTime = jsonObj.getLong("time");
					message.setNetTime(netTime);
					
					IMMessage.ChatType messageChatType = null;
					
					// A chat type forced by a batch caller wins over the JSON "chatType" code.
					if(forcedChatType == null){
						int code = jsonObj.getIntValue("chatType");
						messageChatType = IMMessage.ChatType.getChatType(code);
					} else {
						messageChatType = forcedChatType;
					}
					
					message.setChatType(messageChatType);
					message.setType(messageType);
					
					String target = null;
					String myMobile = DbEditor.INSTANCE.getString("mobile","");
					// For one-to-one messages the target is the recipient. For groups it is the
					// group id, taken from the caller when given, otherwise from "target".
					if(messageChatType == IMMessage.ChatType.Chat){// 个人消息
						target = jsonObj.getString("target");//消息接收者,可能是单个用户
					} else {// 群消息
						if(groupId == null){
							target = jsonObj.getString("target");
						} else {
							target = groupId;
						}
						// The group is fetched only for live messages, where groupId is null, and
						// only when it is unknown locally. The conversation id returned by
						// saveGroup then replaces the one passed in.
						if(groupId == null && IMGroupHelper.getGroup(target)==null){
							NetPostMgr.ResponseInfo resInfo = ImClientCommandImpl.getInstance().queryGroupDetail(AbstractBasicApplication.app,target,null,true,null);
							if(resInfo == null || resInfo.getState() != 1){
								return null;
							}
							IMGroup group = parseGroup(resInfo.getMsg());
							if(group == null){
								return null;
							}
							conversationId = IMGroupHelper.saveGroup(AbstractBasicApplication.app, target, group.getMembers(), myMobile, group.getCreator(), group.getName(), false, conversationId, true, group.getCreateTime());
						}
					}
					
					message.setToId(target);
					
					// The conversation key depends on the case. A received one-to-one message uses
					// the sender's mobile. An own one-to-one message uses the target user's
					// mobile, so a message sent to guid G whose mobile is B joins the same
					// conversation as B's messages. A group message uses the group id.
					if(conversationId == null){
						String conversationIdFlag = mFromMobile;
						if(messageChatType == IMMessage.ChatType.Chat){// 个人消息
							if(isFromMine){//本人发的消息
								IMUser targetUser = ImUserHelper.getUserByGuid(target);
								if(targetUser == null){
									return null;
								}
								conversationIdFlag = targetUser.getMobile();
							}
						} else {
							conversationIdFlag = target;
						}
						conversationId = IMConversationUtils.getOrCreateConversationId(conversationIdFlag,message.getChatType().getConversationType(), null);
					}
					
					message.setConversationId(conversationId);
					
					// The raw content string is stored as is, except for the media types below,
					// which rewrite it.
					String messageContent = jsonObj.getString("content");
					
					// The remote URL in "name" is downloaded to imMsgImageDir/<conversationId>
					// under a new guid. "name" then holds the returned local path, and "url" keeps
					// the original address.
					if(messageType == IMMessage.Type.IMAGE){//接收到的是图片类型
						JSONObject contentObj = JSON.parseObject(messageContent);
						String url =  contentObj.getString("name");
						String savePath = ImFilePaths.imMsgImageDir + File.separator + conversationId;
						String localPath = DownloadUtil.downloadUriToDir(Uri.parse(url), savePath, StringUtils.generateGuid());
						contentObj.put("name",localPath);
						contentObj.put("url",url);
						messageContent = contentObj.toJSONString();
					} else if(messageType == IMMessage.Type.VOICE){
						JSONObject contentObj = JSON.parseObject(messageContent);
						String savePath = ImFilePaths.imMsgAudioDir + File.separator + conversationId;
						String url =  contentObj.getString("name");
						message.setStatus(IMMessage.Status.CREATE);
						url = DownloadUtil.downloadUriToDir(Uri.parse(url), savePath, StringUtils.generateGuid());
						contentObj.put("name", url);
						messageContent = contentObj.toJSONString();
					} else if(messageType == IMMessage.Type.LOCATION){
						PoiInfo poiInfo = JsonUtils.fromJson(messageContent, PoiInfo.class);
						String url = poiInfo.getThumbnail();
						if(!TextUtils.isEmpty(url)){
							String savePath = ImFilePaths.imMsgLocationDir + File.separator + conversationId;
							poiInfo.setThumbnail(DownloadUtil.downloadUriToDir(Uri.parse(url), savePath, StringUtils.generateGuid()));
							poiInfo.setThumbnailUrl(url); 
							messageContent = JsonUtils.toJsonString(poiInfo);
						}
					} else if(messageType == IMMessage.Type.FILE){
						if(isFromMine){
							message.setStatus(IMMessage.Status.SUCCESS);
						} else {
							message.setStatus(IMMessage.Status.CREATE);
						}
					}else if(messageType == IMMessage.Type.VIDEO){
						message.setStatus(IMMessage.Status.CREATE);
						IMMessageFile messageFile = JsonUtils.fromJson(messageContent, IMMessageFile.class);
						String thumb = messageFile.getThumbnail();
						if(!TextUtils.isEmpty(thumb)){
							String mVideoSaveDir = ImFilePaths.imMsgVideoThumbDir + File.separator + conversationId;
							messageFile.setThumbnail(DownloadUtil.downloadUriToDir(Uri.parse(thumb), mVideoSaveDir, StringUtils.generateGuid()));
							messageFile.setThumbnailUrl(thumb);
						}
						messageContent = JsonUtils.toJsonString(messageFile);
					}
					message.setContent(messageContent);
					
					// The local time is the parse time. netTime falls back to it when the server
					// sent zero or a negative value.
					long now = System.currentTimeMillis();
					message.setTime(now);
					
					if(message.getNetTime() <= 0){
						message.setNetTime(now);
					}
					
					parseResult.setMessage(message);
					
					if(ackIdList != null){
						ackIdList.add(id);
					}
					return parseResult;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * 调度命令类消息
	 * @param handler 消息处理对象
	 * @param detail 命令消息对象
	 */
	private static void dispatchCmdMessage(final ImMessageHandler handler, final IMUserGroup detail){
		// Each known code calls one handler callback directly, then posts a runnable that calls
		// the same callback on every listener on the main thread. handler must be non-null, a null
		// detail is ignored, and an unknown code is only logged. The callback used for each code
		// is fixed by its branch below.
		DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "准备处理命令类消息");
		if(detail == null){
			return;
		}
		
		String cmdCode = detail.getCmdCode();
		if("EXIT_GROUP".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理退出群组消息");
			handler.onGroupMemberAdded(detail);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupMemberAdded(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
		} else if("ADD_GROUPMEMBERS".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理添加群组成员消息");
			
			handler.onGroupDismissed(detail);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupDismissed(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
		} else if("REMOVE_GROUPMEMBER".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理移出群组成员消息");
			
			handler.onGroupCreated(detail);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupCreated(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else if("RENAME_GROUP".equals(cmdCode)){//修改群名称
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理群组改名消息");
			
			handler.onGroupUpdated(detail);
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupUpdated(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else if("MESSAGE_READ".equals(cmdCode)){//已读通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理已读消息通知");
			// The content is the raw "ids" JSON array string from parseMessageRead. The set
			// collapses duplicate ids, and null content gives an empty set.
			final HashSet<String> messageIds = new HashSet<>();
			String content = detail.getContent();
			if(content != null){
				List<String> contents = JSON.parseArray(content, String.class);
				messageIds.addAll(contents);
			}
			
			
			handler.onReadReceipt(detail.getFromUser(), detail.getToUser(), messageIds);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onReadReceipt(detail.getFromUser(), detail.getToUser(), messageIds);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else if("MODIFY_USER_PHOTO".equals(cmdCode)){//修改头像通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理修改头像通知");
			// Copied into final locals so the posted runnable sees the same values as the direct
			// handler call.
			final String fromUser = detail.getFromUser();
			final String icon = detail.getContent();
			
			
			handler.onNotifyInfo(fromUser, icon);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onNotifyInfo(fromUser, icon);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else if("ADD_GROUP".equals(cmdCode)){//新建组通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理新建组消息");
			
			handler.onGroupMemberRemoved(detail);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupMemberRemoved(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else if("WITHDRAW_MSG".equals(cmdCode)){//消息撤回命令
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "处理消息撤回消息");
			
			handler.onGroupInfoChanged(detail);
			
			
			handler.postToMain(new Runnable() {	
				@Override
				public void run() {
					try {
						for(ImMessageListener listener : handler.getListeners()){
							listener.onGroupInfoChanged(detail);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
		} else {
			DebugLog.logError(ResultParseUtil.class.getSimpleName(), "命令消息编码异常:" + cmdCode);
		}
		
	}
	
	/**
	 * 解析命令类消息
	 * @param id
	 * @param cmdCode
	 * @param paramObj
	 */
	private static IMUserGroup parseCmdMessage(String id,String cmdCode,JSONObject paramObj){
		// Routes a command code to its parser and stamps the code on the result, so
		// dispatchCmdMessage can route on it again. Parsers may already have changed the database
		// before returning. Unknown codes are logged and give null.
		DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "准备接收命令类消息");
		if("EXIT_GROUP".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到退出群组消息");
			IMUserGroup userGroup = parseExitGroup(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("EXIT_GROUP");
			}
			return userGroup;
		} else if("ADD_GROUPMEMBERS".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到添加群组成员消息");
			IMUserGroup userGroup = parseAddGroupMembers(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("ADD_GROUPMEMBERS");
			}
			return userGroup;
		} else if("REMOVE_GROUPMEMBER".equals(cmdCode)){
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到移出群组成员消息");
			IMUserGroup userGroup =  parseRemoveGroupMember(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("REMOVE_GROUPMEMBER");
			}
			return userGroup;
		} else if("RENAME_GROUP".equals(cmdCode)){//修改群名称
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到群组改名消息");
			IMUserGroup userGroup = parseRenameGroup(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("RENAME_GROUP");
			}
			return userGroup;
		} else if("MESSAGE_READ".equals(cmdCode)){//已读通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到已读消息通知");
			IMUserGroup userGroup = parseMessageRead(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("MESSAGE_READ");
			}
			return userGroup;
		} else if("MODIFY_USER_PHOTO".equals(cmdCode)){//修改头像通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到修改头像通知");
			IMUserGroup userGroup = parseModifyUserPhoto(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("MODIFY_USER_PHOTO");
			}
			return userGroup;
		} else if("ADD_GROUP".equals(cmdCode)){//新建组通知
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到新建组通知");
			IMUserGroup userGroup = parseNewGroup(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("ADD_GROUP");
			}
			return userGroup;
		} else if("WITHDRAW_MSG".equals(cmdCode)){//消息撤回命令
			DebugLog.logInfo(ResultParseUtil.class.getSimpleName(), "接收到消息撤回通知");
			IMUserGroup userGroup = parseWithdrawMessage(id, paramObj);
			if(userGroup != null){
				userGroup.setCmdCode("WITHDRAW_MSG");
			}
			return userGroup;
		} else {
			DebugLog.logError(ResultParseUtil.class.getSimpleName(), "命令消息编码异常:" + cmdCode);
		}
		return null;
	}
	
	/**
	 * 解析会话消息
	 * @param handler 消息对象
	 * @param conversationId 会话id
	 * @param associatedId 会话关联id
	 * @param chatType 
	 * @param countString 会话消息总数量
	 * @param messages 消息列表
	 * @param ackHandler
	 */
	private static void handleConversationMessages(final ImMessageHandler handler, final String conversationId,final String associatedId,IMMessage.ChatType chatType,String countString,JSONArray messages,Handler ackHandler){
		// A one-to-one batch is dropped silently unless the peer is known locally or is "SYSTEM".
		// Nothing is then acked or notified.
		if(chatType == IMMessage.ChatType.Chat){
			IMUser user = ImUserHelper.getUserByMobile(associatedId);
			if(user == null && !"SYSTEM".equals(associatedId)) {
				return;
			}
		}
		
		// An empty count becomes "0". The parsed count is used as the conversation's unread total.
		if(TextUtils.isEmpty(countString)){
			countString = "0";
		}
		int count = NumberUtil.parseInt(countString);
		final long now = System.currentTimeMillis();
		
		final IMConversation conversation = new IMConversation();
		conversation.setId(conversationId);
		conversation.setAssociatedId(associatedId);
		conversation.setType(chatType.getConversationType());
		conversation.setLastOptime(now);
		conversation.setUnreadMsgCount(count);
		
		final List<String> list = new ArrayList<>();
		List<IMMessage> result = new ArrayList<>();
		IMMessage msg;
		int reducible = 0;
		for(int i=0;i<messages.size();i++){
			JSONObject jsonObj = messages.getJSONObject(i);
			
			// For group batches associatedId is passed as the group id and the sender comes from
			// each message. For chat batches associatedId is passed as the sender mobile. The ids
			// of successful parses collect in list for the ack.
			ParseResult pr = parseMessage(jsonObj,(chatType == IMMessage.ChatType.GroupChat)?null:associatedId,(chatType == IMMessage.ChatType.GroupChat)?associatedId:null,conversationId,chatType,list, false);
			
			if(pr != null){
				IMMessage.Type messageType = pr.getType();
				// Command results are marked addMsg false. Only their notice messages that have a
				// conversation id are kept, and each one is counted in reducible.
				if(IMMessage.Type.CMD == messageType){
					IMUserGroup cmd = pr.getGroup();
					if(cmd != null){
						cmd.setAddMsg(false);
						msg = cmd.getMessage();
						if(msg != null){
							if(!TextUtils.isEmpty(msg.getConversationId())){
								reducible ++ ;
								// Missing times become now + i*10 ms, which keeps the batch order.
								// The third entry (i = 2) gets now + 20.
								if(msg.getTime()<=0){
									msg.setTime(now + i*10);
								}
								result.add(msg);
							}
						}
						
						dispatchCmdMessage(handler,cmd);
					}
				} else {
					msg = pr.getMessage();
					if(msg != null){
						if(msg.getTime() <= 0){
							msg.setTime(now + i*10);
						}
						result.add(msg);
					}
				}
			}
		}
		
		// All kept messages are written in one list call, then the collected ids are acked using
		// the chat type's remark number.
		DbOperations.insertReplaceList(result);
		
		
		ackMessages(chatType.getRemarkNum(), list, ackHandler);
		
		// If every kept message came from a command, the conversation is flagged all-command. An
		// empty result also counts, because 0 equals 0.
		if(reducible == result.size()){
			conversation.setAllCmdMsg(true);
		}
		conversation.setMessages(result);
		
		
		handler.onReceiveUnreadMessage(conversation);
		
		handler.postToMain(new Runnable() {	
			@Override
			public void run() {
				try {
					for(ImMessageListener listener : handler.getListeners()){
						listener.onReceiveUnreadMessage(conversation);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * 解析添加成员消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseAddGroupMembers(String messageId,JSONObject messageObj){
		// Handles members added to a group. The "members" field is a comma-separated guid string.
		// The method builds notice text of the form "A邀请B、C加入了群聊", records membership rows, and
		// either saves a fetched group or writes a notice into the existing group conversation.
		if(messageObj != null){
			try{
				String myMobile = DbEditor.INSTANCE.getString("mobile","");
				String myId = DbEditor.INSTANCE.getString("userGuid","");
				
				String groupId = messageObj.getString("group");
				long createTime = messageObj.getLongValue("time");
				String fromUser = messageObj.getString("fromUser");
				String members = messageObj.getString("members");
				
				// The split yields one entry per guid. For example, "g1,g2" gives count 2.
				String[] memberArray = members.split(",");
				int count = memberArray.length;
				
				if(count <= 0){
					return null;
				}
				
				StringBuilder sBuilder = new StringBuilder();
				StringBuilder sBuilder2 = new StringBuilder();
				IMUser user = null;
				
				String userName = ImUserHelper.getNameByGuid(fromUser);
				sBuilder.append(userName).append("邀请");
				IMUserGroup cmdMessage = new IMUserGroup();
				cmdMessage.setFromUser(fromUser);
				
				List<String> sqls = new ArrayList<>();
				List<Object[]> sqlParams = new ArrayList<>();
				boolean isMine = false;
				// Each member gets an insert-or-replace row in im_user_group, so repeats are
				// harmless. The rows run only at the end, after the group has been saved.
				for(String member : memberArray){
					String sql = "insert or replace into im_user_group (usermobile,groupid) values (?,?)";
					Object[] args = new Object[]{member,groupId};
					sqls.add(sql);
					sqlParams.add(args);
					user = ImUserHelper.getUserByGuid(member);
					cmdMessage.addLinkMember(user);
					
					if(myId.equals(member)){
						isMine = true;
					} else if(user != null){
						sBuilder2.append(user.getName()).append("、");
					}
				}
				
				// When the current user is among the members, only the inviter prefix remains.
				// Otherwise the trailing 、 is removed and the join phrase is appended. Unknown
				// users are left out of the names.
				if(!isMine && sBuilder2.length() >0 ){
					sBuilder2.deleteCharAt(sBuilder2.length()-1);
					sBuilder.append(sBuilder2.toString()).append("加入了群聊");
				}
				
				IMGroup group = IMGroupHelper.getGroup(groupId);
				String conversationId = null;
				
				// An unknown group, or one the current user has just joined, is fetched and saved
				// whole together with the command id and cmdMessage. When the current user is the
				// one added, the command time is used as the create time; otherwise the server's
				// group time is used.
				if(group == null || isMine){
					NetPostMgr.ResponseInfo resInfo = ImClientCommandImpl.getInstance().queryGroupDetail(AbstractBasicApplication.app,groupId,null,true,null);
					if(resInfo == null || resInfo.getState() != 1){
						return null;
					}
					group = parseGroup(resInfo.getMsg());
					if(group == null){
						return null;
					}
					if(isMine){
						conversationId = IMGroupHelper.saveGroupFull(AbstractBasicApplication.app,groupId,group.getMembers(),myMobile,group.getCreator(),
								group.getName(),false,null,true, createTime, true, messageId, cmdMessage);
					} else {
						conversationId = IMGroupHelper.saveGroupFull(AbstractBasicApplication.app,groupId,group.getMembers(),myMobile,group.getCreator(),
								group.getName(),false,null,true, group.getCreateTime(), true, messageId, cmdMessage);
					}
				} else {
					// For a known group, a notice message is created and saved in its conversation
					// with the command time.
					conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, null);
					String msg = sBuilder.toString();
					IMMessage message = IMMessageUtils.createAndSaveMessage(messageId, IMMessage.ChatType.GroupChat, msg, conversationId, 0,  createTime, true);
					cmdMessage.setMessage(message);
				}
				cmdMessage.setConversationId(conversationId);
				cmdMessage.setLinkGroup(group);
				// Membership rows are written after the group save. The refresh then receives the
				// number of guids listed in this command, not the group's total size.
				DbOperations.execMultiSqls(sqls, sqlParams);
				IMGroupHelper.refreshGroupInfo(AbstractBasicApplication.app,groupId,memberArray.length);
				return cmdMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * 解析新建群组消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseNewGroup(String messageId,JSONObject messageObj){
		// Handles a new group and follows the same steps as parseAddGroupMembers. Here "members"
		// is a JSON array whose entries are converted with String.valueOf, and the inviter is not
		// set as fromUser.
		if(messageObj != null){
			try{
				String myMobile = DbEditor.INSTANCE.getString("mobile","");
				String myId = DbEditor.INSTANCE.getString("userGuid","");
				
				String groupId = messageObj.getString("group");
				long createTime = messageObj.getLongValue("time");
				String fromUser = messageObj.getString("fromUser");
				// An empty array returns null before anything is written.
				JSONArray members = messageObj.getJSONArray("members");
				
				int count = members.size();
				
				if(count <= 0){
					return null;
				}
				
				StringBuilder sBuilder = new StringBuilder();
				StringBuilder sBuilder2 = new StringBuilder();
				IMUser user = null;
				
				String userName = ImUserHelper.getNameByGuid(fromUser);
				sBuilder.append(userName).append("邀请");
				IMUserGroup cmdMessage = new IMUserGroup();
	
				List<String> sqls = new ArrayList<>();
				List<Object[]> sqlParams = new ArrayList<>();
				boolean isMine = false;
				// Same membership queueing and name gathering as in the comma-separated case
				// above.
				for(int i=0;i<count;i++){
					String member = String.valueOf(members.get(i));
					String sql = "insert or replace into im_user_group (usermobile,groupid) values (?,?)";
					Object[] args = new Object[]{member,groupId};
					sqls.add(sql);
					sqlParams.add(args);
					user = ImUserHelper.getUserByGuid(member);
					cmdMessage.addLinkMember(user);
					
					if(myId.equals(member)){
						isMine = true;
					} else if(user != null){
						sBuilder2.append(user.getName()).append("、");
					}
				}
				
				if(!isMine && sBuilder2.length() >0 ){
					sBuilder2.deleteCharAt(sBuilder2.length()-1);
					sBuilder.append(sBuilder2.toString()).append("加入了群聊");
				}
				
				IMGroup group = IMGroupHelper.getGroup(groupId);
				String conversationId = null;
				
				if(group == null || isMine){
					NetPostMgr.ResponseInfo resInfo = ImClientCommandImpl.getInstance().queryGroupDetail(AbstractBasicApplication.app,groupId,null,true,null);
					if(resInfo == null || resInfo.getState() != 1){
						return null;
					}
					group = parseGroup(resInfo.getMsg());
					if(group == null){
						return null;
					}
					if(isMine){
						conversationId = IMGroupHelper.saveGroupFull(AbstractBasicApplication.app,groupId,group.getMembers(),myMobile,group.getCreator(),
								group.getName(),false,null,true, createTime, true, messageId, cmdMessage);
					} else {
						conversationId = IMGroupHelper.saveGroupFull(AbstractBasicApplication.app,groupId,group.getMembers(),myMobile,group.getCreator(),
								group.getName(),false,null,true, group.getCreateTime(), true , messageId, cmdMessage);
					}
				} else {
					conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, null);
					String msg = sBuilder.toString();
					IMMessage message = IMMessageUtils.createAndSaveMessage(messageId,IMMessage.ChatType.GroupChat, msg, conversationId, 0, createTime, true);
					cmdMessage.setMessage(message);
				}
				
				cmdMessage.setConversationId(conversationId);
				cmdMessage.setLinkGroup(group);
				DbOperations.execMultiSqls(sqls, sqlParams);
				IMGroupHelper.refreshGroupInfo(AbstractBasicApplication.app,groupId,members.size());
				return cmdMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 解析退出群组消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseExitGroup(String messageId,JSONObject messageObj){
		// Returns null when the group is not known locally. Otherwise it removes the sender from
		// the group, deletes the group conversation, and returns an unsaved command message
		// carrying notice text and the command time.
		if(messageObj != null){
			try{
				String groupId = messageObj.getString("group");
				long createTime = messageObj.getLongValue("time");
				IMGroup group = IMGroupHelper.getGroup(groupId);
				if(group == null){
					return null;
				}
				IMUserGroup pushMessage = new IMUserGroup();
				
				String memberId = messageObj.getString("fromUser");
				
				// The id is looked up, or created, before the conversation is deleted, so the
				// returned message still refers to it. ackAndSaveMessage later stores the message
				// under that id.
				String conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, null);
				pushMessage.setConversationId(conversationId);
				
				pushMessage.setLinkGroup(group);
				IMUser member = ImUserHelper.getUserByGuid(memberId);
				pushMessage.setLinkUser(member);
				
				// The membership change runs before the conversation is deleted.
				IMGroupHelper.removeMember(AbstractBasicApplication.app,groupId,memberId,false);
				
				String msg = member.getName() + "解散了群聊";
				IMConversation conversation = IMConversationUtils.getConversationById(conversationId);
				IMConversationUtils.deleteConversation(conversation, true);
				
				IMMessage message = IMMessageUtils.createCmdMessage(messageId,IMMessage.ChatType.GroupChat, msg, conversationId, createTime);
				pushMessage.setMessage(message);
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 解析已读消息消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseMessageRead(String messageId,JSONObject messageObj){
		// No database work and no message are produced. The listeners get only the sender, the
		// receiver and the raw ids string, and ackAndSaveMessage skips the null message.
		if(messageObj != null){
			try{
				String fromUser = messageObj.getString("fromUser");
				String toUser = messageObj.getString("toUser");
				String ids = messageObj.getString("ids");
				IMUserGroup pushMessage = new IMUserGroup();
				pushMessage.setFromUser(fromUser);
				pushMessage.setToUser(toUser);
				pushMessage.setContent(ids);
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * 解析移出群组成员消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseRemoveGroupMember(String messageId,JSONObject messageObj){
		// Here "members" holds a single guid, the member being removed, and "fromUser" is the
		// operator. The member is removed locally before the notice text is chosen.
		if(messageObj != null){
			try{
				String groupId = messageObj.getString("group");
				long createTime = messageObj.getLongValue("time");
				IMGroup group = IMGroupHelper.getGroup(groupId);
				if(group == null){
					return null;
				}
				// Parsed as one guid; no splitting is done.
				String memberId = messageObj.getString("members");
				String fromUser = messageObj.getString("fromUser");
				
				String conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, null);
				
				IMUserGroup pushMessage = new IMUserGroup();
				pushMessage.setConversationId(conversationId);
				
				pushMessage.setLinkGroup(group);
				IMUser member = ImUserHelper.getUserByGuid(memberId);
				pushMessage.setLinkUser(member);
				IMGroupHelper.removeMember(AbstractBasicApplication.app,groupId,memberId,false);
				String userName = ImUserHelper.getNameByGuid(fromUser);
				String msg = null;
				// When the current user is the one removed, the conversation is first marked
				// unavailable and then deleted.
				if(BaseApplication.getCurrentUserId().equals(memberId)){
					msg = userName + "退出了群聊";
					
					IMConversationUtils.setConversationAvailable(AbstractBasicApplication.app, conversationId, false);
					
					IMConversation conversation = IMConversationUtils.getConversationById(conversationId);
					IMConversationUtils.deleteConversation(conversation, true);
				} else {
					// When the operator's name equals the removed member's name, the "left"
					// wording is used. Otherwise the text names both the operator and the removed
					// member.
					if(!TextUtils.isEmpty(userName) && userName.equals(member.getName())){
						msg = userName + "退出了群聊";
					} else {
						msg = userName + "将" + member.getName() + "移出了群聊";
					}
				}
				IMMessage message = IMMessageUtils.createCmdMessage(messageId,IMMessage.ChatType.GroupChat, msg, conversationId, createTime);
				pushMessage.setMessage(message);
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 解析群组改名消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseRenameGroup(String messageId,JSONObject messageObj){
		// Requires the group locally. It renames the group and its conversation to "name" and
		// returns an unsaved notice that quotes the new name.
		if(messageObj != null){
			try{
				String groupId = messageObj.getString("group");
				long createTime = messageObj.getLongValue("time");
				IMGroup group = IMGroupHelper.getGroup(groupId);
				if(group == null){
					return null;
				}
				String fromUser = messageObj.getString("fromUser");
				String name = messageObj.getString("name");
				
				// The new name is passed here, so a conversation created by this call already
				// carries it.
				String conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, name);
				IMUserGroup pushMessage = new IMUserGroup();
				pushMessage.setConversationId(conversationId);
				
				pushMessage.setLinkGroup(group);
				IMUser member = ImUserHelper.getUserByGuid(fromUser);
				pushMessage.setLinkUser(member);
				pushMessage.setGroupName(name);
				// The rename is applied before the notice is built.
				IMGroupHelper.renameGroup(groupId,name,conversationId,false);
				String msg = member.getName()+"修改群名为\"" + name + "\"";
				IMMessage message = IMMessageUtils.createCmdMessage(messageId,IMMessage.ChatType.GroupChat, msg, conversationId, createTime);
				pushMessage.setMessage(message);
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 处理接收到的消息：
	 * @param jsonResponse 消息json字符串
	 */
	public static void handleReceivedMessage(final ImMessageHandler handler, String jsonResponse) {
		// Handles one live message, so no ack list or overrides are passed. The ack and save
		// happen through ackAndSaveMessage instead.
		JSONObject jsonObj = JSON.parseObject(jsonResponse);
		
		ParseResult pr = parseMessage(jsonObj,null,null,null,null,null, false);
		if(pr == null){
			return;
		}
		IMMessage.Type messageType = pr.getType();
		if(IMMessage.Type.CMD == messageType){
			IMUserGroup cmd = pr.getGroup();
			if(cmd != null){
				// The command notice, if any, is saved before listeners are told, so they can read
				// it from the database.
				ackAndSaveMessage(handler,cmd.getMessage());
				dispatchCmdMessage(handler,cmd);
			}
		} else {
			// Order matters here: save and ack first, then the direct handler callback, then
			// listeners on the main thread.
			final IMMessage message = pr.getMessage();
			if(message != null){
				
				ackAndSaveMessage(handler,message);
				
				
				handler.onReceiveMessage(message);
				
				
				handler.postToMain(new Runnable() {	
					@Override
					public void run() {
						try {
							for(ImMessageListener listener : handler.getListeners()){
								listener.onReceiveMessage(message);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				
			}
		}

	}
	
	/**
	 * 解析修改头像消息
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseModifyUserPhoto(String messageId,JSONObject messageObj){
		// Carries only the sender guid and the new photo URL, and creates no message.
		if(messageObj != null){
			try{
				String fromUser = messageObj.getString("fromUser");
				String photoUrl = messageObj.getString("photoUrl");
				IMUserGroup pushMessage = new IMUserGroup();
				pushMessage.setFromUser(fromUser);
				pushMessage.setContent(photoUrl);
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds an IMGroup from a group detail JSON whose "members" field is a comma-separated guid
	 * string. It returns null when that field is missing or when any single member is unknown
	 * locally. Callers treat null as a reason to abort.
	 */
	public static IMGroup parseGroup(String msg){
		JSONObject msgJSONObject = JSON.parseObject(msg);
		if(msgJSONObject != null)
		{
			IMGroup group = new IMGroup();
			group.setId(msgJSONObject.getString("id"));
			group.setName(msgJSONObject.getString("name"));
			group.setCreator(msgJSONObject.getString("creator"));
			group.setCreateTime(msgJSONObject.getLongValue("time"));
			// A group without a members field counts as unparseable.
			String memberString = msgJSONObject.getString("members");
			if(memberString == null)
				return null;
			String[] array = memberString.split(",");
			
			IMUser member;
			// One missing user rejects the whole group. For example, with "g1,g2" where g2 is
			// unknown, the result is null.
			for(String memberId : array)
			{
					member = ImUserHelper.getUserByGuid(memberId);
					if(member == null){
						return null;
					}
					group.addMember(member);
			}
			
			return group;
		}
		else
			return null;
	}
	
	/**
	 * Handles an unread batch for one group. An unknown group is fetched, parsed and saved to get
	 * its conversation id; a known group reuses or creates its conversation. The batch then goes
	 * to handleConversationMessages, and any exception is printed.
	 */
	public static void handleGroupMessages(final ImMessageHandler handler, String body, String isNativeString, Handler ackHandler){
		try {
			JSONObject jsonObj = JSON.parseObject(body);
			if(jsonObj != null){
				// A "Native" flag ends processing, so nothing is stored, acked or notified.
				if("Native".equals(isNativeString)){
					return;
				}
				String groupId = jsonObj.getString("group");
				IMGroup localGroup = IMGroupHelper.getGroup(groupId);
				String conversationId = null;
				// A failed fetch, a non-1 state or an unparseable group each log an error and
				// return before any message is handled.
				if(localGroup == null){
					String myMobile = DbEditor.INSTANCE.getString("mobile","");

					NetPostMgr.ResponseInfo resInfo = ImClientCommandImpl.getInstance().queryGroupDetail(AbstractBasicApplication.app,groupId,null,true,null);
					if(resInfo == null){
						DebugLog.logError(ResultParseUtil.class.getSimpleName(), "获取群组信息失败");
						return;
					} else if(resInfo.getState() != 1){
						DebugLog.logError(ResultParseUtil.class.getSimpleName(), "解析离线群组消息异常:" + resInfo.getMsg());
						return;
					}
					localGroup = parseGroup(resInfo.getMsg());
					if(localGroup == null){
						DebugLog.logError(ResultParseUtil.class.getSimpleName(), "人员未准备好,生成群组失败");
						return;
					}
					
					conversationId = IMGroupHelper.saveGroup(AbstractBasicApplication.app,groupId, localGroup.getMembers(),myMobile,localGroup.getCreator(),localGroup.getName(),false,null,true, localGroup.getCreateTime());
					
				} else {
					conversationId = IMConversationUtils.getOrCreateConversationId(groupId,IMConversation.Type.GROUP, null);
				}
				String countString = jsonObj.getString("count");
				JSONArray messages = jsonObj.getJSONArray("messages");
				
				handleConversationMessages(handler,conversationId,groupId,IMMessage.ChatType.GroupChat,countString,messages,ackHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles an unread batch for one peer, identified by "mobile". The peer must be known locally
	 * or be "SYSTEM". An empty batch does nothing.
	 */
	public static void handleChatMessages(final ImMessageHandler handler, String body, String isNativeString, Handler ackHandler){
		try {
			JSONObject jsonObj = JSON.parseObject(body);
			if(jsonObj != null){
				String mobile = jsonObj.getString("mobile");
				
				if("Native".equals(isNativeString)){
					return;
				}
				
				// A "SYSTEM" peer passes even with no local user record.
				boolean isSystem = "SYSTEM".equals(mobile);
				IMUser localUser = ImUserHelper.getUserByMobile(mobile);
				if(localUser == null && !isSystem){
					return;
				}
				
				String countString = jsonObj.getString("count");
				JSONArray messages = jsonObj.getJSONArray("messages");
				String associatedId = null;
				String conversationId = null;
				// The peer comes from the first message only. If that message is the current
				// user's own, the peer is its target user's mobile instead.
				if(messages.size() > 0){
					JSONObject msgObj = messages.getJSONObject(0);
					associatedId = msgObj.getString("fromUserMobile");
					String myMobile = DbEditor.INSTANCE.getString("mobile","");
					// This assumes the first message's target guid maps to a known user.
					if(myMobile.equals(associatedId)){
						associatedId = ImUserHelper.getUserByGuid(msgObj.getString("target")).getMobile();
					}
					// For "SYSTEM" the conversation id stays null, so parseMessage derives one for
					// each message from its sender.
					if(isSystem){
						conversationId = null;
					} else {
						conversationId = IMConversationUtils.getOrCreateConversationId(associatedId,IMConversation.Type.NORMAL, null);
					}
					handleConversationMessages(handler,conversationId,associatedId,IMMessage.ChatType.Chat,countString,messages,ackHandler);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 消息撤回消息的解析
	 * @param messageId
	 * @param messageObj
	 */
	private static IMUserGroup parseWithdrawMessage(String messageId,JSONObject messageObj){
		// Handles a message recall. The sender must be known locally. When the recalled message
		// exists, it is deleted and the same object is reused as the notice; the notice text says
		// "你" when the current user is the sender.
		if(messageObj != null){
			try{
				String fromUserGuid = messageObj.getString("fromUser");
				IMUser fromUser = ImUserHelper.getUserByGuid(fromUserGuid);
				if(fromUser == null){
					return null;
				}
				IMUserGroup pushMessage = new IMUserGroup();
				String msgGuid = messageObj.getString("msgGuid");
				IMMessage oldMsg = IMMessageUtils.getMessageById(msgGuid);
				
				// When the original is missing, a bare read placeholder with the command id and no
				// conversation id is returned. ackAndSaveMessage then acks it without storing it.
				if(oldMsg == null){
					oldMsg = new IMMessage();
					oldMsg.setId(messageId);
					oldMsg.setChatType(IMMessage.ChatType.Chat);
					oldMsg.setUnread(false);
					pushMessage.setMessage(oldMsg);
					return pushMessage;
				}
				
				// The original row is deleted before the object is turned into the notice.
				IMMessageUtils.deleteMessage(AbstractBasicApplication.app,oldMsg);
				
				String conversationId = oldMsg.getConversationId();
				pushMessage.setConversationId(conversationId);
				
				// The current user sees "你" in the notice; anyone else sees the sender's name.
				String userName = (BaseApplication.getCurrentUserId().equals(fromUser.getGuid()))?"你":fromUser.getName();
				String msg = userName + "撤回了一条消息";
				
				pushMessage.setContent(msgGuid);
				
				oldMsg.setContent(msg);
				oldMsg.setType(IMMessage.Type.CMD);
				// A new guid makes the notice a separate row rather than reusing the recalled
				// message's id. The pushMessage content keeps the recalled guid for listeners.
				oldMsg.setId(StringUtils.generateGuid());
				pushMessage.setMessage(oldMsg);
				
				return pushMessage;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
