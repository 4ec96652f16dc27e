/*
 * Holds the setup of one query screen as a serializable bean. Callers fill it through setters or
 * through the add and put helpers, which create their list or map on first use, so getters can
 * return null until then. The fetch methods build what is sent to the server. Conditions and
 * parameters pass through filterSent, which drops entries whose view type is "select".
 * fetchModelQueryConditions then turns the kept conditions into NetWorkMgr.Condition objects with
 * text values. Renders are kept per tag as an insertion-ordered JSONObject of render type to
 * config, and fetchRender reads them back.
 */
package com.lorsavio.querymodule.creator;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.net.querymodule.bean.BaseQueryParam;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.utils.NetWorkMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询界面的配置:标题、每行数据的布局、查询(sqlKey 走 data-service 配置查询,为空时 modelKey 走 query_data)、
 * 条件与参数、本地搜索、点击动作,以及按数据字段(布局中 View 的 tag)配置的渲染。
 * 由 {@link ICreateQuery#create()} 生成,或从 assets/querymodule/ 下的 JSON 文件解析。
 */
public class QueryModuleInfo implements Serializable {
    /**
     * Fixed id for Java serialization; changing it makes instances serialized with the old id
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    // 每行数据的布局资源名
    private String dataLayoutRes;
    // 区分行的字段,分页加载时去重
    private String dataUniqueKey;
    private boolean enableSearch;
    private String searchHint;
    // 本地搜索比对的字段
    private List<String> searchKeys;
    private String sqlKey;
    private String modelKey;
    private boolean showDivider;
    // 点击一行的动作:gotoAction/xxx 或 gotoForm/xxx
    private String clickAction;
    // 有点击动作时是否给每行加上箭头
    private boolean autoAddClickIcon = true;
    /**
     * Null until set or until addCondition creates it; the fetch methods treat null as an empty
     * list.
     */
    private List<QueryCnd> conditions;
    /**
     * Null until set or until addParameter creates it; fetchQueryParameters treats null as an
     * empty list.
     */
    private List<Parameter> parameters;
    // tag -> {渲染类型: 渲染配置}
    private Map<String, JSONObject> renders;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDataLayoutRes() {
        return dataLayoutRes;
    }

    public void setDataLayoutRes(String dataLayoutRes) {
        this.dataLayoutRes = dataLayoutRes;
    }

    public String getDataUniqueKey() {
        return dataUniqueKey;
    }

    public void setDataUniqueKey(String dataUniqueKey) {
        this.dataUniqueKey = dataUniqueKey;
    }

    public boolean isEnableSearch() {
        return enableSearch;
    }

    public void setEnableSearch(boolean enableSearch) {
        this.enableSearch = enableSearch;
    }

    public String getSearchHint() {
        return searchHint;
    }

    public void setSearchHint(String searchHint) {
        this.searchHint = searchHint;
    }

    public List<String> getSearchKeys() {
        return searchKeys;
    }

    public void setSearchKeys(List<String> searchKeys) {
        this.searchKeys = searchKeys;
    }

    /**
     * Appends to the list, creating an ArrayList on first use; duplicate keys are kept.
     */
    public void addSearchKey(String searchKey) {
        if (searchKeys == null) {
            searchKeys = new ArrayList<>();
        }
        searchKeys.add(searchKey);
    }

    public String getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(String sqlKey) {
        this.sqlKey = sqlKey;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public String getClickAction() {
        return clickAction;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public boolean isAutoAddClickIcon() {
        return autoAddClickIcon;
    }

    public void setAutoAddClickIcon(boolean autoAddClickIcon) {
        this.autoAddClickIcon = autoAddClickIcon;
    }

    public List<QueryCnd> getConditions() {
        return conditions;
    }

    public void setConditions(List<QueryCnd> conditions) {
        this.conditions = conditions;
    }

    /**
     * Appends in call order, creating the list on first use; the same condition added twice is
     * kept twice.
     */
    public void addCondition(QueryCnd cnd) {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        conditions.add(cnd);
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Appends in call order, creating the list on first use.
     */
    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public Map<String, JSONObject> getRenders() {
        return renders;
    }

    public void setRenders(Map<String, JSONObject> renders) {
        this.renders = renders;
    }

    /**
     * 给 tag 字段加一个渲染;同一字段的多个渲染按加入的顺序执行。
     */
    public void putRender(String tag, String renderType, JSONObject config) {
        // The map is created on the first put, so a config that never adds a render keeps renders
        // null.
        if (renders == null) {
            renders = new HashMap<>();
        }
        JSONObject tagRenders = renders.get(tag);
        if (tagRenders == null) {
            // An ordered JSONObject keeps the render types in insertion order, which is the order
            // they run in.
            tagRenders = new JSONObject(true);
            renders.put(tag, tagRenders);
        }
        // Putting a renderType that is already there replaces its config but keeps its original
        // position in the order.
        tagRenders.put(renderType, config);
    }

    /**
     * tag 字段的渲染{渲染类型: 配置};没有配置时为 null。
     */
    public JSONObject fetchRender(String tag) {
        // A null tag returns null without looking in the map.
        if (renders == null || tag == null) {
            return null;
        }
        return renders.get(tag);
    }

    /**
     * 发给服务端的条件。select 视图的条件只在本地过滤已加载的数据,不发送。
     */
    public List<QueryCnd> fetchQueryConditions() {
        return filterSent(conditions);
    }

    /**
     * 发给服务端的参数。select 视图的参数只在本地过滤已加载的数据,不发送。
     */
    public List<Parameter> fetchQueryParameters() {
        return filterSent(parameters);
    }

    /**
     * modelKey 查询(query_data)用的条件,值按文本发送。
     */
    public List<NetWorkMgr.Condition> fetchModelQueryConditions() {
        // Each kept condition maps to exactly one NetWorkMgr.Condition, in the same order.
        List<NetWorkMgr.Condition> result = new ArrayList<>();
        for (QueryCnd cnd : filterSent(conditions)) {
            NetWorkMgr.Condition condition = new NetWorkMgr.Condition();
            condition.setCode(cnd.getCode());
            condition.setOp(cnd.getOp());
            condition.setType(cnd.getType());
            // Values go out as text through toString, so an Integer 5 is sent as "5"; a null value
            // stays null.
            condition.setValue(cnd.getValue() == null ? null : cnd.getValue().toString());
            condition.setValue2(cnd.getValue2() == null ? null : cnd.getValue2().toString());
            result.add(condition);
        }
        return result;
    }

    /**
     * Always returns a new list and never null; a null input gives an empty list. Order is kept,
     * only "select" entries are dropped, and a null view type is kept: [text, select, null]
     * becomes [text, null].
     */
    private static <T extends BaseQueryParam> List<T> filterSent(List<T> params) {
        List<T> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (T param : params) {
            if (!"select".equals(param.getViewType())) {
                result.add(param);
            }
        }
        return result;
    }
}
