/*
 * Message actions for the chat screen: favoriting, copying, deleting, recalling and forwarding.
 * For forwarding, startForward keeps the message in a static field and opens a conversation
 * picker, and forwardPendingMessage then calls sendForwardMessage. That method copies any
 * referenced media into folders for the target conversation, saves the new message with FAIL
 * status, and sends it by a type-specific route. Delete and recall change local data only inside
 * the success callbacks of their server calls.
 */
package com.lorsavio.lib.im.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.video.VideoFileCreator;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMMessageFile;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.SharedContactsActivity;
import com.lorsavio.lib.im.ui.activity.SharedConversationActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;

public class IMMessageOperateUtil {
	//待转发的消息，选择转发目标后使用
	private static IMMessage pendingForwardMessage=null;
	/**
	 * The request is a query string with tenant, current user, message id and the chat type's
	 * remark number; only the success toast is handled here.
	 */
	public static void addFavorite(BaseActivity context, IMMessage message) {
		NetResultParser netResParser=new NetResultParser(context);
		netResParser.setSuccessCallback(new SuccessCallback() {

			@Override
			public void doWhenSucc(String resultStr) {
				CommonTools.showWarningToast(context,"收藏成功");
			}
		});
		String url="message-service/message/add-favorites?t-guid="+BaseApplication.getTenantId()+"&user-guid="+BaseApplication.getCurrentUserId()+"&msg-guid="+message.getId()+"&chat-type="+message.getChatType().getRemarkNum();
		NetWorkMgr.INSTANCE.execCloudInterface(url,true,netResParser);
	}
	public static void copyMessage(BaseActivity activity, IMMessage message){
		// 获取系统剪贴板
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the stored content as is, so for non-text messages the clipboard receives their
		// JSON content rather than readable text.
		clipboard.setText(message.getContent());
		CommonTools.showToast(activity, "已复制",1);
	}

	/**
	 * 创建转发消息并保存到数据库
	 * 无法生成消息内容时返回 null
	 */
	private static IMMessage createForwardMessage(Context context, String msgTargetId, IMConversation.Type msgChatType, IMMessage originMsg,
			File file, IMMessage.Type msgType)
	{
		// The conversation is resolved first because its id names the per-conversation folders the
		// copied media go into.
		String conversationId= IMConversationUtils.getOrCreateConversationId(msgTargetId,msgChatType,null);
		String newMsg = buildForwardContent(context, conversationId, originMsg, file, msgType);
		if(newMsg==null){
			return null;
		}
		IMMessage newMessage=new IMMessage();
		newMessage.setId(StringUtils.generateGuid());
		newMessage.setTime(TimeUtil.getCurrentTimeMillis());
		newMessage.setNetTime(TimeUtil.getCurrentTimeMillis());
		newMessage.setChatType(msgChatType.getMessageChatType());
		// The original message's type takes precedence; msgType is used only when forwarding a
		// bare file.
		if(originMsg!=null){
			newMessage.setType(originMsg.getType());
		}else{
			newMessage.setType(msgType);
		}
		newMessage.setContent(newMsg);
		// The sender id is the locally stored "mobile" value, defaulting to an empty string.
		newMessage.setFromId(DbEditor.INSTANCE.getString("mobile",""));
		newMessage.setToId(msgTargetId);
		newMessage.setUnread(false);
		newMessage.setUnread_send(true);
		newMessage.setDirect(IMMessage.Direct.SEND);
		newMessage.setConversationId(conversationId);
		// Saved as FAIL before any send; in this class only the video branch of sendForwardMessage
		// moves it to SUCCESS, when the response state is 1.
		newMessage.setStatus(IMMessage.Status.FAIL);
		DbOperations.insertReplace(newMessage);
		IMConversationUtils.updateConversationTime(context,conversationId);
		return newMessage;
	}
	public static void deleteMessage(final BaseActivity context, final IMMessage message, final MessageAdapter adapter, final int position) {
		// The dialog opens before the server call; the database delete, adapter removal and dialog
		// dismissal happen only in the success callback.
		context.showProgressDialog("删除数据中...",true);
		IMMessage.ChatType type = message.getChatType();
		boolean groupChat = type==com.lorsavio.lib.im.entity.IMMessage.ChatType.GroupChat;
		NetResultParser resultPaser = new NetResultParser(context);
		resultPaser.setSuccessCallback(new SuccessCallback() {
			
			@Override
			public void doWhenSucc(String newGuid) {
				IMMessageUtils.deleteMessage(context,message);
				adapter.removeItem(position);
				context.dismissProgressDialog();
			}
			
		});
		// The group flag comes from the chat type; position must still match the adapter row when
		// the callback runs.
		ImClientCommandImpl.getInstance().queryMsgStatus(context,  message.getId(), groupChat, resultPaser, null);
		
	}
	/**
	 * Appends extra as a subfolder, e.g. base /a/img with extra c1 gives /a/img/c1, creating any
	 * missing folders, and returns the absolute path.
	 */
	private static String getOrCreateDir(String filePath, String extra) {
		String path = filePath + File.separator  + extra;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	/**
	 * An existing message takes priority; file and msgType are used only when returnMsg is null.
	 */
	private static String buildForwardContent(Context context, String conversationId, IMMessage returnMsg, File file, IMMessage.Type msgType) {
		String newMsg = null;
		if (returnMsg != null) {
			 newMsg  = buildContentFromMessage(conversationId, returnMsg);
		} else {
			newMsg = buildContentFromFile(context, conversationId, file, msgType);
		}
		return newMsg;
	}
	/**
	 * IMAGE and VIDEO copy the file under a new guid name into per-conversation folders and return
	 * null if a source is missing. Any other type keeps the original path in an IMMessageFile
	 * record with a formatted size and the local flag set.
	 */
	private static String buildContentFromFile(Context context, String conversationId, File file, IMMessage.Type type) {
		JSONObject jso =  new JSONObject();
		if (IMMessage.Type.IMAGE == type) {
			if (!file.exists()) {
				return null;
			}
			String msgImagePath = getOrCreateDir(ImFilePaths.imMsgImageDir, conversationId);
			File msgImage = new File(msgImagePath, StringUtils.generateGuid());
			FileUtil.copyFile(file, msgImage);
			jso.put("name", msgImage.getAbsolutePath());
			String newMsgContent =  jso.toJSONString();
			return newMsgContent;
		} else if (IMMessage.Type.VIDEO == type) {
			// The thumbnail is generated from the source video path, and the video is copied to a
			// fresh path from VideoFileCreator; the JSON gets thumbnail, url and name keys.
			File thumbFile =  ChatActivity.createVideoThumb(context, -1, null, file.getPath());
			String localVideoPath = new VideoFileCreator("").newVideoPath();
			if (!thumbFile.exists() || !file.exists()) {
				return null;
			}
			String msgVideoThumbPath = getOrCreateDir(ImFilePaths.imMsgVideoThumbDir, conversationId);
			File msgVideoThumb = new File(msgVideoThumbPath, StringUtils.generateGuid());
			FileUtil.copyFile(thumbFile, msgVideoThumb);
			jso.put("thumbnail", msgVideoThumb.getAbsolutePath());

			File localVideoFile = new File(localVideoPath);
			FileUtil.copyFile(file, localVideoFile);
			jso.put("url", localVideoFile.getAbsolutePath());
			jso.put("name", FileUtil.getFileName(localVideoFile.getPath()));
			String newMsgContent =  jso.toJSONString();
			return newMsgContent;
		} else {

			IMMessageFile metaMessage = new IMMessageFile();
			metaMessage.setName(file.getName());
			metaMessage.setUrl(file.getPath());
			metaMessage.setSize(FileUtil.formatFileSize(file.length()));
			metaMessage.setFromLocal(true);
			String newMsgContent =  JsonUtils.toJsonString(metaMessage);
			return newMsgContent;
		}

	}
	/**
	 * TEXT content is reused unchanged. For IMAGE, VOICE, LOCATION and VIDEO, the referenced files
	 * are copied into folders for the target conversation and the JSON paths are rewritten, giving
	 * null when a source file is gone. Other types are re-serialized unchanged, and content that
	 * parses to null yields null.
	 */
	private static String buildContentFromMessage(String conversationId, IMMessage returnMsg) {
		String newMsgContent=null;
		if (IMMessage.Type.TEXT == returnMsg.getType()) {
			newMsgContent=returnMsg.getContent();
			return newMsgContent;
		} else {
			String returnJsonString = returnMsg.getContent();
			JSONObject jso = JSON.parseObject(returnJsonString);
			if (jso != null) {
				if (IMMessage.Type.IMAGE == returnMsg.getType()) {
					// Example: content {"name":"/x/a.jpg"} forwarded to conversation c1 becomes
					// {"name":"<imMsgImageDir>/c1/<new guid>"} after the copy.
					String oldPath = jso.getString("name");
					File oldImage = new File(oldPath);
					if (!oldImage.exists()) {
						return null;
					}
					String msgImagePath = getOrCreateDir(ImFilePaths.imMsgImageDir, conversationId);
					File msgImage = new File(msgImagePath, StringUtils.generateGuid());
					FileUtil.copyFile(oldImage, msgImage);
					jso.put("name", msgImage.getAbsolutePath());
					newMsgContent = jso.toJSONString();
					return newMsgContent;
				} else if (IMMessage.Type.VOICE == returnMsg.getType()) {
					String oldPath = jso.getString("name");
					File oldVoice = new File(oldPath);
					if (!oldVoice.exists()) {
						return null;
					}
					String msgAudioPath = getOrCreateDir(ImFilePaths.imMsgAudioDir, conversationId);
					File msgAudio = new File(msgAudioPath, StringUtils.generateGuid());
					FileUtil.copyFile(oldVoice, msgAudio);
					jso.put("name", msgAudio.getAbsolutePath());
					newMsgContent = jso.toJSONString();
					return newMsgContent;
				} else if (IMMessage.Type.LOCATION == returnMsg.getType()) {
					// Only the map thumbnail is copied; the other location fields keep their
					// values.
					String oldThumbPath = jso.getString("thumbnail");
					File oldThumb = new File(oldThumbPath);
					if (!oldThumb.exists()) {
						return null;
					}
					String msgLocationPath = getOrCreateDir(ImFilePaths.imMsgLocationDir, conversationId);
					File msgLocation = new File(msgLocationPath, StringUtils.generateGuid());
					FileUtil.copyFile(oldThumb, msgLocation);
					jso.put("thumbnail", msgLocation.getAbsolutePath());
					newMsgContent = jso.toJSONString();
					return newMsgContent;
				} else if (IMMessage.Type.VIDEO == returnMsg.getType()) {
					String oldThumbPath = jso.getString("thumbnail");
					String oldVideoUrl = jso.getString("url");
					String localVideoPath = new VideoFileCreator("").newVideoPath();
					// A null thumbnail path returns null before any File is built from it.
					if (oldThumbPath == null) {
						return null;
					}
					File oldThumb = new File(oldThumbPath);
					File oldLocalFile = new File(oldVideoUrl);
					if (!oldThumb.exists() || !oldLocalFile.exists()) {
						return null;
					}
					String msgLocationPath = getOrCreateDir(ImFilePaths.imMsgVideoThumbDir, conversationId);
					File msgLocation = new File(msgLocationPath, StringUtils.generateGuid());
					FileUtil.copyFile(oldThumb, msgLocation);
					jso.put("thumbnail", msgLocation.getAbsolutePath());


					File localVideoFile = new File(localVideoPath);
					FileUtil.copyFile(oldLocalFile, localVideoFile);
					jso.put("url", localVideoFile.getAbsolutePath());
					newMsgContent = jso.toJSONString();
					return newMsgContent;
				} else {
					newMsgContent = jso.toJSONString();
				}
			}
		}
		return newMsgContent;
	}
	/**
	 * isUser picks the contact picker; otherwise the conversation picker receives the pending
	 * message along with id and requestCode.
	 */
	public static void selectForwardTarget(BaseActivity activity, boolean isUser, String id, Integer requestCode) {
		if(isUser) {
			SharedContactsActivity.launchSelectUsers(activity, id, null, null, true, false, true, requestCode);
		}else {
			SharedConversationActivity.start(activity, null, id, null, true, false, pendingForwardMessage, requestCode);
		}
	}
	/**
	 * The limit is 60*60*1000*24 = 86,400,000 ms, compared with strict >, so a message exactly one
	 * day old can still be recalled, while one 25 hours old gives 90,000,000 and returns true.
	 */
	public static boolean isOverWithdrawTime(IMMessage message) {
		long messageTime = message.getTime();
		long serverTime = TimeUtil.getCurrentTimeMillis();
		if (serverTime - messageTime > 60 * 60 * 1000 * 24) {
			//超过一天就不提供撤回功能
			return true;
		}
		return false;
	}
	//将待转发的消息发送到指定会话
	public static void forwardPendingMessage(Context context, String id, IMConversation.Type type) {
		if (pendingForwardMessage == null) {
			return;
		}
		sendForwardMessage(context, id,type, pendingForwardMessage,null,null);
	}
	//保存待转发的消息并打开会话选择页面
	public static void startForward(BaseActivity activity, IMMessage originMsg) {
		pendingForwardMessage = originMsg;
		// The conversation picker opens with request code 99 and the original message's recipient
		// id.
		selectForwardTarget(activity, false, originMsg.getToId(), 99);
	}
	public static void sendForwardMessage(final Context context, String msgTargetId, IMConversation.Type msgChatType, final IMMessage originMsg,
			File file, IMMessage.Type msgType)
	{
		// null means no content could be built, so nothing is saved or sent.
		final IMMessage newMessage = createForwardMessage(context, msgTargetId, msgChatType,originMsg,file, msgType);
		if (newMessage != null) {
			// Each media branch reads the file path back from the saved content and returns
			// without sending when that file is missing, leaving the stored message at FAIL.
			if (IMMessage.Type.VIDEO == newMessage.getType()) {
				IMMessageFile messageFile = JsonUtils.fromJson(newMessage.getContent(),IMMessageFile.class);
				final File video = new File(messageFile.getUrl());
				final File thumbFile = new File(messageFile.getThumbnail());
				if (!video.exists()) {
					return;
				}
				// The video upload runs on AsyncTask's executor, and its result updates both the
				// in-memory status and the stored status.
				AsyncTask.execute(new Runnable() {

					@Override
					public void run() {
						NetPostMgr.ResponseInfo response = ImClientCommandImpl.getInstance().sendLocationMessage(newMessage, video, thumbFile);
						if (response!=null&& response.getState() == 1) {
							newMessage.setStatus(IMMessage.Status.SUCCESS);
							IMMessageUtils.updateMessageStatus(context,newMessage.getId(), IMMessage.Status.SUCCESS);
						} else {
							newMessage.setStatus(IMMessage.Status.FAIL);
							IMMessageUtils.updateMessageStatus(context,newMessage.getId(), IMMessage.Status.FAIL);
						}
					}

				});
			} else if (IMMessage.Type.LOCATION == newMessage.getType()) {
				PoiInfo mapLocation=JsonUtils.fromJson(newMessage.getContent(),PoiInfo.class);
				String imgPath = mapLocation.getThumbnail();
				File file1 = new File(imgPath);
				if(!file1.exists()) {
					return;
				}
				File[] file2={file1};
				// The location thumbnail is sent as the single attached file.
				ImClientCommandImpl.getInstance().sendMediaMessage(context, newMessage, file2, newMessage.getId(), null, null);
			} else if (IMMessage.Type.FILE == newMessage.getType()) {
				IMMessageFile metaMessage = JsonUtils.fromJson(newMessage.getContent(),IMMessageFile.class);
				 File file1 = new File(metaMessage.getUrl());
				 if(!file1.exists()) {
				 	return;
				 }
				// FILE messages go through IMMultiMsgTransMgr with the source file instead of
				// sendMediaMessage.
				IMMultiMsgTransMgr.INSTANCE.sendMessage(context, ImClientCommandImpl.getInstance(), newMessage, file1, null, null);
			}else if (IMMessage.Type.IMAGE == newMessage.getType()||IMMessage.Type.VOICE == newMessage.getType()) {
				String json= newMessage.getContent();
                // IMAGE and VOICE content both keep their file path under the "name" key.
                String msgpath=TextUtils.isEmpty(json)?null:JSON.parseObject(json).getString("name");
				File file1 = new File(msgpath);
				if(!file1.exists()) {
					return;
				}
				File[] file2={file1};
				ImClientCommandImpl.getInstance().sendMediaMessage(context, newMessage,file2, newMessage.getId(), null, null);
			} else {
				// Text and other types carry no attachment, so the file array is null.
				ImClientCommandImpl.getInstance().sendMediaMessage(context, newMessage, null, newMessage.getId(), null, null);
			}
		}
	}
	public static void withdrawMessage(final BaseActivity context, final IMMessage withdrawMsg, final GroupInfoCallback callback) {
		// The time check runs before any network call; an expired message only gets a prompt
		// dialog.
		boolean overOneDay = isOverWithdrawTime(withdrawMsg);
		if (overOneDay) {
			CommonTools.showPromptDialog(context,"提示","该消息超过撤回时间，不能被撤回。",
					"确定",false,null);
			return;
		}
		boolean groupChat = withdrawMsg.getChatType()== IMMessage.ChatType.GroupChat;
		NetResultParser resultPaser = new NetResultParser(context);
		resultPaser.setSuccessCallback(new SuccessCallback() {
			
			@Override
			public void doWhenSucc(String newGuid) {
				IMMessageUtils.deleteMessage(context,withdrawMsg);
				String conversationId = withdrawMsg.getConversationId();
				String msgId = withdrawMsg.getId();
				IMUserGroup imugReceipt = new IMUserGroup();
				imugReceipt.setConversationId(conversationId);
				imugReceipt.setContent(msgId);
				// The local message is replaced by a notice that reuses its id, time and network
				// time.
				IMMessage message = IMMessageUtils.createAndSaveMessage(msgId, withdrawMsg.getChatType(), "你撤回了一条消息", conversationId, withdrawMsg.getTime(), withdrawMsg.getNetTime(), false);
				imugReceipt.setMessage(message);
				if (callback!=null) {
					// The callback gets an IMUserGroup holding the conversation id, the recalled
					// id as content, and the notice message.
					callback.onCallback(imugReceipt);
				}
			}
		});
		// The recall request carries the message id, the chat type's remark number and the network
		// time; the local changes above run only after it succeeds.
		ImClientCommandImpl.getInstance().recallMessage(context, withdrawMsg.getId(), withdrawMsg.getChatType().getRemarkNum(), withdrawMsg.getNetTime(), resultPaser);
	}
}
