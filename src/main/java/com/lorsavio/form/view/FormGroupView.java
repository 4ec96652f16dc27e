/*
 * Shows one titled group of form rows with an optional delete button, backed by a nested
 * FormModuleView. setGroup puts the group's sub-rows into a new FormInfo and loads it into the
 * nested form along with the outer form. Validation, data collection, value loading, events and
 * read-only state are all passed to that nested form.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormAssociatedEvent;
import com.lorsavio.form.bean.FormGroupInfo;
import com.lorsavio.form.bean.FormInfo;

import java.io.File;
import java.util.List;

/**
 * 表单分组View
 */
public class FormGroupView extends LinearLayout {
    private View panelLabel;
    private TextView labelView;
    private TextView deleteBtn;
    /**
     * The nested form that holds this group's rows; every data method below goes through it.
     */
    private FormModuleView formView;

    private OnDeleteListener deleteListener;

    public FormGroupView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.form_group_layout, this, true);
        panelLabel = findViewById(R.id.panel_label);
        labelView = (TextView)findViewById(R.id.text_label);
        formView = (FormModuleView)findViewById(R.id.formView);
        deleteBtn = (TextView)findViewById(R.id.deleteBtn);

        deleteBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The button only notifies the listener; removing the group is left to it.
                if(deleteListener != null){
                    deleteListener.onDelete();
                }
            }
        });
    }

    /**
     * 清除上次填写的值
     */
    public void reset(){
        formView.clearRows();
    }

    public void setData(JSONObject valueData) {
        // null data leaves the current values unchanged.
        if(valueData == null){
            return;
        }
        formView.readFrom(valueData);
    }

    public void clearData(){
        formView.refresh();
    }

    /**
     * 设置当前分组下的内容信息
     * @param group 分组信息
     * @param form 对应的渲染表单View
     */
    public void setGroup(FormGroupInfo group,FormModuleView form){
        // A null group is ignored, and the label and rows stay as they were.
        if(group == null){return;}
        setLabel(group.getLabel());

        // A new FormInfo carries only the sub-rows, so the nested form renders just this group.
        FormInfo form1 = new FormInfo();
        form1.setRows(group.getSubRows());
        formView.load(form1,true,form);
    }

    /**
     * 设置【删除分组】操作按钮是否显示
     * @param showDelete 是否显示【删除分组】
     */
    public void setDeleteVisible(boolean showDelete){
        if(showDelete){
            deleteBtn.setVisibility(VISIBLE);
        } else {
            deleteBtn.setVisibility(GONE);
        }
    }

    public boolean validate(){
        return this.formView.validate();
    }

    public void collectData(JSONObject data, List<File> photos){
        // The nested form writes its values into data and may add files to photos.
        formView.initSubmitData(data,photos);
    }

    public void onEvent(FormAssociatedEvent event){
        this.formView.onEvent(event);
    }

    /**
     * 设置分组的Label
     * @param label Label
     */
    public void setLabel(String label){
        this.labelView.setText(label);
    }

    /**
     * 设置【删除分组】操作Listener
     */
    public void setListener(OnDeleteListener listener){
        this.deleteListener = listener;
    }

    /**
     * 设置当前分组是否为只读
     * @param readOnly 是否只读
     */
    public void setReadOnly(boolean readOnly){
        this.formView.setReadOnly(readOnly);
    }

    /**
     * 分组【删除】操作的Listener
     */
    public interface OnDeleteListener {
        void onDelete();
    }
}
