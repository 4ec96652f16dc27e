/*
 * Static helpers that open a form screen through an Intent. Every public entry point funnels into
 * launchForm. launchForm closes any progress dialog on an AbstractBasicActivity host and puts the
 * form under EXTRA_DATA. It adds the title, data id, values and params only when they are
 * non-null, then starts the activity with or without a result depending on requestCode.
 */
package com.lorsavio.lib.form;

import android.app.Activity;
import android.content.Intent;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.lib.form.activity.FormActivity;

import java.util.HashMap;

/**
 * Open form activity.
 */
public class FormLauncher {

    /**
     * Launch form activity.
     *
     * @param activity Parent activity
     * @param form     Form object
     * @param dataId   Data id
     * @param value    Form values
     * @param param    Extra params
     * @param requestCode Request code, or null to start without result
     */
    public static void openForm(Activity activity, ICreateForm form, String dataId, HashMap<String, String> value, HashMap<String, String> param, Integer requestCode) {
        launchFormActivity(activity, FormActivity.class, form, dataId, value, param, requestCode);
    }

    /**
     * Opens the default FormActivity with initial values only; no data id or extra params are
     * sent.
     */
    public static void openFormWithParams(Activity activity, ICreateForm form, HashMap<String, String> value, Integer requestCode) {
        launchFormActivity(activity, FormActivity.class, form, null, value, null, requestCode);
    }

    /**
     * Opens a caller-chosen activity class with a title, and with no data id, values or params.
     */
    public static void openFormOfClass(Activity activity, Class<?> formActivityClass, ICreateForm form, String title, Integer requestCode) {
        launchForm(activity, formActivityClass, form, title, null, null ,null, requestCode);
    }
    public static void launchForm(Activity activity, Class<?> formActivityClass, ICreateForm form, String title, String dataId, HashMap<String, String> value, HashMap<String, String> param, Integer requestCode){
        // Closes the host's progress dialog before leaving it; other Activity types skip this
        // step.
        if(activity instanceof AbstractBasicActivity){
            ((AbstractBasicActivity) activity).dismissProgressDialog();
        }

        Intent intent = new Intent(activity, formActivityClass);
        intent.putExtra("EXTRA_DATA", form);
        if (title != null) {
            intent.putExtra("EXTRA_TITLE", title);
        }
        if (dataId != null) {
            intent.putExtra("EXTRA_DATAID", dataId);
        }
        if (value != null) {
            intent.putExtra("DATA", value);
        }
        if(param!=null)
            intent.putExtra("param",param);
        // A null requestCode starts the activity without a result; any Integer, 0 included, goes
        // through startActivityForResult, so the caller's onActivityResult receives that code.
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
    public static void launchFormActivity(Activity activity, Class<?> formActivityClass, ICreateForm form, String dataId, HashMap<String, String> value, HashMap<String, String> param, Integer requestCode) {
        launchForm(activity, formActivityClass, form, null, dataId, value, param, requestCode);
    }
}
