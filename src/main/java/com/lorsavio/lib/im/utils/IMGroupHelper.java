/*
 * Keeps a local store of chat groups in two tables: im_group holds one row per group (name, icon
 * path, member count, creator, and a "true"/"false" isrealname flag), and im_user_group holds
 * group-to-member rows keyed by user guid. The writers (saveGroupFull, createGroup, removeMember,
 * renameGroup) change member rows first and then rewrite the group row, either directly or through
 * refreshGroupInfo. refreshGroupInfo recounts the members and rebuilds an automatic name from
 * their names. Several writers also build a Chinese notice and turn it into a group-chat command
 * message in the group's conversation. The readers turn the isrealname flag into display titles.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMGroup;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMGroupHelper {
	
	/**
	 * 添加群成员并生成邀请提示消息
	 */
	public static IMUserGroup createGroup(Context context,String groupid,Map<String,IMUser> mobileUserMap){
		// Queues one plain insert per user and collects each name with "、" for the notice. For
		// example, users Li and Wang give "你邀请Li、Wang加入了群聊". The map size is later passed to
		// refreshGroupInfo as the count of added members.
		List<String> sqls = new ArrayList<String>();
		List<Object[]> values = new ArrayList<Object[]>();
		// 创建群组成员关系
		IMUserGroup group = new IMUserGroup();
		String cmd = "insert into im_user_group (usermobile,groupid) values (?,?)";
		StringBuilder sb = new StringBuilder();
		sb.append("你邀请");
		for(IMUser user:mobileUserMap.values()){
			String mobile = user.getGuid();
			Object[] value = new Object[]{mobile, groupid};
			sqls.add(cmd);
			values.add(value);
			sb.append(user.getName()).append("、");
			group.addLinkMember(user);
		}
		// Drops the trailing "、" left after the last name.
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("加入了群聊");
		String msg = sb.toString();
		String conversationId = IMConversationUtils.getOrCreateConversationId(groupid, IMConversation.Type.GROUP,null);
		IMMessage message = IMMessageUtils.createCmdMessage(null,IMMessage.ChatType.GroupChat,msg,conversationId,0);
		group.setMessage(message);
		
		// Member rows must exist before refreshGroupInfo runs, because it reads them back to count
		// and name the group.
		DbOperations.execMultiSqls(sqls, values);
		
		// 刷新群组名称
		refreshGroupInfo(context,groupid,mobileUserMap.size());
		return group;
	}
	
	/**
	 * 保存群到im 并返回群会话的id
	 * @param groupid
	 * @param members 群成员
	 * @param groupName 群名称
	 * @param conversationId  会话id
	 * @param isNotify_chanelping 是否生成提示消息
	 * @param messageTime 提示消息的发送时间
	 */
	public static String saveGroup(Context context,String groupid,List<IMUser> members,String currentTelno,String ownerTelno,String groupName,boolean isNotify,String conversationId,boolean isNotify_chanelping,long messageTime){
		// Delegates with no deferred send, no notice sender and no holder for the notice message.
		return saveGroupFull(context,groupid,members,currentTelno,ownerTelno,groupName,isNotify,conversationId,isNotify_chanelping,messageTime,false,null,null);
	}
	
	/**
	 * 保存群到im 并返回群会话的id
	 * @param groupid
	 * @param members 群成员
	 * @param groupName 群名称
	 * @param conversationId  会话id
	 * @param isNotify_chanelping 是否生成提示消息
	 * @param messageTime 提示消息的发送时间
	 * @param notifyMessageSenderId 提示消息的发送者
	 * @param createGroupMessage 接收生成的提示消息
	 */
	public static String saveGroupFull(Context context,String groupid,List<IMUser> members,String currentTelno,String ownerTelno,String groupName,boolean isNotify,String conversationId,boolean isNotify_chanelping,long messageTime,boolean sendNotifyAfterCompleted,String notifyMessageSenderId,IMUserGroup createGroupMessage){
		// The defaults assume no name was given. In that case the stored name is built from member
		// names, and isrealname stays "false", which the readers use to show a generic title
		// instead.
		String	groupNameVal = "";
		String isRealName = "false";
		// 如果自带群名称
		if(!StringUtils.isEmpty(groupName)) {
			groupNameVal = groupName;
			isRealName = "true";
		}
		// 要为群创建的群成员们
		List<String> sqls = new ArrayList<String>();
		List<Object[]> values = new ArrayList<Object[]>();
		StringBuilder sb = new StringBuilder();
		StringBuilder nameSb = new StringBuilder();
		// Chooses the notice prefix. A notify call (which also zeroes messageTime), or a current
		// user who is the owner, gives "你邀请". Any other case gives the owner's name followed by
		// "邀请你和".
		if(isNotify_chanelping){ // 邀请
			if(isNotify){
				messageTime = 0;
				sb.append("你邀请");
			}else if(ownerTelno.equals(currentTelno)){
				sb.append("你邀请");
			}else{
				sb.append(ImUserHelper.getNameByMobile(ownerTelno));
				sb.append("邀请你和");
			}
		}
		// 处理群成员们
		for(IMUser user:members){
			// Members with a null or empty mobile get no row and no name. The count written later
			// still uses the size of the whole list.
			if(user != null && !TextUtils.isEmpty(user.getMobile())){
				final String telno = user.getMobile();
				// 创建群组成员关系
				String cmd = "insert or replace into im_user_group (groupid,usermobile) values (?,?)";
				Object[] value = new Object[]{groupid,user.getGuid()};
				sqls.add(cmd);
				values.add(value);
				String userName = user.getName();
				// The owner and the current user are left out of the invitee names because the
				// prefix already covers them. For example, owner A, current user B and members A,
				// B, C, D (with owner ≠ current) give "A邀请你和C、D加入了群聊".
				if (isNotify_chanelping && !telno.equals(ownerTelno) && !telno.equals(currentTelno)) {
					sb.append(userName).append("、");
				}
				if("false".equals(isRealName)){
					nameSb.append(userName).append("、");
				}
			}
		}
		if(nameSb.length()>0){
			nameSb.deleteCharAt(nameSb.length()-1);
			groupNameVal = nameSb.toString();
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
			sb.append("加入了群聊");
		}
		DbOperations.execMultiSqls(sqls, values);
		// 创建/刷新群信息及群会话
		String cmd = "insert or replace into im_group (id,name,important,icon,count,creator,isrealname) values (?,?,?,?,?,?,?)";
		String important = "false";
		String icon = "";
		int count = members.size();
		// ownerTelno is stored as creator. getGroupMembers compares it with member mobiles to put
		// the creator first.
		Object[] value = new Object[]{groupid,groupNameVal,important,icon,count,ownerTelno,isRealName};
		DbOperations.execSql(cmd, value);
		String realConversationId = conversationId;
		// A null conversationId falls back to the group's own conversation, so the returned id is
		// always the one the notice went into.
		if(realConversationId==null){
			realConversationId = IMConversationUtils.getOrCreateConversationId(groupid, IMConversation.Type.GROUP,null);
		}
		if(isNotify_chanelping){
			String cmdMsg = sb.toString();
			// The notice is created through createAndSaveMessage with the given sender, time and
			// deferred-send flag. It is handed to the caller only through the optional holder.
			IMMessage message = IMMessageUtils.createAndSaveMessage(notifyMessageSenderId, IMMessage.ChatType.GroupChat, cmdMsg,realConversationId, 0,messageTime,sendNotifyAfterCompleted);
			if(createGroupMessage!=null){
				createGroupMessage.setMessage(message);
			}
		}
		return realConversationId;
	}
	
	public static void deleteGroup(String groupId){
		// The group is read before its row is deleted because the icon path is stored only there.
		// The order is: icon file, then the group row, then the member rows, with the same
		// one-element argument array reused.
		IMGroup group = getGroup(groupId);
		String iconPath = group != null ? group.getIcon() : "";
		if(!StringUtils.isEmpty(iconPath)){
			FileUtil.deleteFile(new File(iconPath));
		}
		String cmd = "delete from im_group where id = ?";
		Object[] value = new Object[]{groupId};
		DbOperations.execSql(cmd, value);
		
		cmd = "delete from im_user_group where groupid = ?";
		DbOperations.execSql(cmd, value);
	}
	
	/**
	 * 获取群
	 */
	public static IMGroup getGroup(String groupid){
		if(groupid == null) return null;
		String sql = "select * from im_group where id = ?";
		return DbOperations.queryObject(IMGroup.class, sql, new String[]{groupid});
	}
	
	/**
	 * 获取群名称
	 */
	public static String getGroupName(String groupId){
		String sql = "select name from im_group where id = ?";
		Map<String, String> map = DbOperations.getUniqueMap(sql, new String[]{groupId});
		if(map == null) return null;
		return map.get("name");
	}
	
	/**
	 * 获取群成员列表，群创建者排在首位
	 */
	public static List<IMUser> getGroupMembers(String groupid){
		String sql = "select usermobile from im_user_group where groupid = ?";
		List<Map<String, String>> users = DbOperations.queryMaps(sql, new String[]{groupid});
		IMGroup group = getGroup(groupid);
		List<IMUser> members = new ArrayList<IMUser>();
		for(Map<String, String> user:users){
			IMUser u = ImUserHelper.getUserByGuid(user.get("usermobile"));
			if(u != null){
				// The creator is moved to index 0 by comparing each member's mobile with the
				// stored creator. Other members keep the order the query returned, and rows whose
				// guid finds no user are skipped.
				if(u.getMobile().equals(group.getCreator())){
					members.add(0,u);
				}else{
					members.add(u);
				}
			}
		}
		return members;
	}
	
	/**
	 * 获取群显示名称，如果获取不到则返回null
	 */
	public static String getGroupDisplayName(Context context,String groupid){
		String sql = "select name,isrealname from im_group where id = ?";
		Map<String, String> group = DbOperations.getUniqueMap(sql,  new String[]{groupid});
		if(group == null) return null;
		String name = group.get("name");
		String mIsrealName = group.get("isrealname");
		// Auto-named groups show "未命名" instead of the stored joined member names.
		if("false".equals(mIsrealName)){
			name = "未命名";
		}
		return name;
	}
	
	/**
	 * 获取群显示名称（附带数量信息）
	 */
	public static String getGroupTitleWithCount(Context context,String groupid){
		String sql = "select name,count,isrealname from im_group where id = ?";
		Map<String, String> group = DbOperations.getUniqueMap(sql,  new String[]{groupid});
		if(group == null) return null;
		String name = group.get("name");
		String count = group.get("count");
		String mIsrealName = group.get("isrealname");
		// For example, a count of 3 with isrealname "false" gives "群聊(3)", while a named group
		// "Team" gives "Team(3)".
		if("false".equals(mIsrealName)){
			return "群聊" + "(" + count + ")";
		}
		return name + "(" + count + ")";
	}
	
	/**
	 * 判断用户是否是群成员
	 * @param userid 用户id
	 * @param groupId 群id
	 */
	public static boolean isMemberOfGroup(Context context,String userid,String groupId){
		String sql = "select count(*) count from im_user_group where usermobile = ? and groupid = ?";
		Map<String, String> group = DbOperations.getUniqueMap(sql,  new String[]{userid,groupId});
		// Any count above zero means at least one matching membership row exists.
		if(group != null && NumberUtil.parseInt(group.get("count"))>0) return true;
		return false;
	}
	
	/**
	 * 刷新群信息
	 * detal: 新增的成员数，-1表示移除了成员
	 */
	public static void refreshGroupInfo(Context context,String groupId,int detal){
		if(groupId==null) return;
		IMGroup group = getGroup(groupId);
		String groupName = group.getName();
		List<IMUser> members = getGroupMembers(groupId);
		// 为true时重置群头像；新增成员后原有成员不少于9人时保留
		boolean hasIcon = !(detal > 0 && members.size() - detal >= 9);
		// Named groups keep their name. Otherwise the name is rebuilt from the current members,
		// creator first, following getGroupMembers' ordering.
		if(group.isIsrealname()){
			groupName = group.getName();
		}else{
			StringBuilder sb = new StringBuilder();
			for(IMUser member : members){
				if(!group.isIsrealname()){
					sb.append(member.getName()).append("、");
				}
			}
			if(sb.length()>0){
				sb.deleteCharAt(sb.length()-1);
				groupName = sb.toString();
			}
		}
		// 修改群人数和名称
		if(hasIcon){
			// Clears the icon column and then deletes the file, using the path read before this
			// update.
			String cmd = "update im_group set name = ?,icon = ?,count = ? where id = ?";
			Object[] value = new Object[]{groupName,"",members.size(),groupId};
			DbOperations.execSql(cmd, value);
			// 删除群头像文件
			if(!StringUtils.isEmpty(group.getIcon())){
				FileUtil.deleteFile(new File(group.getIcon()));
			}
		}else{
			String cmd = "update im_group set name = ?,count = ? where id = ?";
			Object[] value = new Object[]{groupName,members.size(),groupId};
			DbOperations.execSql(cmd, value);
		}
	}
	
	/**
	 * 从群中移除成员
	 * @param groupId 群id
	 * @param userId 用户id
	 */
	public static IMMessage removeMember(Context context,String groupId,String userId,boolean isNotify){
		// userId is matched against the usermobile column, which the save paths fill with user
		// guids. Passing -1 to refreshGroupInfo afterwards always resets the icon.
		String sql = "delete from im_user_group where usermobile = ? and groupid = ?";
		Object[] value = new Object[]{userId,groupId};
		DbOperations.execSql(sql, value);
		// 刷新群内人数和显示名称
		refreshGroupInfo(context,groupId,-1);
		IMMessage cmdMsg = null;
		// The notice is built only on request and looks up the removed user's name by guid.
		// Otherwise null is returned.
		if(isNotify){
			String msg = "你将" + ImUserHelper.getNameByGuid(userId) + "移出了群聊";
			String conversationId = IMConversationUtils.getOrCreateConversationId(groupId, IMConversation.Type.GROUP,null);
			cmdMsg = IMMessageUtils.createCmdMessage(null,IMMessage.ChatType.GroupChat,msg,conversationId,0);
		}
		return cmdMsg;
	}
	
	/**
	 * 修改群名称
	 */
	public static IMMessage renameGroup(String groupId,String name,String conversationId,boolean isNotify){
		// Setting isrealname to 'true' stops refreshGroupInfo and the title helpers from replacing
		// this name with member names or a generic title.
		String sql = "update im_group set name = ?,isrealname = 'true' where id = ?";
		Object[] value = new Object[]{name,groupId};
		DbOperations.execSql(sql, value);
		if(isNotify){
			String msg = "你修改群名为\"" + name + "\"";
			IMMessage cmdMsg = IMMessageUtils.createCmdMessage(null,IMMessage.ChatType.GroupChat,msg,conversationId, System.currentTimeMillis());
			return cmdMsg;
		}else{
			return null;
		}
	}
}
