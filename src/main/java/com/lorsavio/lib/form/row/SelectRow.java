/*
 * Row that lets the user pick one record, keeps its id in selectedId and shows the matching name
 * in a FormSelectView. bind copies table, model and cloud query settings from the config, and the
 * picking happens in SelectInfoActivity. Its result returns through onActivityResult as an id and
 * a name. Values set in code go through setValue, which for a table-backed row looks the id up in
 * the local database to find the name to show. When configured, createView also preselects the
 * first record of the table by name.
 */
package com.lorsavio.lib.form.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.activity.SelectInfoActivity;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.List;
import java.util.Map;

/**
 * 选择行 可选 数据库 和 cloud接口
 */
public class SelectRow extends Row implements View.OnClickListener {
    protected FormSelectView selectView;
    /**
     * Either key may still be null after bind; loadFirstData fills in "guid" and "name" only when
     * it runs.
     */
    protected String idKey;    //id字段key
    protected String nameKey;  //显示字段key
    /**
     * When both receive keys are null, setParams reads the value under the row key instead.
     */
    protected String receiveIdKey;
    protected String receiveNameKey;
    protected String tableName;  //要查询的表
    protected String selectedId; //选择的值
    protected String condition;  //条件字段

    protected List<QueryCnd> conditions;  //服务器的查询条件
    protected List<Parameter> parameters;  //服务器的查询参数
    protected String model;
    protected String cloudModel; //服务器查询key
    protected String title;  //标题
    protected String hint;  //提示文字
    protected String searchHint;
    protected String orderBy;
    protected boolean filterByNet;
    protected boolean showFirstData;
    /**
     * The context given to createView, cast to Activity; onClick uses it to start the picker.
     */
    protected Activity activity;
    protected boolean getDetail;
    protected boolean usePage;

    @Override
    public View createView(Context context) {
        // The cast fails if the context is not an Activity.
        activity = (Activity) context;
        selectView = new FormSelectView(context);
        selectView.setRequired(rowInfo.isRequired());
        // Read-only rows hide the icon and get no click listener, so the picker cannot open.
        if (rowInfo.isReadOnly()) {
            selectView.setIconViewVisible(false);
        } else {
            final Row.OnFormItemClickListner listner = rowInfo.getItemClickListner();
            if (listner == null) {
                selectView.setOnClickListener(this);
            } else {
                // A configured click listener replaces the built-in picker, and the debounced
                // wrapper drops rapid repeat taps.
                selectView.setOnClickListener(
                        new DebouncedClickListener() {

                            @Override
                            public void onNoDoubleClick(View v) {
                                listner.onClick(context, SelectRow.this, formView);
                            }
                        });
            }
        }
        selectView.setLabel(this.rowInfo.getLabel());
        if (!TextUtils.isEmpty(this.hint)) {
            selectView.setHint(this.hint);
        } else {
            selectView.setHint("点击选择");
        }
        this.applyStyle(selectView.getLabelView(), selectView.getContentView());

        this.loadFirstData();
        return selectView;
    }

    /**
     * 启动 查询第一个
     */
    private void loadFirstData() {
        // Runs only with showFirstData and a table name. With table "dept" and condition "state=1"
        // the query is "select * from dept where state=1 order by name ASC", and the first row's
        // id and name become the selection. The id goes straight into selectedId, so no last value
        // is saved and no link event follows.
        if (this.showFirstData && !TextUtils.isEmpty(tableName)) {
            if (idKey == null) {
                idKey = "guid";
            }
            if (nameKey == null) {
                nameKey = "name";
            }
            String sql = "select * from " + tableName;
            if (!TextUtils.isEmpty(condition)) {
                sql += " where " + condition;
            }
            sql += " order by " + nameKey + " ASC";
            Map<String, String> map = DbOperations.getUniqueMap(sql, null);
            if (map != null) {
                this.selectedId = map.get(idKey);
                String text = map.get(nameKey);
                this.selectView.setContent(text);
            }
        }
    }

    @Override
    public void restoreState(CommonSavedState savedState) {
        // selectedId is set before setValue so that it keeps the saved id even when the table
        // lookup in setValue finds no row.
        selectedId = savedState.getString(key);
        this.setValue(selectedId);
    }

    @Override
    public View getView() {
        return selectView;
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(selectedId);
    }

    @Override
    public String getValue() {
        // Returns selectedId rather than Row.value, so a selection made in onActivityResult is
        // reported here.
        return this.selectedId;
    }

    @Override
    public void setParams(Map<String, String> receiveParams) {
        // Without receive keys, the value under the row key goes through setValue. With them, a
        // missing id falls back to the name and a missing name to the id: if only the name "Sales"
        // is given, both become "Sales". If both are missing nothing changes. The name is shown
        // after setValue and overrides any name it looked up.
        if (receiveIdKey == null && receiveNameKey == null) {
            String value = receiveParams.get(key);
            this.setValue(value);
        } else {
            String idValue = receiveParams.get(receiveIdKey);
            String nameValue = receiveParams.get(receiveNameKey);
            if (idValue == null) {
                idValue = nameValue;
            }
            if (nameValue == null) {
                nameValue = idValue;
            }
            if (idValue != null) {
                this.setValue(idValue);
                this.selectView.setContent(nameValue);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any non-null result data replaces the selection, and a
        // missing extra becomes null. selectedId is set directly and saved as the last value, but
        // no link event is sent.
        if (data != null) {
            selectedId = data.getStringExtra("infoid");
            String name = data.getStringExtra("infoname");
            this.selectView.setContent(name);
            this.saveLastValue(selectedId);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SelectInfoActivity.class);
        intent.putExtra("searchHint", this.searchHint);
        // With no table, model or cloud model, nothing is launched.
        if (!TextUtils.isEmpty(tableName) || !TextUtils.isEmpty(model) || !TextUtils.isEmpty(cloudModel)) {
            intent.putExtra("EXTRA_TITLE", this.title);
            intent.putExtra("tableName", tableName);
            intent.putExtra("nameKey", nameKey);
            intent.putExtra("idKey", idKey);
            intent.putExtra("CODE", model);
            intent.putExtra("condition", condition);

            // Server query info, with its conditions and parameters, is attached only when a cloud
            // model is set.
            if (cloudModel != null) {
                QueryInfo info = new QueryInfo();
                info.setKey(cloudModel);
                info.setConditions(this.conditions);
                info.setParameters(this.parameters);
                intent.putExtra("EXTRAKEY_QUERYINFO", info);
            }

            intent.putExtra("EXTRAKEY_ISGETDETAIL", this.getDetail);
            intent.putExtra("EXTRAKEY_USEPAGE", this.usePage);
            intent.putExtra("EXTRAKEY_FILTERBYNET", this.filterByNet);
            intent.putExtra("orderbyKey", this.orderBy);
            //sectionid不小于1000时 请求码加上sectionid
            int sectionId = this.rowInfo.getSectionid();
            // For example, section 2000 and row id 5 give request code 2005, while section 999
            // gives 5.
            int requestCode = sectionId < 1000 ? this.id : sectionId + this.id;
            this.activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        super.bind(formView, rowInfo);
        SelectViewRowInfo selectViewRowInfo = (SelectViewRowInfo) rowInfo;
        //获取对象中的值设置为Row对象的值
        this.tableName = selectViewRowInfo.getTableName();
        this.idKey = selectViewRowInfo.getIdKey();
        this.nameKey = selectViewRowInfo.getNameKey();
        this.receiveIdKey = selectViewRowInfo.getReceiveIdKey();
        this.receiveNameKey = selectViewRowInfo.getReceiveNameKey();
        selectViewRowInfo.getParentIdKey();
        this.model = selectViewRowInfo.getModel();
        this.cloudModel = selectViewRowInfo.getCloudModel();
        this.title = selectViewRowInfo.getTitle();
        this.condition = selectViewRowInfo.getCondition();
        this.hint = selectViewRowInfo.getHint();
        this.searchHint = selectViewRowInfo.getSearchHint();
        this.parameters = selectViewRowInfo.getParameters();
        this.conditions = selectViewRowInfo.getConditions();
        this.getDetail = selectViewRowInfo.isGetDetail();
        this.showFirstData = selectViewRowInfo.isShowFirstData();
        this.usePage = selectViewRowInfo.isUsePage();
        this.filterByNet = selectViewRowInfo.isFilterByNet();
        this.orderBy = selectViewRowInfo.getOrderBy();
    }


    @Override
    public void setValue(Object value) {
        // Row.setValue runs first, so the value is stored, saved and broadcast even if the lookup
        // below fails. Only String values change the selection.
        super.setValue(value);
        if (value instanceof String) {
            if (!TextUtils.isEmpty(tableName)) {
                // With a table, the id is looked up by idKey and the first match's nameKey is
                // shown; if nothing matches, selectedId keeps its previous value.
                String sql = "select * from " + tableName + " where " + this.idKey + "=?";
                if (!TextUtils.isEmpty(condition)) {
                    sql += " and " + condition;
                }
                List<Map<String, String>> list = DbOperations.queryMaps(sql, new String[]{"" + value});
                if (list.size() > 0) {
                    String text = list.get(0).get(nameKey);
                    // The view may not exist yet, for example when a value arrives before
                    // createView.
                    if (this.selectView != null) {
                        this.selectView.setContent(text);
                    }

                    this.selectedId = (String) value;
                }
            } else {
                // Without a table the id itself is shown as the text.
                this.selectedId = (String) value;
                if (this.selectView != null) {
                    this.selectView.setContent(this.selectedId);
                }
            }
        }
    }
}
