package com.lorsavio.form.bean;

/**
 * Form linkage event posted on the EventBus when a select row receives its pick result. code is
 * the key of the row that made the pick; data is the picked record as JSON text (may be null).
 * Rows listening with "code:field" copy that field of data into themselves.
 */
public class FormAssociatedEvent {
    private final String code;
    private final String data;

    public FormAssociatedEvent(String code, String data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
