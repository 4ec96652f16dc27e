package com.lorsavio.lib.tool.util;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.locate.support.AmapLocatable;
import com.lorsavio.locate.support.BDLocatable;
import com.lorsavio.locate.support.Locatable;

/**
 * Chooses the location provider for LocateManager: AMap by default, Baidu as the alternate. The
 * choice comes from the server's map settings and is kept in DbEditor, so it applies from the
 * next start of the app.
 */
public class LocatableUtil {

    /** AMap (高德) location. */
    public static final String TYPE_DEFAULT = "amap";
    /** Baidu (百度) location. */
    public static final String TYPE_ALTERNATE = "baidu";

    private static final String KEY_LOCATABLE_TYPE = "locatable_type";

    public static void setLocatableType(String type) {
        DbEditor.INSTANCE.putPromptly(KEY_LOCATABLE_TYPE, type);
    }

    /**
     * @param type TYPE_DEFAULT or TYPE_ALTERNATE; null means the stored choice (AMap when none is
     *             stored)
     * @return a new, not yet started provider
     */
    public static Locatable getLocatable(String type) {
        if (type == null) {
            type = DbEditor.INSTANCE.getString(KEY_LOCATABLE_TYPE, TYPE_DEFAULT);
        }
        if (TYPE_ALTERNATE.equals(type)) {
            return new BDLocatable();
        }
        return new AmapLocatable();
    }
}
