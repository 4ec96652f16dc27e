package com.lorsavio.lib.form;

import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One section of a form: its rows in display order, an id (copies of a repeatable section get
 * ids of 1000 and above) and a view type ("CloneView" marks the repeatable section).
 */
public class SectionInfo implements Serializable {
    private static final long serialVersionUID = -1817745512120290457L;

    private int id;
    private String viewtype;
    private List<AbstractRowInfo> rowInfoList = new ArrayList<>();

    /**
     * Gives every row without an id (id 0 or less) the next number above the largest id in the
     * sections, so rows keep distinct ids across all sections. FormView finds rows, and routes
     * activity results to them, by these ids.
     */
    public static void assignRowIds(List<SectionInfo> sections) {
        int maxId = 0;
        for (SectionInfo section : sections) {
            for (AbstractRowInfo info : section.getRowInfoList()) {
                maxId = Math.max(maxId, info.getId());
            }
        }
        for (SectionInfo section : sections) {
            for (AbstractRowInfo info : section.getRowInfoList()) {
                if (info.getId() <= 0) {
                    info.setId(++maxId);
                }
            }
        }
    }

    public void addRowInfo(AbstractRowInfo rowInfo) {
        rowInfoList.add(rowInfo);
    }

    public List<AbstractRowInfo> getRowInfoList() {
        return rowInfoList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getViewtype() {
        return viewtype;
    }

    public void setViewtype(String viewtype) {
        this.viewtype = viewtype;
    }
}
