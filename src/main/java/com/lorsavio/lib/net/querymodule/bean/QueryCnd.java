package com.lorsavio.lib.net.querymodule.bean;

/**
 * One filter of a query: code op value, e.g. ("visit_date", "between", "text", from, to) or
 * ("emp_guid", "=", guid).
 */
public class QueryCnd extends BaseQueryParam {
    private static final long serialVersionUID = 1L;

    private String code;

    public QueryCnd() {
    }

    public QueryCnd(String code, String op, Object value) {
        this.code = code;
        setOp(op);
        setValue(value);
    }

    public QueryCnd(String code, String op, String type, Object value, Object value2) {
        this(code, op, value);
        setType(type);
        setValue2(value2);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }
}
