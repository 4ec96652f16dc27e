/*
 * Holds the settings shared by select rows: where the choices come from (table name, model, cloud
 * model, condition text, query conditions and parameters), which keys carry ids, names and parent
 * ids, and the paging, ordering, search hint and display flags. MultiSelectRowInfo and
 * TreeSelectViewRowInfo extend it and override getRowType. Both lists start null and are created
 * by the first add call. The set methods replace them, and later adds then append to the list that
 * was passed in.
 */
package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;

import java.util.ArrayList;
import java.util.List;

public class SelectViewRowInfo extends AbstractRowInfo
{
    private static final long serialVersionUID = 2095702175507306197L;
    protected String tableName;
    protected String model;
    protected String cloudModel;
    protected String title;
    protected String receiveIdKey;
    /**
     * The key names id and name apply unless setIdKey or setNameKey changes them.
     */
    protected String idKey = "id";
    protected String nameKey = "name";
    protected String parentIdKey;
    protected String receiveNameKey;
    protected List<Parameter> parameters;
    protected String searchHint;
    /**
     * The single condition string and the conditions list are kept separately; nothing here merges
     * them.
     */
    protected String condition;
    protected List<QueryCnd> conditions;

    //是否有其余的参数查询条件
    protected boolean filterByNet;
    //根据ID调用详情接口获取该方案或对象的详细信息
    protected boolean getDetail;

    protected String orderBy;
    //网络上拉取的数据进行分页加载
    protected boolean usePage;

    //默认显示第一条
    protected boolean showFirstData = true;

    /**
     * Appends the given condition as is, duplicates included.
     */
    public void addCondition(QueryCnd cnd)
    {
        if(conditions==null)
        {
            conditions = new ArrayList<>();
        }
        conditions.add(cnd);
    }

    public void addParameter(Parameter parameter)
    {
        if(parameters==null)
        {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public String getCloudModel()
    {
        return cloudModel;
    }

    public String getCondition()
    {
        return condition;
    }

    /**
     * Returns null when no condition was ever added or set.
     */
    public List<QueryCnd> getConditions()
    {
        return conditions;
    }

    public String getIdKey()
    {
        return idKey;
    }

    public String getModel()
    {
        return model;
    }

    public String getNameKey()
    {
        return nameKey;
    }

    public String getOrderBy()
    {
        return orderBy;
    }

    /**
     * Like getConditions, this returns null until a parameter is added or a list is set.
     */
    public List<Parameter> getParameters()
    {
        return parameters;
    }

    public String getParentIdKey()
    {
        return parentIdKey;
    }

    public String getReceiveIdKey()
    {
        return receiveIdKey;
    }

    public String getReceiveNameKey()
    {
        return receiveNameKey;
    }

    /**
     * Overridden by the multi-select and tree-select subclasses; this base answers SelectView.
     */
    @Override
    public RowType getRowType()
    {
        return RowType.SelectView;
    }

    public String getSearchHint()
    {
        return searchHint;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isFilterByNet()
    {
        return filterByNet;
    }

    public boolean isGetDetail()
    {
        return getDetail;
    }

    /**
     * showFirstData starts as true, so it stays on unless setShowFirstData(false) is called.
     */
    public boolean isShowFirstData()
    {
        return showFirstData;
    }

    public boolean isUsePage()
    {
        return usePage;
    }

    public void setCloudModel(String cloudModel)
    {
        this.cloudModel = cloudModel;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }

    /**
     * The caller's list becomes the live list: a later addCondition adds to it, and passing null
     * makes the next add start a fresh list.
     */
    public void setConditions(List<QueryCnd> conditions)
    {
        this.conditions = conditions;
    }

    public void setFilterByNet(boolean filterByNet)
    {
        this.filterByNet = filterByNet;
    }

    public void setGetDetail(boolean getDetail)
    {
        this.getDetail = getDetail;
    }

    public void setIdKey(String idKey)
    {
        this.idKey = idKey;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setNameKey(String nameKey)
    {
        this.nameKey = nameKey;
    }

    public void setOrderBy(String orderBy)
    {
        this.orderBy = orderBy;
    }

    public void setParameters(List<Parameter> parameters)
    {
        this.parameters = parameters;
    }

    public void setParentIdKey(String parentIdKey)
    {
        this.parentIdKey = parentIdKey;
    }

    public void setReceiveIdKey(String receiveIdKey)
    {
        this.receiveIdKey = receiveIdKey;
    }

    public void setReceiveNameKey(String receiveNameKey)
    {
        this.receiveNameKey = receiveNameKey;
    }

    public void setSearchHint(String searchHint)
    {
        this.searchHint = searchHint;
    }

    public void setShowFirstData(boolean showFirstData)
    {
        this.showFirstData = showFirstData;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUsePage(boolean usePage)
    {
        this.usePage = usePage;
    }

    /**
     * Builds an equality condition; e.g. status with value 1 adds a QueryCnd with code status, op
     * = and value 1.
     */
    public void addCondition(String code, Object value)
    {
        if(conditions==null)
        {
            conditions = new ArrayList<>();
        }
        QueryCnd cnd = new QueryCnd();
        cnd.setOp("=");
        cnd.setCode(code);
        cnd.setValue(value);

        conditions.add(cnd);
    }

    /**
     * Wraps the pair in a new Parameter and appends it; a repeated key adds a second entry rather
     * than replacing the first.
     */
    public void addParameter(String key, Object value)
    {
        if(parameters==null)
        {
            parameters = new ArrayList<>();
        }
        parameters.add(new Parameter(key,value));
    }

}
