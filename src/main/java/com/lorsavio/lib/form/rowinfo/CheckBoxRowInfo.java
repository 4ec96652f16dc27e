package com.lorsavio.lib.form.rowinfo;

import com.alibaba.fastjson.JSONArray;
import com.lorsavio.lib.form.RowType;

/**
 * Settings for a check list row. The items are the data source when given, else every row of
 * the table; idKey and nameKey (null means "id" and "name") name the item fields, and the
 * checked ids (or names, when not submitting by id) are joined with the separator (null means
 * ",").
 */
public class CheckBoxRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = -8447937302183350713L;

    private JSONArray dataSource;
    private String tableName;
    private String idKey;
    private String nameKey;
    private String separator;
    private boolean submitById = true;

    @Override
    public RowType getRowType() {
        return RowType.CheckboxView;
    }

    public JSONArray getDataSource() {
        return dataSource;
    }

    public void setDataSource(JSONArray dataSource) {
        this.dataSource = dataSource;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdKey() {
        return idKey;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public boolean isSubmitById() {
        return submitById;
    }

    public void setSubmitById(boolean submitById) {
        this.submitById = submitById;
    }
}
