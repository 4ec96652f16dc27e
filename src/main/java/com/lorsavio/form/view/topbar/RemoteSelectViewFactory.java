package com.lorsavio.form.view.topbar;

import android.content.Context;
import android.view.View;

/**
 * Makes the views the form module borrows from other libraries: the remote-query select view and
 * the top bar. Their classes are named in string resources (form_viewpath_remoteselect,
 * form_viewpath_topbar), either a FormViewCreator or a View with a (Context) constructor. A missing
 * resource, the text "null" or a failed load gives null.
 */
public class RemoteSelectViewFactory {
    private static final String RES_REMOTESELECT = "form_viewpath_remoteselect";
    private static final String RES_TOPBAR = "form_viewpath_topbar";

    /**
     * The select view a "RemoteQuery" select row shows (a SelectView).
     */
    public static View create(Context context) {
        return createByResource(context, RES_REMOTESELECT);
    }

    /**
     * The title bar of the form screens (a FormTopBar).
     */
    public static View createTopBar(Context context) {
        return createByResource(context, RES_TOPBAR);
    }

    private static View createByResource(Context context, String resName) {
        try {
            int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            if (resId == 0) {
                return null;
            }
            String className = context.getString(resId);
            if ("null".equals(className)) {
                return null;
            }
            Class<?> cls = Class.forName(className);
            if (FormViewCreator.class.isAssignableFrom(cls)) {
                FormViewCreator creator = (FormViewCreator) cls.newInstance();
                return creator.createFormView(context);
            } else if (View.class.isAssignableFrom(cls)) {
                return (View) cls.getConstructor(Context.class).newInstance(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
