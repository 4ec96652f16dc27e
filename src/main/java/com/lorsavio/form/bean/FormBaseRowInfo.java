package com.lorsavio.form.bean;

/**
 * Settings every row config carries. Row types with more settings extend this; fastjson fills the
 * fields from the row's JSON by bean name (e.g. "readonly", "submitOnReadonly").
 */
public class FormBaseRowInfo {
    // 行类型，如 Input、Date、Select，决定由哪个RowCreator创建
    private String type;
    // 字段编码，也是提交和读取数据时的key
    private String code;
    private String label;
    private boolean required;
    // 必填为空时的提示，为空时使用"label不能为空！"
    private String requiredMsg;
    private boolean readonly;
    // 只读时是否仍然提交
    private boolean submitOnReadonly;
    /**
     * "componentId:field": when the row componentId posts a FormAssociatedEvent, field of its data
     * becomes this row's content.
     */
    private String listenKey;
    // 值类型（Integer、Double、Date、DateTime），校验规则比较大小时使用
    private String dataType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getRequiredMsg() {
        return requiredMsg;
    }

    public void setRequiredMsg(String requiredMsg) {
        this.requiredMsg = requiredMsg;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isSubmitOnReadonly() {
        return submitOnReadonly;
    }

    public void setSubmitOnReadonly(boolean submitOnReadonly) {
        this.submitOnReadonly = submitOnReadonly;
    }

    public String getListenKey() {
        return listenKey;
    }

    public void setListenKey(String listenKey) {
        this.listenKey = listenKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
