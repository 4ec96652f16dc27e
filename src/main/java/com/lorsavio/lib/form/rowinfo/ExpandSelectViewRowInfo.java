package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.row.ExpandRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings for a picker row. Its choices are the data list when given, else a dictionary (dict
 * type 0 CRM list, 1 plain list, other values translate names to codes), else the names of a
 * table. The submit map turns a shown name into the submitted value; the filter list hides the
 * row while its value is not one of the listed values.
 */
public class ExpandSelectViewRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 2872398432718805318L;

    private String title;
    private boolean showFirstData;
    private List<String> dataList;
    private List<String> filterList;
    private Map<String, String> submitTransMap;
    private String dictCode;
    private int dictType;
    private String tableName;
    private ExpandRow.OnSelectedListner selectedListner;

    @Override
    public RowType getRowType() {
        return RowType.ExpandSelectView;
    }

    /**
     * The list is created on first add; choices keep the order added.
     */
    public void addData(String data) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        dataList.add(data);
    }

    /**
     * A later value for the same shown name replaces the earlier one.
     */
    public void putSubmitTransValue(String showValue, String submitValue) {
        if (submitTransMap == null) {
            submitTransMap = new HashMap<>();
        }
        submitTransMap.put(showValue, submitValue);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowFirstData() {
        return showFirstData;
    }

    public void setShowFirstData(boolean showFirstData) {
        this.showFirstData = showFirstData;
    }

    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }

    public List<String> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<String> filterList) {
        this.filterList = filterList;
    }

    public Map<String, String> getSubmitTransMap() {
        return submitTransMap;
    }

    public void setSubmitTransMap(Map<String, String> submitTransMap) {
        this.submitTransMap = submitTransMap;
    }

    public String getDictCode() {
        return dictCode;
    }

    public void setDictCode(String dictCode) {
        this.dictCode = dictCode;
    }

    public int getDictType() {
        return dictType;
    }

    public void setDictType(int dictType) {
        this.dictType = dictType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Told after the user picks a choice; null when nobody listens.
     */
    public ExpandRow.OnSelectedListner getSelectedListner() {
        return selectedListner;
    }

    public void setSelectedListner(ExpandRow.OnSelectedListner selectedListner) {
        this.selectedListner = selectedListner;
    }
}
