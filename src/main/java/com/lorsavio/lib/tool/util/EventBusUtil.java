/*
 * Wraps the default EventBus and logs each post, register and unregister call.
 */
package com.lorsavio.lib.tool.util;

import com.lorsavio.utils.DebugLog;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtil {

	/**
	 * post Event
	 */
	public static void postEvent(Object event) {
		EventBus.getDefault().post(event);
		DebugLog.logInfo("EventBusUtil", "post");
	}

	/**
	 * regist Event
	 */
	public static void registerEvents(Object eventReceiver) {
		DebugLog.logInfo("EventBusUtil", "register:" + eventReceiver);
		// The isRegistered checks turn repeated register or unregister calls into no-ops instead
		// of passing them to EventBus twice.
		if (!EventBus.getDefault().isRegistered(eventReceiver)) {
			EventBus.getDefault().register(eventReceiver);
			DebugLog.logInfo("EventBusUtil", "register succ");
		}
	}

	/**
	 * unregist Event
	 */
	public static void unregisterEvents(Object eventReceiver) {
		DebugLog.logInfo("EventBusUtil", "unRegister:" + eventReceiver);
		if (EventBus.getDefault().isRegistered(eventReceiver)) {
			EventBus.getDefault().unregister(eventReceiver);
			DebugLog.logInfo("EventBusUtil", "unRegister succ");
		}
	}
}
