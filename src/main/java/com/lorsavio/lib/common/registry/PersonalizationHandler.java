package com.lorsavio.lib.common.registry;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;

/**
 * A customer-specific addition to the attendance screen (KqsbActivity), chosen by the
 * check_personalization code of attendance_cfginfo and made by PersonalizationRegistry.
 */
public interface PersonalizationHandler {

    /**
     * Called once, after the attendance state has loaded and before getFragment.
     */
    void attach(RegistryCallback callback);

    /**
     * Extra views shown on the screen, or null for none.
     */
    Fragment getFragment();

    /**
     * Name of the id of the layout that takes the fragment; empty for R.id.personalizationLayout.
     */
    String getLayoutIdName();

    /**
     * False vetoes the submit; the handler tells the user why.
     */
    boolean canSubmit();

    /**
     * Adds or overwrites fields of the sign-in/sign-out request.
     */
    void fillSignParams(JSONObject params);

    /**
     * True when the handler has shown its own prompt for the failure, so the screen shows none.
     */
    boolean handleSignFail(String resultCode, String errorInfo);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
