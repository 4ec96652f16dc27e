package com.lorsavio.lib.tool.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;

/**
 * Saved state of a compound view (forms, pickers): the parent view's state plus named values put
 * by the view and its rows. Values must be Serializable (strings, numbers, enums, lists of
 * Serializable beans) so the state survives being parcelled.
 */
public class CommonSavedState extends View.BaseSavedState {

    private HashMap<String, Object> values = new HashMap<>();

    public CommonSavedState(Parcelable superState) {
        super(superState);
    }

    private CommonSavedState(Parcel in) {
        super(in);
        values = (HashMap<String, Object>) in.readSerializable();
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * The value as text (String.valueOf for non-text values), or null when none was put.
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeSerializable(values);
    }

    public static final Parcelable.Creator<CommonSavedState> CREATOR = new Parcelable.Creator<CommonSavedState>() {
        @Override
        public CommonSavedState createFromParcel(Parcel in) {
            return new CommonSavedState(in);
        }

        @Override
        public CommonSavedState[] newArray(int size) {
            return new CommonSavedState[size];
        }
    };
}
