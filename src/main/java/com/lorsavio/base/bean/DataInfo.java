package com.lorsavio.base.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Carrier for passing a list, a map or a single object to another screen inside an Intent. The
 * three parts travel as Serializable values, so their contents must be Serializable (Strings,
 * fastjson JSONObjects, Serializable beans).
 */
public class DataInfo implements Parcelable {

    private List<?> list;
    private Map<String, ?> map;
    private Object objectInfo;

    public DataInfo() {
    }

    protected DataInfo(Parcel in) {
        list = (List<?>) in.readSerializable();
        map = (Map<String, ?>) in.readSerializable();
        objectInfo = in.readSerializable();
    }

    public List<?> getList() {
        return list;
    }

    public void setList(List<?> list) {
        this.list = list;
    }

    public Map<String, ?> getMap() {
        return map;
    }

    public void setMap(Map<String, ?> map) {
        this.map = map;
    }

    public Object getObjectInfo() {
        return objectInfo;
    }

    public void setObjectInfo(Object objectInfo) {
        this.objectInfo = objectInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable((Serializable) list);
        dest.writeSerializable((Serializable) map);
        dest.writeSerializable((Serializable) objectInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataInfo> CREATOR = new Creator<DataInfo>() {
        @Override
        public DataInfo createFromParcel(Parcel in) {
            return new DataInfo(in);
        }

        @Override
        public DataInfo[] newArray(int size) {
            return new DataInfo[size];
        }
    };
}
