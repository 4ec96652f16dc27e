/*
 * Turns raw IM signal packets into SignalEvent objects for ImMessageHandler, starts
 * offline-message pulls, and republishes network connect changes as NetConnectChangeEvent.
 * receiveMessage parses a JSON packet, reading clientType, fromUser, type and data, and
 * MPushMessageReceiver calls it for extension messages. State is shared through DbEditor flags:
 * SP_IM_ISREADY gates both receiveMessage and fetchUnreadMessages, and SP_PUSH_ISREADY, which
 * MPushMessageReceiver sets once the push connection is up, also gates fetchUnreadMessages.
 * Because of this, signals that arrive before the IM ready flag is set are dropped and are not
 * queued.
 */
package com.lorsavio.lib.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.im.event.NetConnectChangeEvent;
import com.lorsavio.lib.im.event.SignalEvent;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.utils.DebugLog;

public class ImMessageReceiver extends BroadcastReceiver {

	private static void dispatchSignal(SignalEvent signalEvent) {
		DebugLog.logInfo("ImMessageReceiver", "dispatchMessage");
		// 处理具体的消息
		ImMessageHandler.getInstance().handleSignalEvent(signalEvent);
	}

	/**
	 * 分类处理接收到的信令
	 * @param content
	 */
	public static void receiveMessage(String content) {
		if(DebugLog.enabled) {
			DebugLog.logDebug("ImMessageReceiver", "receiver_message-->" + content);
		}
		// The ready flag defaults to false when it has never been written, so a fresh install
		// ignores every signal until the flag is set.
		if(!DbEditor.INSTANCE.getBoolean("SP_IM_ISREADY", false)){
			if(DebugLog.enabled) {
				DebugLog.logDebug("ImMessageReceiver", "IM服务未准备就绪，不处理消息");
			}
			return;
		}
		// A malformed packet makes parseObject throw, and nothing here catches it, so the
		// exception reaches the caller; MPushMessageReceiver wraps its call in a try block.
		JSONObject pkg = JSON.parseObject(content);
		String clientType = pkg.getString("clientType");
		String fromUser = pkg.getString("fromUser");
		// 推送的在线消息、用自己的userId，忽略处理
		if("Native".equals(clientType) && fromUser != null && fromUser.equals(BaseApplication.getCurrentUserId())) {
			DebugLog.logInfo("ImMessageReceiver", "在线自己发送的原生消息，不进行处理");
			return ;
		}

		String msgType = pkg.getString("type");
		String value = pkg.getString("data");
		SignalEvent signalEvent = new SignalEvent();
		signalEvent.setType(msgType);
		// Every signal built here gets state 1.
		signalEvent.setState(1);
		signalEvent.setValue(value);
		signalEvent.setClientType(clientType);
		signalEvent.setFromUser(fromUser);
		dispatchSignal(signalEvent);
	}
	
	/**
	 * Because the method is static synchronized, concurrent callers take turns on the class lock.
	 * The lock covers only the checks, because the pull itself is posted to the main thread and
	 * runs later.
	 */
	public static synchronized void fetchUnreadMessages(final Context context) {
		String userCode = DbEditor.INSTANCE.getString("userCode", "");
		if(TextUtils.isEmpty(userCode)) {
			return;
		}
		boolean isImReady = DbEditor.INSTANCE.getBoolean("SP_IM_ISREADY", false);
		boolean isPushReady = DbEditor.INSTANCE.getBoolean("SP_PUSH_ISREADY", false);
		
		DebugLog.logInfo("ImMessageReceiver", "readyToGetUnreadMsg imReady:"+isImReady);
		DebugLog.logInfo("ImMessageReceiver", "readyToGetUnreadMsg pushReady:"+isPushReady);
		// Both flags must be true. If either is false, nothing is retried here, so a later call
		// has to trigger the pull.
		if(isImReady && isPushReady) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ImClientCommandImpl.getInstance().pullOfflineMessages(context, null, null);
				}
			});
		}else {
			DebugLog.logInfo("ImMessageReceiver", "readyToGetUnreadMsg:未准备就绪");
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The body runs on AsyncTask's shared pool so onReceive returns quickly. Any exception is
		// caught and printed, so it never escapes the pool thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String action = intent.getAction();
					String operation = intent.getStringExtra("key_operation");
					if(DebugLog.enabled) {
						DebugLog.logDebug("ImMessageReceiver", "onReceive action:"+action);
						DebugLog.logDebug("ImMessageReceiver", "onReceive operation:"+operation);
					}
						if("OPERATION_NETCONNECT_CHANGE".equals(operation)) {// 网络连接状态变化
							String param = intent.getStringExtra("key_param");
							DebugLog.logInfo("ImMessageReceiver", "网络连接状态变动:"+param);
							// Any other key_param value, including a missing one, is treated as a
							// disconnect.
							if("PARAM_NETCONNECT_ON".equals(param)) {// 连接
								EventBusUtil.postEvent(new NetConnectChangeEvent(true));
							}else {// 断开连接
								EventBusUtil.postEvent(new NetConnectChangeEvent(false));
							}							
						}						
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
