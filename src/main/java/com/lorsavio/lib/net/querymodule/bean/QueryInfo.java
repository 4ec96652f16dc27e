package com.lorsavio.lib.net.querymodule.bean;

import com.lorsavio.lib.net.bean.Pager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the data service's configured queries (data-service/query/v1/query_list|query_one):
 * the query key (several keys comma-separated), its conditions, parameters and variables, the
 * page, and the tenant, employee and department NetQueryMgr fills in before sending.
 */
public class QueryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String tenantId;
    private String empGuid;
    private String deptGuid;
    private List<QueryCnd> conditions;
    private List<Parameter> parameters;
    private List<Parameter> vars;
    private Pager pager;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEmpGuid() {
        return empGuid;
    }

    public void setEmpGuid(String empGuid) {
        this.empGuid = empGuid;
    }

    public String getDeptGuid() {
        return deptGuid;
    }

    public void setDeptGuid(String deptGuid) {
        this.deptGuid = deptGuid;
    }

    public List<QueryCnd> getConditions() {
        return conditions;
    }

    public void setConditions(List<QueryCnd> conditions) {
        this.conditions = conditions;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<Parameter> getVars() {
        return vars;
    }

    public void setVars(List<Parameter> vars) {
        this.vars = vars;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    /**
     * Appends key = value to the parameters, creating the list on first use.
     */
    public void addParameter(String key, Object value) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(new Parameter(key, value));
    }

    /**
     * Builds a QueryInfo for one query key, adding parameters and conditions in call order.
     */
    public static class Builder {
        private final QueryInfo info = new QueryInfo();

        public Builder(String key) {
            info.setKey(key);
        }

        public Builder addParameter(String key, Object value) {
            info.addParameter(key, value);
            return this;
        }

        public Builder addCondition(QueryCnd cnd) {
            if (info.conditions == null) {
                info.conditions = new ArrayList<>();
            }
            info.conditions.add(cnd);
            return this;
        }

        public QueryInfo build() {
            return info;
        }
    }
}
