/*
 * Maps each row of t_meun_config to a menu entry and offers static lookups on that table through
 * DbOperations. The existence checks each run a parameterised select and count a non-null unique
 * map as a hit, while the list and name lookups return mapped MenuItem objects. Instances act as
 * their own Comparator, ordering entries by position so that a loaded list can be sorted for
 * display. A few fields name no column and hold only per-instance state, such as the unread badge.
 */
package com.lorsavio.lib.tool.bean;

import android.text.TextUtils;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.Comparator;
import java.util.List;

@DatabaseTable(tableName= "t_meun_config")
public class MenuItem implements Comparator<Object>{

	@DatabaseField(columnName = "name")
    private String name;

	@DatabaseField(columnName = "guid")
    private String guid;
    
    @DatabaseField(columnName = "parentguid")
    private String parentguid;

	@DatabaseField(columnName = "action")
    private String action;

	@DatabaseField(columnName = "icon")
    private String icon;

	@DatabaseField(columnName = "remark")
    private String remark;

	@DatabaseField(columnName = "params")
    private String params;
    
    @DatabaseField(columnName = "count")
    private String count;

	/**
	 * Bound to the roleid column, which queryByRoleId and hasMenuByNameAndRole filter on.
	 */
	@DatabaseField(columnName = "roleid")
    private String role_guid;

	@DatabaseField(columnName = "datainccodes")
    private String datainccodes;

	@DatabaseField(columnName = "dataversioncodes")
    private String dataversioncodes;

	@DatabaseField(columnName = "position")
    private int position;

	/**
	 * Starts at 1, so a newly built item counts as updated until it is set to 0.
	 */
	@DatabaseField(columnName = "isUpdatafinish")
    private int isUpdatafinish = 1;//0未更新，1已更新.

	@DatabaseField(columnName = "formid")
	private String formid;

    /**
     * Names no column, so its value lives only on this instance; the same holds for the unread
     * fields below.
     */
    private boolean isneedup;

	private int unreadNum;//未读消息数，默认0.
	private boolean showUnreadIcon;//是否显示未读消息图标，默认否

	/**
	 * True when a row with this guid exists; the answer rests only on getUniqueMap returning
	 * non-null.
	 */
	public static boolean hasMenu(String guid){
		return DbOperations.getUniqueMap("select * from t_meun_config where guid=?", new String[]{guid}) != null;
	}

	public static boolean hasMenuByAction(String action){
		return DbOperations.getUniqueMap("select * from t_meun_config where action=?", new String[]{action}) != null;
	}

	/**
	 * Matches any action that contains the argument, because "%" is added on both sides: "order"
	 * also hits "orderList". Any % or _ inside the argument keeps its LIKE meaning.
	 */
	public static boolean hasMenuByActionLike(String action){
		return DbOperations.getUniqueMap("select * from t_meun_config where action like ?", new String[]{"%"+action+"%"}) != null;
	}

	public static boolean hasMenuByNameAndRole(String name, String roleid){
		return DbOperations.getUniqueMap("select * from t_meun_config where name=? and roleid=?", new String[]{name, roleid}) != null;
	}

	/**
	 * A null or empty roleId returns every menu row instead of none; otherwise only rows whose
	 * roleid equals it are returned.
	 */
	public static List<MenuItem> queryByRoleId(String roleId){
		if(TextUtils.isEmpty(roleId))
			return DbOperations.queryAll(MenuItem.class);
		return DbOperations.queryList(MenuItem.class, "select * from t_meun_config where roleid=?", new String[]{roleId});
	}

	/**
	 * Returns null when no row has this guid, so callers must handle a missing name.
	 */
	public static String fetchMenuName(String menuId){
		MenuItem menu = DbOperations.queryObject(MenuItem.class, "select * from t_meun_config where guid=?", new String[]{menuId});
		return menu != null ? menu.getName() : null;
	}
	
	/**
	 * Orders by ascending position: positions 3 and 5 give -1, and equal positions give 0. Both
	 * arguments are cast to MenuItem, so any other type throws ClassCastException.
	 */
	@Override
	public int compare(Object lhs, Object rhs) {
		if(((MenuItem) lhs).getPosition() > ((MenuItem) rhs).getPosition())
			return 1;
		else if(((MenuItem) lhs).getPosition() == ((MenuItem) rhs).getPosition())
			return 0;
		else return -1;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getParentguid() {
		return parentguid;
	}

	public void setParentguid(String parentguid) {
		this.parentguid = parentguid;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getRole_guid() {
		return role_guid;
	}

	public void setRole_guid(String role_guid) {
		this.role_guid = role_guid;
	}

	public String getDatainccodes() {
		return datainccodes;
	}

	public void setDatainccodes(String datainccodes) {
		this.datainccodes = datainccodes;
	}

	public String getDataversioncodes() {
		return dataversioncodes;
	}

	public void setDataversioncodes(String dataversioncodes) {
		this.dataversioncodes = dataversioncodes;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getIsUpdatafinish() {
		return isUpdatafinish;
	}

	public void setIsUpdatafinish(int isUpdatafinish) {
		this.isUpdatafinish = isUpdatafinish;
	}


	public boolean isneedup() {
		return isneedup;
	}

	public void setIsneedup(boolean isneedup) {
		this.isneedup = isneedup;
	}

	public String getFormid() {
		return formid;
	}

	public void setFormid(String formid) {
		this.formid = formid;
	}

	public int getUnreadNum() {
		return unreadNum;
	}

	public boolean isShowUnreadIcon() {
		return showUnreadIcon;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	public void setShowUnreadIcon(boolean showUnreadIcon) {
		this.showUnreadIcon = showUnreadIcon;
	}
}
