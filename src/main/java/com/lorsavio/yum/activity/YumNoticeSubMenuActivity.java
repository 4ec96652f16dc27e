/*
 * Builds a two-entry notice menu and routes taps by code. loadMenuItems appends name/code/icon
 * maps to the inherited menuItems list, and onMenuItemClick switches on the tapped code to open
 * either the history screen or the add-list screen.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.content.res.Resources;

import com.lorsavio.lib.core.activity.NoticeAddListActivity;
import com.lorsavio.lib.core.activity.NoticeHistoryActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Notice sub-menu opened by the core/notice menu entry: the notice history and the list of
 * notices the user has sent (from which new ones are written).
 */
public class YumNoticeSubMenuActivity extends AbstractSubMenuActivity {

    @Override
    protected void loadMenuItems() {
        Resources res = getResources();
        String packageName = this.getPackageName();

        Map<String, String> noticeItem = new HashMap<>();
        noticeItem.put("name", "通知公告");
        noticeItem.put("code", "notice");
        // The icon is stored as a drawable resource id in text form, looked up by name at runtime;
        // getIdentifier gives 0 when no drawable has that name, so the value would then be "0".
        noticeItem.put("icon", String.valueOf(res.getIdentifier("ic_notice_menu_tzgg", "drawable", packageName)));
        menuItems.add(noticeItem);

        Map<String, String> addListItem = new HashMap<>();
        addListItem.put("name", "发布通知");
        addListItem.put("code", "notice_add_list");
        addListItem.put("icon", String.valueOf(res.getIdentifier("ic_notice_menu_fbtz", "drawable", packageName)));
        menuItems.add(addListItem);
    }

    @Override
    protected boolean hasSpecialItems() {
        return false;
    }

    @Override
    protected void onMenuItemClick(String code, String name) {
        // A switch on a null String throws NullPointerException, so a missing code returns here
        // first.
        if (code == null) return;
        switch (code) {
            case "notice": {
                startActivity(new Intent(this, NoticeHistoryActivity.class));
            } break;
            case "notice_add_list": {
                Intent intent = new Intent(this, NoticeAddListActivity.class);
                // The tapped entry's name, here "发布通知", becomes the next screen's title.
                intent.putExtra("EXTRA_TITLE", name);
                startActivity(intent);
            } break;
            // Codes other than the two added in loadMenuItems are ignored.
            default:
                break;
        }
    }
}
