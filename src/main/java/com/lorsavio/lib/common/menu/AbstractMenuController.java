package com.lorsavio.lib.common.menu;

import android.text.TextUtils;

import com.lorsavio.lib.tool.action.IMenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a module's menu controller: it maps menu action codes to the actions that open them.
 * A controller keeps two tables, action instances by code and action class names by code; the
 * shared lookup here reads the first, then creates the class the second names and keeps the
 * instance in the first. MenuActionResolver asks the controllers in turn.
 */
public abstract class AbstractMenuController {

    private static final String TAG = "AbstractMenuController";

    /**
     * The action for one exact code (for example "bfjh" or "sale/kqsb"), or null when this
     * controller has none.
     */
    public abstract IMenuAction getImenuAction(String action);

    /**
     * The stored menu rows, in position order.
     */
    public List<MenuItem> initMenu() {
        return queryMenuItems();
    }

    /**
     * Looks code up in actionMap, then in pathMap: a class name found there is loaded and created
     * with its no-argument constructor, and the instance is put into actionMap so later taps share
     * it. Null when neither table holds the code, or when the named class is missing, cannot be
     * created or is no IMenuAction.
     */
    public static IMenuAction getImenuAction(Map<String, IMenuAction> actionMap, Map<String, String> pathMap, String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        synchronized (actionMap) {
            IMenuAction action = actionMap.get(code);
            if (action != null) {
                return action;
            }
            String className = pathMap.get(code);
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            try {
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                if (instance instanceof IMenuAction) {
                    action = (IMenuAction) instance;
                    actionMap.put(code, action);
                    return action;
                }
                DebugLog.logError(TAG, className + " is not a menu action (" + code + ")");
            } catch (Exception | LinkageError e) {
                DebugLog.logException(TAG, "menu action " + className + " for " + code + " cannot be created", e);
            }
            return null;
        }
    }

    /**
     * Every row of t_meun_config once, by position. A menu granted to several of the user's roles
     * is stored once per role; only its first row is kept.
     */
    static List<MenuItem> queryMenuItems() {
        List<MenuItem> rows = DbOperations.queryList(MenuItem.class,
                "select * from t_meun_config order by cast(position as integer)", null);
        if (rows == null) {
            return new ArrayList<>();
        }
        Map<String, MenuItem> byGuid = new LinkedHashMap<>();
        List<MenuItem> result = new ArrayList<>();
        for (MenuItem row : rows) {
            if (TextUtils.isEmpty(row.getGuid())) {
                result.add(row);
            } else if (!byGuid.containsKey(row.getGuid())) {
                byGuid.put(row.getGuid(), row);
                result.add(row);
            }
        }
        return result;
    }
}
