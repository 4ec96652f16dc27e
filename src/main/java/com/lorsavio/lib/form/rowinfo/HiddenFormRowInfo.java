package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a row without a view that submits a value. The hidden type decides the value:
 * "timemills", "time" and "date" give the current time; anything else gives the value of the
 * shared key in DbEditor when one is set, else the value given here.
 */
public class HiddenFormRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 8236050826941157632L;

    private Object value;
    private String hiddenType;
    private String sharedKey;

    @Override
    public RowType getRowType() {
        return RowType.HiddenFormRow;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getHiddenType() {
        return hiddenType;
    }

    public void setHiddenType(String hiddenType) {
        this.hiddenType = hiddenType;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }
}
