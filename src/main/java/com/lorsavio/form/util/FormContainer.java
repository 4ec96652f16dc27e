package com.lorsavio.form.util;

/**
 * Marks the screen that hosts a form (CommonFormActivity, the workflow screens); it is handed to
 * the form view with setFormContainer.
 */
public interface FormContainer {
}
