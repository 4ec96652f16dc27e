/*
 * Adds a tree model name and an autoFirstParentId flag to the select-row settings and reports
 * RowType.TreeSelectView.
 */
package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

public class TreeSelectViewRowInfo extends SelectViewRowInfo
{
    private static final long serialVersionUID = -1776396053522174186L;
    private String treeModel;
    /**
     * Defaults to false; TreeSelectRow.bind reads it, and the click sends it with the picker
     * intent as param.
     */
    private boolean autoFirstParentId;

    public String getTreeModel()
    {
        return treeModel;
    }

    public boolean isAutoFirstParentId() {
        return autoFirstParentId;
    }

    public void setAutoFirstParentId(boolean autoFirstParentId) {
        this.autoFirstParentId = autoFirstParentId;
    }

    public void setTreeModel(String treeModel)
    {
        this.treeModel = treeModel;
    }

    @Override
    public RowType getRowType()
    {
        return RowType.TreeSelectView;
    }
}
