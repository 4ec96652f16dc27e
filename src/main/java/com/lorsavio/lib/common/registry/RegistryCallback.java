package com.lorsavio.lib.common.registry;

import android.content.Intent;

/**
 * The screen a PersonalizationHandler is attached to (KqsbActivity): what the handler may use of
 * it. Results of startActivityForResult come back through PersonalizationHandler.onActivityResult.
 */
public interface RegistryCallback {

    void showProgress(String message);

    void dismissProgressDialog();

    void showErrorToast(String message);

    void startActivityForResult(Intent intent, int requestCode);
}
