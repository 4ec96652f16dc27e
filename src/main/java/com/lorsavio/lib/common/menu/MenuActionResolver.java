package com.lorsavio.lib.common.menu;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.lib.tool.action.IMenuAction;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the action behind a menu entry's action code. The module controllers are found by class
 * name when first needed, the Yum controller before the core one; a controller whose class is not
 * in the app is skipped. A code is tried whole first (e.g. "yum/passing_feedback"), then by its
 * part after the last '/' ("passing_feedback"), each time in every controller in turn.
 */
public final class MenuActionResolver {

    private static final String TAG = "MenuActionResolver";

    /**
     * Controller classes in the order they are asked.
     */
    private static final String[] CONTROLLER_CLASSES = {
            "com.lorsavio.yum.menu.YumMenuController",
            "com.lorsavio.lib.main.menu.CoreMenuController"
    };

    private static List<AbstractMenuController> controllers;

    private MenuActionResolver() {
    }

    private static synchronized List<AbstractMenuController> getControllers() {
        if (controllers == null) {
            List<AbstractMenuController> found = new ArrayList<>();
            for (String className : CONTROLLER_CLASSES) {
                try {
                    Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (instance instanceof AbstractMenuController) {
                        found.add((AbstractMenuController) instance);
                    }
                } catch (Exception | LinkageError e) {
                    DebugLog.logInfo(TAG, "menu controller not available: " + className);
                }
            }
            controllers = Collections.unmodifiableList(found);
        }
        return controllers;
    }

    /**
     * The action for a menu action code, or null when no controller knows it (the caller then
     * tells the user the app is too old for the menu).
     */
    public static IMenuAction resolve(String action) {
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        List<String> codes = new ArrayList<>();
        codes.add(action);
        int slash = action.lastIndexOf('/');
        if (slash >= 0 && slash < action.length() - 1) {
            codes.add(action.substring(slash + 1));
        }
        List<AbstractMenuController> list = getControllers();
        for (String code : codes) {
            for (AbstractMenuController controller : list) {
                IMenuAction found = controller.getImenuAction(code);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every stored menu entry in position order, as the first available controller lays the menu
     * out; with no controller, the stored rows as they are.
     */
    public static List<MenuItem> getMenuItems(Context context) {
        List<AbstractMenuController> list = getControllers();
        List<MenuItem> items = list.isEmpty() ? AbstractMenuController.queryMenuItems() : list.get(0).initMenu();
        return items != null ? items : new ArrayList<MenuItem>();
    }
}
