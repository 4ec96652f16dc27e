/*
 * Holds the settings of a table row: resource names for the header, item and footer layouts,
 * footer text, a visible-row limit, and the starting rows as JSONObjects. It also keeps maps that
 * rename keys for submission, the required keys, per-key default values, an optional
 * ICustomTableUI hook and a default height. Lists, maps and the set start null and are created by
 * their first add or put call. The set methods replace them outright.
 */
package com.lorsavio.lib.form.rowinfo;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.row.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TableRowInfo extends AbstractRowInfo
{
    private static final long serialVersionUID = 1807163438556110219L;

    private String headerResName;

    private String itemResName;

    private String footerResName;

    private String footerContent;

    /**
     * maxShowCount, defaultHeight, enableDelete and showFooterView default to 0 or false.
     */
    private int maxShowCount;

    private List<JSONObject> list;

    /**
     * Maps a row key to the key it is submitted under, with a row index suffix; see
     * putSingleSubmitKey.
     */
    private Map<String,String> singleSubmitKeyMap;

    /**
     * Maps a row key to a target key that is used as given, without an index.
     */
    private Map<String,String> multiSubmitKeyMap;

    private boolean enableDelete;

    /**
     * A set, so adding the same required key twice keeps one entry.
     */
    private HashSet<String> requiredKeySet;

    private Map<String,String> defaultValueMap;

    private boolean showFooterView;

    private TableRow.ICustomTableUI customTable;

    private int defaultHeight;

    /**
     * Rows are appended in call order; the same object may be added more than once.
     */
    public void addData(JSONObject jo)
    {
        if(list==null)
        {
            list = new ArrayList<>();
        }
        list.add(jo);
    }

    public void addRequiredKey(String key)
    {
        if(requiredKeySet==null)
        {
            requiredKeySet = new HashSet<>();
        }
        requiredKeySet.add(key);
    }

    public TableRow.ICustomTableUI getCustomTable()
    {
        return customTable;
    }

    public int getDefaultHeight()
    {
        return defaultHeight;
    }

    public Map<String, String> getDefaultValueMap()
    {
        return defaultValueMap;
    }

    public String getFooterContent()
    {
        return footerContent;
    }

    public String getFooterResName()
    {
        return footerResName;
    }

    public String getHeaderResName()
    {
        return headerResName;
    }

    public String getItemResName()
    {
        return itemResName;
    }

    /**
     * Returns the list itself, or null if nothing was added or set.
     */
    public List<JSONObject> getList()
    {
        return list;
    }

    public int getMaxShowCount()
    {
        return maxShowCount;
    }

    public Map<String, String> getMultiSubmitKeyMap()
    {
        return multiSubmitKeyMap;
    }

    /**
     * Returns the concrete HashSet, or null until a key is added or a set is supplied.
     */
    public HashSet<String> getRequiredKeySet()
    {
        return requiredKeySet;
    }

    @Override
    public RowType getRowType()
    {
        return RowType.TableView;
    }

    public Map<String, String> getSingleSubmitKeyMap()
    {
        return singleSubmitKeyMap;
    }

    public boolean isEnableDelete()
    {
        return enableDelete;
    }

    public boolean isShowFooterView()
    {
        return showFooterView;
    }

    /**
     * A later value for the same key replaces the earlier one, as in both submit-key maps.
     */
    public void putDefaultValue(String key,String value)
    {
        if(defaultValueMap==null)
        {
            defaultValueMap = new HashMap<>();
        }
        defaultValueMap.put(key,value);
    }

    public void putMultiSubmitKey(String key, String targetKey)
    {
        if(multiSubmitKeyMap==null)
        {
            multiSubmitKeyMap = new HashMap<>();
        }
        multiSubmitKeyMap.put(key,targetKey);
    }

    /**
     * The index is joined to the target key with an underscore: key price, target amount and index
     * 2 store amount_2 under price, and putting price again overwrites it.
     */
    public void putSingleSubmitKey(String key, String targetKey, int index)
    {
        if(singleSubmitKeyMap==null)
        {
            singleSubmitKeyMap = new HashMap<>();
        }
        singleSubmitKeyMap.put(key,targetKey+"_"+index);
    }

    public void setCustomTable(TableRow.ICustomTableUI customTable)
    {
        this.customTable = customTable;
    }

    public void setDefaultHeight(int defaultHeight)
    {
        this.defaultHeight = defaultHeight;
    }

    public void setDefaultValueMap(Map<String, String> defaultValueMap)
    {
        this.defaultValueMap = defaultValueMap;
    }

    public void setEnableDelete(boolean enableDelete)
    {
        this.enableDelete = enableDelete;
    }

    public void setFooterContent(String footerContent)
    {
        this.footerContent = footerContent;
    }

    public void setFooterResName(String footerResName)
    {
        this.footerResName = footerResName;
    }

    public void setHeaderResName(String headerResName)
    {
        this.headerResName = headerResName;
    }

    public void setItemResName(String itemResName)
    {
        this.itemResName = itemResName;
    }

    public void setList(List<JSONObject> list)
    {
        this.list = list;
    }

    public void setMaxShowCount(int maxShowCount)
    {
        this.maxShowCount = maxShowCount;
    }

    public void setMultiSubmitKeyMap(Map<String, String> multiSubmitKeyMap)
    {
        this.multiSubmitKeyMap = multiSubmitKeyMap;
    }

    /**
     * Replaces the whole set; a later addRequiredKey then adds to the set passed in.
     */
    public void setRequiredKeySet(HashSet<String> requiredKeySet)
    {
        this.requiredKeySet = requiredKeySet;
    }

    public void setShowFooterView(boolean showFooterView)
    {
        this.showFooterView = showFooterView;
    }

    public void setSingleSubmitKeyMap(Map<String, String> singleSubmitKeyMap)
    {
        this.singleSubmitKeyMap = singleSubmitKeyMap;
    }
}
