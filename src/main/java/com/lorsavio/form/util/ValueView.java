/*
 * Lets Row read, write, fill and lock a view's value without knowing its class.
 */
package com.lorsavio.form.util;

public interface ValueView {
    Object getValue();
    void setValue(Object value);
    void setReadOnly(boolean readOnly);
    void setContent(String content);
}
