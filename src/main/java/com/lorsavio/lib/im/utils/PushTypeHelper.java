/*
 * Reports which push message types the app accepts: only HtmlPage, and only when
 * ProjectUtil.isPassing() holds. The list can be rendered as quoted, comma-joined names. Push
 * availability follows the HTML switch, which returns false.
 */
package com.lorsavio.lib.im.utils;

import com.lorsavio.lib.im.push.PushMessageMgr;
import com.lorsavio.lib.tool.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

public class PushTypeHelper {
	/**
	 * 获取支持的推送消息类型
	 */
	private static List<PushMessageMgr.PushType> getSupportedPushTypes() {
		
		List<PushMessageMgr.PushType> ret = null;
		do {
			if(ProjectUtil.isPassing()){
				ret = new ArrayList<PushMessageMgr.PushType>();
				ret.add(PushMessageMgr.PushType.HtmlPage);
			}
		} while (false);
		return ret;
	}
	
	public static String getSupportedPushTypesString(){
		List<PushMessageMgr.PushType> supportedTypes = getSupportedPushTypes();
		if(supportedTypes==null) return null;
		StringBuilder sb = new StringBuilder();
		for(PushMessageMgr.PushType type:supportedTypes){
			// For example, [HtmlPage] becomes "'HtmlPage'". A null type list yields null rather
			// than an empty string.
			sb.append("'").append(type.name()).append("'").append(",");
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * 推送是否可用
	 */
	public static boolean isPushAvailable() {
		return isHtmlPushEnabled();
	}
	
	/**
	 * H5富文本类型推送是否开启（当前关闭）
	 */
	public static boolean isHtmlPushEnabled() {
		return false;
	}
}
