package com.lorsavio.form.view.topbar;

import android.content.Context;
import android.view.View;

/**
 * Makes a view the form module cannot make itself, because it lives in a library the form module
 * does not depend on. RemoteSelectViewFactory finds the creator's class name in a string resource.
 */
public interface FormViewCreator {
    View createFormView(Context context);
}
