/*
 * A form row that shows a label and the comma-joined names of the selected records, while its
 * value holds the matching ids. Tapping the row opens a picker activity: the table-backed one when
 * bind found no data list, or the list-based one when it did. The picker's result returns through
 * onActivityResult as an id string and a name string. setParams restores a saved id list and
 * queries the local database to rebuild the names. Every setValue also records selectedId and, for
 * link rows, notifies the form.
 */
package com.lorsavio.lib.form.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.MultiSelectNewActivity;
import com.lorsavio.lib.component.activity.MultiSelectWithSetActivity;
import com.lorsavio.lib.form.bean.PandBean;
import com.lorsavio.lib.form.link.LinkData;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.MultiSelectRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.List;
import java.util.Map;

public class MultiSelectRow extends SelectRow implements View.OnClickListener{
    /**
     * Taken from the createView context by a cast, so the context must be an Activity; onClick
     * launches pickers from it, so createView must run before any click.
     */
    private Activity activity;
    /**
     * Set in bind; null selects the table-backed picker, and a list selects the list-based one.
     */
    private List<PandBean> dataList;
    private TextView valueView;
    @Override
    public View createView(Context context) {
        activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.text_row_multiselect, null);
        TextView labelView = (TextView) view.findViewById(R.id.text_labele);
        valueView = (TextView) view.findViewById(R.id.text_value);
        valueView.setHint("点击选择");
        View isRequired = view.findViewById(R.id.isRequired);
        View item_icon = view.findViewById(R.id.item_icon);//设置箭头可见状态
        if (rowInfo.isRequired()) {// 是否必填
            isRequired.setVisibility(View.VISIBLE);
        } else {
            isRequired.setVisibility(View.INVISIBLE);
        }
        // A read-only row hides its arrow and gets no click listener, so it can never open a
        // picker.
        if (rowInfo.isReadOnly()) {//设置是否只读
            item_icon.setVisibility(View.GONE);
        } else {
            view.setOnClickListener(this);
        }
        labelView.setText(rowInfo.getLabel());//设置label名称
        applyStyle(labelView,valueView);
        return view;
    }

    @Override
    public View getView() {
        return valueView;
    }

    @Override
    public void setParams(Map<String,String> params) {
        // The param under the receive key is a comma-separated id list; with no such param the row
        // is left unchanged.
        String inputIdKey = rowInfo.fetchReceiveKey();
        String inputIdKey2 = params.get(inputIdKey);
        if(inputIdKey2 == null) {
            return;
        }
        setValue(inputIdKey2);
        String []innerIds = inputIdKey2.split(",");
        StringBuilder b = new StringBuilder();
        for (String id:innerIds) {
            // Each id is quoted and any single quote doubled, so "3,o'k" becomes '3','o''k' inside
            // the IN clause.
            String id2 = id.replace("'", "''");
            b.append("'").append(id2).append("'").append(",");
        }
        if (b.length() > 0) {
            b.deleteCharAt(b.length()-1);
        }
        String sql = "select * from " + tableName + " where " + idKey + " in (" + b.toString() + ")";
        List<Map<String, String>> list = DbOperations.queryMaps(sql, null);
        // Names are joined in the order the query returns rows, which is not necessarily the order
        // of the ids.
        StringBuilder builder = new StringBuilder();
        for (Map<String, String> map : list) {
            builder.append(map.get(nameKey)).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length()-1);
        }
        valueView.setText(builder.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null data, as on a cancelled picker, leaves both the text and the value unchanged.
        if(data!=null){
            String infoid=data.getStringExtra("infoid");
            String infoname= data.getStringExtra("infoname");
            valueView.setText(infoname);
            setValue(infoid);
        }
    }

    @Override
    public void onClick(View v) {
        if(dataList==null){
            Intent intent = new Intent(activity,MultiSelectNewActivity.class);
            intent.putExtra("tabname", tableName);
            intent.putExtra("id", idKey);
            intent.putExtra("name", nameKey);
            this.activity.startActivityForResult(intent, this.getId());
        }else{
            Intent intent=new Intent(activity,MultiSelectWithSetActivity.class);
            DataInfo dataInfo=new DataInfo();
            dataInfo.setList(dataList);
            intent.putExtra("key_list_object", dataInfo);
            int sectionId=rowInfo.getSectionid();//获取row所在的用户指定面板的id
            // The list-based picker gets id, or sectionId + id when the section id is at least
            // 1000 (section 1000 and id 5 give 1005); the table-backed branch passes getId() with
            // no offset.
            int requestCode=id;
            if(sectionId>=1000){
                requestCode=sectionId+id;
            }
            this.activity.startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        super.bind(formView, rowInfo);
        MultiSelectRowInfo rowInfo2 =(MultiSelectRowInfo)rowInfo;
        tableName = rowInfo2.getTableName();
        idKey = rowInfo2.getIdKey();
        nameKey = rowInfo2.getNameKey();
        // When the row info names no columns, the defaults are "id" and "name".
        idKey = idKey==null?"id":idKey;
        nameKey = nameKey==null?"name":nameKey;
        dataList=rowInfo2.getDataList();
    }

    @Override
    public void setValue(Object value) {
        // valueView is not updated here; callers set the displayed names separately. A null value
        // gives an empty selectedId.
        this.value = value;
        selectedId = value==null?"":value.toString();
        saveLastValue(value);
        // A link row sends a LinkData with its id, key and value to the form on every set,
        // including during setParams and picker results.
        if(rowInfo.isLink()) {
            LinkData linkData = new LinkData();
            linkData.setCode(this.id);
            linkData.setTag(rowInfo.getKey());
            linkData.setValue(value);
            formView.attachLinkListener(linkData);
        }
    }
}
