/*
 * Supplies two entries, 对账明细 and 客户余额, each with a drawable id looked up by name, to the shared
 * submenu base. Selecting either entry only shows the "暂未开放" toast; no page opens.
 */
package com.lorsavio.yum.activity;

import android.content.res.Resources;

import com.lorsavio.base.util.CommonTools;

import java.util.HashMap;
import java.util.Map;

public class YumFinanceIntercourseSubMenuActivity extends AbstractSubMenuActivity {

    @Override
    protected void loadMenuItems() {
        Resources res = getResources();
        String packageName = this.getPackageName();

        // 对账明细
        Map<String, String> item1 = new HashMap<>();
        item1.put("name", "对账明细");
        item1.put("icon", String.valueOf(res.getIdentifier("ic_fi_menu_dzmx", "drawable", packageName)));
        menuItems.add(item1);

        // 客户余额
        Map<String, String> item2 = new HashMap<>();
        item2.put("name", "客户余额");
        item2.put("icon", String.valueOf(res.getIdentifier("ic_fi_menu_khye", "drawable", packageName)));
        menuItems.add(item2);
    }

    @Override
    protected boolean hasSpecialItems() {
        return false;
    }

    @Override
    protected void onMenuItemClick(String id, String itemName) {
        // A null name is ignored, and every other name, listed or not, gets the same toast.
        if (itemName == null) return;
        switch (itemName) {
            case "对账明细":    //dzmx
            case "客户余额":    //khye
                CommonTools.showInfoToast(this, "暂未开放");
                break;
            default:
                CommonTools.showInfoToast(this, "暂未开放");
                break;
        }
    }
}
