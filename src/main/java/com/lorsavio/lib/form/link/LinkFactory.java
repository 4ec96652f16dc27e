package com.lorsavio.lib.form.link;

import android.text.TextUtils;
import android.util.Log;

/**
 * Creates the link handler of a row from its link type, which names an ILink implementation
 * class (it needs a public no-argument constructor).
 */
public class LinkFactory {

    /**
     * Returns a new handler, or null when the type is empty or names no usable ILink class.
     */
    public static ILink create(String linkType) {
        if (TextUtils.isEmpty(linkType)) {
            return null;
        }
        try {
            Object link = Class.forName(linkType).getDeclaredConstructor().newInstance();
            if (link instanceof ILink) {
                return (ILink) link;
            }
            Log.w("LinkFactory", linkType + " is not an ILink");
        } catch (Exception e) {
            Log.w("LinkFactory", "cannot create link " + linkType, e);
        }
        return null;
    }
}
