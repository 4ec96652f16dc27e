package com.lorsavio.lib.tool.util;

import android.content.Context;

import com.lorsavio.base.AbstractBasicApplication;

/**
 * Project switches. Each one is a string resource of the app named "project_..." (the same way
 * as project_enable_encryptlock and the other project_ settings); it is on only when its value
 * is exactly "true", and a project that does not define the resource has it off.
 */
public class ProjectUtil {

    private static boolean isEnabled(String resourceName) {
        Context context = AbstractBasicApplication.app;
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return id != 0 && "true".equals(context.getString(id));
    }

    /**
     * The Passing (Yum) project: its own contact picker, notice list, camera and workflow keys.
     */
    public static boolean isPassing() {
        return isEnabled("project_passing");
    }

    /**
     * Hide employees' mobile numbers: in contact lists and the call panel of the user card.
     */
    public static boolean shouldHideMobile() {
        return isEnabled("project_hide_mobile");
    }

    /**
     * Show role names next to employees (the signed-in user's roles on the work tab, each
     * user's role in the contact tree).
     */
    public static boolean shouldShowRoleName() {
        return isEnabled("project_show_rolename");
    }

    /**
     * Show the locate time segments on the track playback screen.
     */
    public static boolean isLocateTimeSegmentEnabled() {
        return isEnabled("project_enable_locatetimesegment");
    }

    /**
     * Accounts are mobile numbers: the Me tab shows the number instead of the user code.
     */
    public static boolean isMobileAccountProject() {
        return isEnabled("project_mobile_account");
    }

    /**
     * Hide the system settings and about entries on the Me tab.
     */
    public static boolean isSettingsHiddenProject() {
        return isEnabled("project_hide_settings");
    }

    /**
     * Registration login sends validType "VAL_LSB" for the server's extra validation.
     */
    public static boolean needLsbValidation() {
        return isEnabled("project_lsb_validation");
    }
}
