/*
 * Handles broadcasts from the MPush client on a RunnableTask, branching on the intent action. For
 * received messages it parses push_message as JSON and routes it by msgType: type 3 goes to
 * PushMessageMqttReceiver as a notification and type 12 goes to ImMessageReceiver.receiveMessage.
 * For a connectivity change it informs ImMessageHandler and, when connected, marks push ready and
 * may query unread messages. Handshake, bind and unbind broadcasts are only logged.
 */
package com.lorsavio.lib.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.ConversationChangeEvent;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.push.PushMessageMqttReceiver;
import com.lorsavio.lib.im.utils.PushTypeHelper;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.lib.tool.util.RunnableTask;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.utils.DebugLog;

public class MPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null) {
			return;
		}

		RunnableTask task = new RunnableTask(new Runnable() {
			@Override
			public void run() {
				try {
					String action = intent.getAction();
					if(DebugLog.enabled) {
						DebugLog.logDebug("MPushMessageReceiver", "onReceive action:"+action);
					}
					if ("com.mpush.MESSAGE_RECEIVED".equals(action)) {
						//消息接收
						String payload = intent.getStringExtra("push_message");
						if(DebugLog.enabled) {
							DebugLog.logDebug("MPushMessageReceiver", "receiver_message-->" + payload);
						}
						JSONObject pkg = JSON.parseObject(payload);

						// getIntValue yields 0 when msgType is absent, so such payloads fall into
						// the unknown-type branch and are only logged.
						int msgType = pkg.getIntValue("msgType");
						String content = pkg.getString("content");
						if (msgType == 3) {
							//通知消息
							String msgId = pkg.getString("msgId");
							PushMessageMqttReceiver.handleMessage(context, msgId, null, content, false);
						} else if (msgType == 12) {
							//扩张消息
							ImMessageReceiver.receiveMessage(content);
						} else {
							DebugLog.logInfo("MPushMessageReceiver", "未知的消息类型:" + msgType);
						}
					} else if("com.mpush.CONNECTIVITY_CHANGE".equals(action)){
						// If the connect_state extra is absent, the broadcast counts as connected.
						final boolean isConnected = intent.getBooleanExtra("connect_state", true);
						DebugLog.logInfo("MPushMessageReceiver", "收到链接变化:"+isConnected);
						//广播连接变化
						ImMessageHandler.getInstance().onConnectionChanged(isConnected);
						if(isConnected){
							//连接成功后标记推送已就绪
							DbEditor.INSTANCE.putPromptly("SP_PUSH_ISREADY", true);
							// The unread query runs only when HTML push is disabled. Its callback
							// posts ConversationChangeEvent so listeners can refresh the
							// conversation list.
							if(!PushTypeHelper.isHtmlPushEnabled())
								ImClientCommandImpl.getInstance().queryUnreadMessages(context,TimeUtil.getNetTimeMillis(),200, new Runnable() {
									@Override
									public void run() {
										EventBusUtil.postEvent(new ConversationChangeEvent());
									}
								});
						}
					}else if("com.mpush.HANDSHAKE_OK".equals(intent.getAction())){
						//握手成功
						int hb = intent.getIntExtra("heartbeat",0);
						DebugLog.logInfo("MPushMessageReceiver", "MPUSH握手成功, 心跳："+hb);
					}else if("com.mpush.BIND_USER".equals(intent.getAction())){
						//绑定用户
						String userId = intent.getStringExtra("user_id");
						//发送的绑定状态
						boolean isOk = intent.getBooleanExtra("bind_ret", false);
						DebugLog.logInfo("MPushMessageReceiver", "绑定用户："+ userId + (isOk?"成功":"失败"));
					}else if("com.mpush.UNBIND_USER".equals(intent.getAction())){
						//解绑用户
						String userId = intent.getStringExtra("user_id");
						//发送的解绑状态
						boolean isOk = intent.getBooleanExtra("bind_ret", false);
						DebugLog.logInfo("MPushMessageReceiver", "解绑用户："+ userId + (isOk?"成功":"失败"));
					}

				} catch (Exception e) {
					// Any failure, including a null or unparsable payload, is logged here and
					// swallowed, so a bad broadcast cannot crash the task.
					DebugLog.logError("MPushMessageReceiver", "消息解析异常");
					e.printStackTrace();
				}
			}
		});
		task.execute();
	}
}
