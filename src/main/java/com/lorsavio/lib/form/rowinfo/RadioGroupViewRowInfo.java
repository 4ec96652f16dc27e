package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for a radio or check group. Type 1 is a single choice, any other type a multiple
 * choice; the names are shown and the ids at the same positions are submitted (with no ids a
 * single choice submits the name). uiType 1 shows the label beside the group.
 */
public class RadioGroupViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -5716016722014861549L;

    private int type = 1;
    private int uiType;
    private int columnCount;
    private List<String> idList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();
    private boolean showFirstData;

    @Override
    public RowType getRowType() {
        return RowType.MultiSelectView;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUiType() {
        return uiType;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<String> getIdList() {
        return idList;
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        this.nameList = nameList;
    }

    public boolean isShowFirstData() {
        return showFirstData;
    }

    public void setShowFirstData(boolean showFirstData) {
        this.showFirstData = showFirstData;
    }
}
