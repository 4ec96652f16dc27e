/*
 * Callback that supplies a title and signals successful completion.
 */
package com.lorsavio.form.callback;

public interface FormCallback {

    String getTitle();

    void onSuccess();
}
