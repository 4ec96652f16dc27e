/*
 * Extends the select-row settings with a list of key/value PandBean entries and reports
 * RowType.MultiSelect.
 */
package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.bean.PandBean;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectRowInfo extends SelectViewRowInfo
{
    private static final long serialVersionUID = -1283264605604872310L;

    private List<PandBean> dataList;

    /**
     * Both addData overloads create the list on first use; getDataList returns null until one of
     * them or setDataList is called.
     */
    public void addData(PandBean pandBean)
    {
        if (dataList == null){
            dataList = new ArrayList<>();
        }
        dataList.add(pandBean);
    }

    public List<PandBean> getDataList()
    {
        return dataList;
    }

    @Override
    public RowType getRowType()
    {
        return RowType.MultiSelect;
    }

    public void setDataList(List<PandBean> dataList)
    {
        this.dataList = dataList;
    }

    /**
     * Wraps the pair in a new PandBean; duplicates are kept.
     */
    public void addData(String key, String value){
        if (dataList == null){
            dataList = new ArrayList<>();
        }
        dataList.add(new PandBean(key, value));
    }
}
