package com.lorsavio.base.bean;

/**
 * An id and a display name, as used by the radio, check and tree pickers, plus the object the
 * entry stands for (for example the IMUser behind a selected tree node).
 */
public class IdName {

    private String id;
    private String name;
    private Object dataInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(Object dataInfo) {
        this.dataInfo = dataInfo;
    }
}
