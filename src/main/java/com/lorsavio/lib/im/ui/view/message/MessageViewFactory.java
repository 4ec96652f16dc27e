/*
 * Maps each message to an integer view type and turns that type into a new bound view, so a list
 * adapter can pick and reuse row layouts per kind of message. getViewType combines the message
 * type with its direction. createView must use the same numbering, and these two if-chains are the
 * only place that keeps them in step. A code with no branch in createView is logged and yields
 * null.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;

import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.utils.DebugLog;

/**
 * 消息视图工厂，用于创建消息视图
 */
public class MessageViewFactory
{
	/**
	 * 获取消息的类型
	 * @param message  消息
	 * @return 消息的类型
	 */
	public static int getViewType(IMMessage message) {
		// Message types with no branch below, and a null type, keep 0 and so render with the
		// sent-text view.
		int viewType = 0;

		IMMessage.Type msgType = message.getType();
		IMMessage.Direct direct = message.getDirect();
		//判断消息的形式和方向
		if (msgType == IMMessage.Type.TEXT) {
			// Any direction other than SEND, null included, counts as received; a received IMAGE,
			// for example, gives 3.
			if (direct == IMMessage.Direct.SEND) {
				viewType = 0;
			} else {
				viewType = 1;
			}

		}
		else if (msgType == IMMessage.Type.IMAGE)
		{
			if (direct == IMMessage.Direct.SEND) {
				viewType = 2;
			} else {
				viewType = 3;
			}

		} else if (msgType == IMMessage.Type.CMD) {
			// Command messages share one view whatever their direction.
			viewType = 4;
		}
		else if(msgType== IMMessage.Type.VOICE){
			if (direct == IMMessage.Direct.SEND) {
				viewType = 5;
			} else {
				viewType = 6;
			}
		}
		else if(msgType== IMMessage.Type.LOCATION){
			if (direct == IMMessage.Direct.SEND) {
				viewType = 7;
			} else {
				viewType = 8;
			}
		}
		else if(msgType==IMMessage.Type.FILE){
			if (direct == IMMessage.Direct.SEND) {
				viewType = 9;
			} else {
				viewType = 10;
			}
		}
		else if(msgType==IMMessage.Type.VIDEO){
			if (direct == IMMessage.Direct.SEND) {
				viewType = 11;
			} else {
				viewType = 12;
			}
		}
		return viewType;
	}

	/**
	 * 创建视图
	 * @param context  上下文
	 * @param viewType  视图类型
	 * @return 视图
	 */
	public static MessageBindable createView(Context context, int viewType) {
		if (viewType == 0) {
			return  new TextSentMessageView(context);

		} else if (viewType == 1) {
			return new TextReceiveMessageView(context);

		} else if (viewType == 2){
			return new ImageSentMessageView(context);

		} else if (viewType == 3) {
			return new ImageReceiveMessageView(context);

		} else if (viewType == 4) {
			return new AlertMessageView(context);

		} else if(viewType == 5) {
			return new VoiceSentMessageView(context);

		} else if(viewType == 6){
			return new VoiceReceiveMessageView(context);

		} else if(viewType == 7){
			return new LocationSentMessageView(context);

		}else if(viewType == 8){
			return new LocationReceiveMessageView(context);

		}else if(viewType == 9){
			return new FileSentMessageView(context);

		}else if(viewType == 10){
			return new FileReceiveMessageView(context);

		}else if(viewType == 11){
			return new VideoSentMessageView(context);

		}else if(viewType == 12){
			return new VideoReceiveMessageView(context);

		}
		// Reached for any code outside 0 to 12, so callers get null and must handle it.
		DebugLog.logError("MessageViewCreator", "消息类型未知：" + viewType);
		return null;
	}
}
