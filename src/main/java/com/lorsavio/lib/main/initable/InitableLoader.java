/*
 * Maps string keys to class names and creates an Initable by reflection, using the class's
 * no-argument constructor.
 */
package com.lorsavio.lib.main.initable;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class InitableLoader {

    private static Map<String, String> initables = new HashMap<String, String>();

    static {
        initables.put("hgjt_main_popuwindow", "com.lorsavio.legwork.project.hgjt.popupwindow.HgjtPlanListPopupWindowInitable");
    }

    /**
     * Returns null for an unknown key or an empty name, or when loading, instantiating or casting
     * the class fails; failures are printed.
     */
    public static Initable getInitable(String key){
        String name = initables.get(key);
        if (!TextUtils.isEmpty(name)){
            try {
                Class c = Class.forName(name);
                return (Initable) c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
