/*
 * Builds a submenu of seven performance entries and routes taps on them. loadMenuItems fills the
 * inherited menuItems with maps holding a name, a code and an icon. onMenuItemClick dispatches on
 * the display name, not the code, so a name changed in loadMenuItems must also change in its
 * matching case. Only the first three entries open a screen; the other four show the same toast.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;

import com.lorsavio.base.util.CommonTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Performance submenu. The three achievement screens open from their entries; the others show a
 * "not open" toast.
 */
public class YumAchievementSubMenuActivity extends AbstractSubMenuActivity {

	@Override
	protected void onMenuItemClick(String clickItemCode, String itemName) {
		// A null name does nothing, which also keeps the string switch from throwing.
		if(itemName == null) {
			return;
		}
		switch(itemName) {
		case "基层绩效":
			startActivity(new Intent(this, YumAchievementsSalerActivity.class));
			break;
		case "督导绩效":
			startActivity(new Intent(this, YumAchievementsSupervisionActivity.class));
			break;
		case "业务经理绩效":
			startActivity(new Intent(this, YumAchievementsManagerActivity.class));
			break;
		// These four cases and the default all show the same toast. A new entry needs its own case
		// only if it should open a screen.
		case "评优动态播报":
			CommonTools.showErrorToast(this, "暂未开放");
			break;
		case "总经理绩效":
			CommonTools.showErrorToast(this, "暂未开放");
			break;
		case "业务部门绩效":
			CommonTools.showErrorToast(this, "暂未开放");
			break;
		case "专项经理绩效":
			CommonTools.showErrorToast(this, "暂未开放");
			break;
		default:
			CommonTools.showErrorToast(this, "暂未开放");
		}
	}

	@Override
	protected void loadMenuItems() {
		Resources resources = getResources();
		String packageName = getPackageName();
		
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("name", "基层绩效");
		map1.put("code", "yum_submenu_base_achievement");
		// The icon is a drawable resource id looked up by name and stored as a string. A drawable
		// name that does not exist yields 0.
		map1.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_jcjx", "drawable", packageName)));
		// Entries are added in this order, which is the order they reach menuItems.
		menuItems.add(map1);

		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("name", "督导绩效");
		map2.put("code", "yum_submenu_supervision_achievement");
		map2.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_ddjx", "drawable", packageName)));
		menuItems.add(map2);

		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("name", "业务经理绩效");
		map3.put("code", "yum_submenu_manager_achievement");
		map3.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_ywjljx", "drawable", packageName)));
		menuItems.add(map3);

		Map<String, String> map4 = new HashMap<String, String>();
		map4.put("name", "评优动态播报");
		map4.put("code", "yum_submenu_pydtbb_achievement");
		map4.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_pydtbb", "drawable", packageName)));
		menuItems.add(map4);

		Map<String, String> map5 = new HashMap<String, String>();
		map5.put("name", "总经理绩效");
		map5.put("code", "yum_submenu_zjl_achievement");
		map5.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_zjljx", "drawable", packageName)));
		menuItems.add(map5);

		Map<String, String> map6 = new HashMap<String, String>();
		map6.put("name", "业务部门绩效");
		map6.put("code", "yum_submenu_ywbm_achievement");
		map6.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_ywbmjx", "drawable", packageName)));
		menuItems.add(map6);

		Map<String, String> map7 = new HashMap<String, String>();
		map7.put("name", "专项经理绩效");
		map7.put("code", "yum_submenu_zxjl_achievement");
		map7.put("icon", String.valueOf(resources.getIdentifier("ic_amt_menu_zxjljx", "drawable", packageName)));
		menuItems.add(map7);
	}

	@Override
	protected boolean hasSpecialItems() {
		return true;
	}
}
