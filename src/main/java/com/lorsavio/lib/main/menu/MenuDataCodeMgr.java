/*
 * Refreshes the data behind menu entries: it reads the t_meun_config rows that list version codes
 * or incremental codes, marks each row unfinished, syncs every code through DataVersionMgr and
 * then marks the row finished. updateMenuDataAsync runs the load and the update on an AsyncTask
 * pool thread. Progress goes out as events at two levels, one per menu and one per data code.
 * checkMenuDataReady reads the isUpdatafinish flag to stop a menu from opening while its data is
 * still being refreshed.
 */
package com.lorsavio.lib.main.menu;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.lib.main.event.MenuUpdataProgressChangeEvent;
import com.lorsavio.lib.main.event.MenuUpdataStatusMgr;
import com.lorsavio.lib.main.event.UpdataProgressChangeEvent;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.utils.DebugLog;

import java.util.List;

public class MenuDataCodeMgr {
    /**
     * True while updateMenuItems is working through the menus; it is written on whatever thread
     * runs that loop, which is the pool thread when started through updateMenuDataAsync.
     */
    public static boolean updating;

    /**
     * The callback runs on the same background thread after every menu has been processed, not on
     * the UI thread, so any view work in it must be posted.
     */
    public static void updateMenuDataAsync(final boolean showProgress, final Runnable callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<MenuItem> menuItems = loadMenuItems();
                updateMenuItems(menuItems, showProgress);
                if(callback != null) callback.run();
            }
        });

    }

    public static List<MenuItem> loadMenuItems() {
        // Selects only menus that name at least one code in either column, in display order, so
        // menus without codes never have their finish flag reset here.
        String sql = "select * from t_meun_config where (dataversioncodes is not null and dataversioncodes != '') or (datainccodes is not null and datainccodes != '') order by position";
        List<MenuItem> menuItems = DbOperations.queryList(MenuItem.class, sql, null);
        return menuItems;
    }

    public static void updateMenuItems(List<MenuItem> menuItems, boolean showProgress) {
        // With nothing to sync, a single 0-of-0 event still tells a progress listener that the run
        // is over.
        if (menuItems == null || menuItems.isEmpty()) {
            if(showProgress) postMenuProgress(0, 0, true);
            return;
        }
        // Every row is reset before any sync starts, so checkMenuDataReady blocks all of these
        // menus at once, not only the one currently syncing.
        for(MenuItem menuItem : menuItems) {
             DbOperations.execSql("UPDATE t_meun_config SET isUpdatafinish = 0 where guid=?",new Object[]{menuItem.getGuid()});
        }
        updating = true;
        int sum = menuItems.size();
        int index = 1;
        boolean isEnd = false;
        boolean isAllSucc = true;
        if(showProgress) postMenuProgress(sum, 0, true);
        for(MenuItem menuItem : menuItems) {
            // Example with 3 menus: index runs 1, 2, 3 and only the third call gets isEnd true,
            // which is passed down so that menu's code-level events are flagged as the end.
            if(index == sum) isEnd = true;
            if(!updateSingleMenuData(menuItem, isEnd)) {
                isAllSucc = false;
            }
            if(isEnd) {
                updating = false;
            }
            // isAllSucc is cumulative, so once any earlier menu fails every later menu-level event
            // reports false.
            if(showProgress) postMenuProgress(sum, index, isAllSucc);
            index ++;
        }
        updating = false;
    }

    private static boolean updateSingleMenuData(final MenuItem menuItem, final boolean isEnd) {
        if(menuItem == null) {
            return true;
        }
        DebugLog.logInfo("MenuDataCodeMgr", "getSingleMenuData start:" + menuItem.getAction());
        final String guid = menuItem.getGuid();
        String dataversioncodes = menuItem.getDataversioncodes();
        String datainccodes = menuItem.getDatainccodes();
        int total = 0;
        // total counts the comma-separated codes in both lists; for example "a,b" and "c" give 3,
        // and because split drops trailing empty strings "a,b," also counts as 2.
        if(!TextUtils.isEmpty(dataversioncodes)) {
            total += dataversioncodes.split(",").length;
        }
        if(!TextUtils.isEmpty(datainccodes)) {
            total += datainccodes.split(",").length;
        }
        // No codes to sync counts as success.
        if(total == 0) {
            return true;
        }
        int index = 1;
        boolean isAllSucc = true;
        postProgress(guid, 0, total, true, false);
        if(!TextUtils.isEmpty(dataversioncodes)) {
            String[] codes = dataversioncodes.split(",");
            // Version codes go first, then incremental codes, sharing one running index so the
            // events count from 1 up to total across both lists.
            for(String code: codes) {
                // A failed code does not stop the loop; the remaining codes are still synced and
                // the failure only turns isAllSucc false.
                if(!DataVersionMgr.syncVersionData(code, true)) {
                    isAllSucc = false;
                }
                postProgress(guid, index, total, isAllSucc, isEnd);
                index ++;
            }
        }
        if(!TextUtils.isEmpty(datainccodes)) {
            String[] codes = datainccodes.split(",");
            for(String code: codes) {
                if(!DataVersionMgr.syncAdderData(code, true)) {
                    isAllSucc = false;
                }
                postProgress(guid, index, total, isAllSucc, isEnd);
                index ++;
            }
        }
        // The row is marked finished even when some codes failed; failure is reported only through
        // the return value and the events.
        DbOperations.execSql("UPDATE t_meun_config SET isUpdatafinish = 1 where guid=?",new Object[]{guid});
        DebugLog.logInfo("MenuDataCodeMgr", "getSingleMenuData end:" + menuItem.getAction());
        return isAllSucc;
    }

    /**
     * Returns false and shows a non-cancelable waiting dialog when the menu's row still has
     * isUpdatafinish 0; a menu with no row passes.
     */
    public static boolean checkMenuDataReady(Context context, String menuid){
        boolean pass = true;
        MenuItem menuItem = DbOperations.queryObject(MenuItem.class,"select * from t_meun_config where guid=?",new String[]{menuid});
        if(menuItem != null){
            if(menuItem.getIsUpdatafinish() == 0){
                pass = false;
                AbstractBasicActivity.showMessageDialogWithCallback(context,null,"模块数据更新中，请稍候...",false,null);
            }
        }
        return pass;
    }

    /**
     * Returns true as soon as any code in either list reports needUpdate; nothing is synced here.
     */
    public static boolean needsUpdate(MenuItem menuItem) {
        if(menuItem != null) {
            String dataversioncodes = menuItem.getDataversioncodes();
            String datainccodes = menuItem.getDatainccodes();
            if(!TextUtils.isEmpty(dataversioncodes)) {
                String[] codes = dataversioncodes.split(",");
                for(String code: codes) {
                    if(DataVersionMgr.getDataVersion(code).needUpdate) {
                        return true;
                    }
                }
            }
            if(!TextUtils.isEmpty(datainccodes)) {
                String[] codes = datainccodes.split(",");
                for(String code: codes) {
                    if(DataVersionMgr.getDataVersion(code).needUpdate) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void postProgress(String guid, int progress, int total, boolean isAllSucc, boolean isEnd) {
        UpdataProgressChangeEvent event = new UpdataProgressChangeEvent();
        event.setGuid(guid);
        event.setProgress(progress);
        event.setSum(total);
        event.setAllSucc(isAllSucc);
        event.setEnd(isEnd);

        // Handed to MenuUpdataStatusMgr under the menu guid before being posted on the event bus.
        MenuUpdataStatusMgr.INSTANCE.addProgressEvent(guid, event);
        EventBusUtil.postEvent(event);
    }

    /**
     * Menu-level event: sum is the number of menus and progress the number handled so far.
     */
    private static void postMenuProgress(int total, int progress ,boolean isAllSucc){
        MenuUpdataProgressChangeEvent event = new MenuUpdataProgressChangeEvent();
        event.setSum(total);
        event.setProgress(progress);
        event.setAllSucc(isAllSucc);
        EventBusUtil.postEvent(event);
    }
}
