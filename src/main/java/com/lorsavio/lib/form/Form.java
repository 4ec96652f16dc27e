package com.lorsavio.lib.form;

import com.alibaba.fastjson.JSONArray;
import com.lorsavio.lib.form.activity.FormActivity;
import com.lorsavio.lib.net.querymodule.bean.Parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A client-coded form as FormView shows and submits it: title and button text, the sections,
 * where the data goes (cloud table code or model code, and the submit type: 0 insert, 1 update,
 * 2 several records, 4 insert with workflow), how existing data is loaded (query key, guid key,
 * query variables) and the repeatable section of a "CloneView" form.
 */
public class Form {

    private String title;
    private String rightBtnText;
    private List<SectionInfo> sectionInfoList = new ArrayList<>();
    //云端表编号
    private String cloudCode;
    //模型编号（mobi2接口）；没有时使用cloudCode
    private String modelCode;
    //提交成功后写入的本地表
    private String tablename;
    //提交类型
    private int type;
    private boolean readOnly;
    //查询已有数据的key
    private String queryKey;
    //数据唯一标识的字段名
    private String guidKey;
    private List<Parameter> queryVars;
    //查询结果是否为单条数据
    private boolean queryUnique = true;
    private Map<String, String> wfParameters = new LinkedHashMap<>();
    //按步骤提交时，提交成功后返回isSteps
    private boolean submitByStep;
    private String viewType;
    //可重复添加的Section的行定义
    private JSONArray cloneSection;
    //以下各项保持默认值
    private String versionCode;
    private JSONArray before;
    private JSONArray after;
    private boolean caching;
    private boolean autoGuid = true;
    private boolean canSubmit = true;
    private boolean draftsAble;
    private boolean showWebView;
    private String webViewScript;
    private String afterActionCode;
    private FormActivity.TopRightClickListener clickListener;
    private FormActivity.ICustomUI customUIListener;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRightBtnText() {
        return rightBtnText;
    }

    public void setRightBtnText(String rightBtnText) {
        this.rightBtnText = rightBtnText;
    }

    public List<SectionInfo> getSectionInfoList() {
        return sectionInfoList;
    }

    /**
     * Rows that have no id yet get distinct ids across all sections here, so the rows must be
     * added to the sections before this call.
     */
    public void setSectionInfoList(List<SectionInfo> sectionInfoList) {
        this.sectionInfoList = sectionInfoList;
        SectionInfo.assignRowIds(sectionInfoList);
    }

    public String getCloudCode() {
        return cloudCode;
    }

    public void setCloudCode(String cloudCode) {
        this.cloudCode = cloudCode;
    }

    public String getModelCode() {
        return modelCode;
    }

    /**
     * Names the form in locally kept values (a row's last value is stored under this code plus
     * the row key): the model code, else the cloud code.
     */
    public String getConfigCode() {
        return modelCode != null ? modelCode : cloudCode;
    }

    public String getTablename() {
        return tablename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * A read-only form builds every row read-only and shows no submit text.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public String getGuidKey() {
        return guidKey;
    }

    public void setGuidKey(String guidKey) {
        this.guidKey = guidKey;
    }

    /**
     * Null until a variable is added.
     */
    public List<Parameter> getQueryVars() {
        return queryVars;
    }

    /**
     * Adds a variable sent with the query that loads existing data.
     */
    public void addQueryVar(String key, String value) {
        if (queryVars == null) {
            queryVars = new ArrayList<>();
        }
        queryVars.add(new Parameter(key, value));
    }

    public boolean isQueryUnique() {
        return queryUnique;
    }

    /**
     * True (the default) loads one record into the rows; false loads a list.
     */
    public void setQueryUnique(boolean queryUnique) {
        this.queryUnique = queryUnique;
    }

    public Map<String, String> getWfParameters() {
        return wfParameters;
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addWfParameters(String key, String value) {
        wfParameters.put(key, value);
    }

    public boolean isSubmitByStep() {
        return submitByStep;
    }

    public void setSubmitByStep(boolean submitByStep) {
        this.submitByStep = submitByStep;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public JSONArray getCloneSection() {
        return cloneSection;
    }

    public void setCloneSection(JSONArray cloneSection) {
        this.cloneSection = cloneSection;
    }

    /**
     * Form version sent with a model-code submit; null sends none.
     */
    public String getVersionCode() {
        return versionCode;
    }

    /**
     * Server functions run before a model-code submit; null for none.
     */
    public JSONArray getBefore() {
        return before;
    }

    /**
     * Server functions run after a model-code submit; null for none.
     */
    public JSONArray getAfter() {
        return after;
    }

    /**
     * Whether a model-code submit is kept for resending when offline.
     */
    public boolean isCaching() {
        return caching;
    }

    /**
     * Whether a cloud insert creates the record guid on the device (otherwise it sends "").
     */
    public boolean isAutoGuid() {
        return autoGuid;
    }

    public boolean isCanSubmit() {
        return canSubmit;
    }

    /**
     * Whether FormActivity shows the save-draft and submit buttons.
     */
    public boolean isDraftsAble() {
        return draftsAble;
    }

    public boolean isShowWebView() {
        return showWebView;
    }

    public String getWebViewScript() {
        return webViewScript;
    }

    public void setShowWebView(boolean showWebView) {
        this.showWebView = showWebView;
    }

    public void setWebViewScript(String webViewScript) {
        this.webViewScript = webViewScript;
    }

    /**
     * Action code dispatched after a successful submit; null for none.
     */
    public String getAfterActionCode() {
        return afterActionCode;
    }

    /**
     * Replaces FormActivity's submit on the top bar's right button; null keeps the submit.
     */
    public FormActivity.TopRightClickListener getClickListener() {
        return clickListener;
    }

    public FormActivity.ICustomUI getCustomUIListener() {
        return customUIListener;
    }
}
