package com.lorsavio.database.bean;

import java.util.List;

/**
 * What DatabaseReflectUtil reads from an annotated bean: its table, the column names with the
 * matching Java field names (query mode) or values (insert mode), and the insert statement.
 * Columns, field names and values line up by index.
 */
public class DbModelData {
    private String tabName;
    private List<String> tableFieldNames;
    private List<String> propFieldNames;
    private Object[] valueArray;
    private String insertSql;

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public List<String> getTableFieldNames() {
        return tableFieldNames;
    }

    public void setTableFieldNames(List<String> tableFieldNames) {
        this.tableFieldNames = tableFieldNames;
    }

    public List<String> getPropFieldNames() {
        return propFieldNames;
    }

    public void setPropFieldNames(List<String> propFieldNames) {
        this.propFieldNames = propFieldNames;
    }

    public Object[] getValueArray() {
        return valueArray;
    }

    public void setValueArray(Object[] valueArray) {
        this.valueArray = valueArray;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }
}
