package com.lorsavio.lib.common.registry;

import android.text.TextUtils;

/**
 * Makes the PersonalizationHandler named by a check_personalization code: the code is the
 * handler's class name, loaded by reflection.
 */
public class PersonalizationRegistry {

    /**
     * Returns null for an empty code, a class that is missing or is no PersonalizationHandler, and
     * when instantiating it fails.
     */
    public static PersonalizationHandler create(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(code.trim());
            if (PersonalizationHandler.class.isAssignableFrom(cls)) {
                return (PersonalizationHandler) cls.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
