/*
 * One repeated block inside a clone group. It shows a title with a 1-based index, an embedded
 * FormModuleView, and a delete button that asks for confirmation before asking the owning
 * FormGroupCloneView to remove this block by index. bind supplies the group, title, index and
 * shared item list. The delete button shows only when the block is editable and the shared list
 * holds more than one item. fillData, fillValues, validate and setReadOnly pass straight to the
 * embedded form.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormInfo;

import java.io.File;
import java.util.List;

public class FormCloneItemView extends LinearLayout {
    private Context context;
    private FormModuleView formView;
    private String title;
    private TextView labelView;
    private View deleteBtn;
    private int index;
    private FormGroupCloneView groupView;
    private List<FormCloneItemView> cloneItems;
    private boolean readOnly;

    public FormCloneItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.form_item_groupclone,this,true);
        labelView = (TextView) findViewById(R.id.text_label);
        deleteBtn = findViewById(R.id.deleteBtn);
        formView=findViewById(R.id.formView);
        // Before bind, cloneItems is null, so the delete button starts hidden.
        this.updateDeleteVisibility();
        deleteBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                confirmDelete();
            }
        });
    }

    private void updateDeleteVisibility(){
        if(this.readOnly) {
            deleteBtn.setVisibility(View.GONE);
            return;
        }
        // Example: a shared list of size 1 hides the button, and size 2 shows it on both blocks.
        deleteBtn.setVisibility(cloneItems!=null && cloneItems.size()>1 ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(){
        CommonTools.showPromptDialogWithConfirm(context, "确认删除？", null, new Runnable() {
            @Override
            public void run() {
                if(groupView!=null) {
                    // Removal uses the stored index, so the group must call setIndex on the
                    // remaining blocks after any removal for later deletes to target the right
                    // block.
                    groupView.removeItem(index);
                }
            }
        });
    }

    public void fillData(JSONObject dataMap,List<File> files){
        formView.initSubmitData(dataMap,files);
    }

    public void fillValues(JSONObject dataMap){
        formView.readFrom(dataMap);
    }

    /**
     * Example: index 0 with title "A" shows "A(1)". This also rechecks delete visibility against
     * the shared list.
     */
    public void setIndex(int index) {
        this.index=index;
        labelView.setText(title+"("+(index+1)+")");
        this.updateDeleteVisibility();
    }

    public void bind(FormGroupCloneView groupView, String title, int index, List<JSONObject> values, List<FormCloneItemView> cloneItems, boolean readOnly){
        this.readOnly=readOnly;
        this.groupView = groupView;
        this.title = title;
        this.index = index;
        this.cloneItems = cloneItems;
        labelView.setText(title+"("+(index+1)+")");
        this.updateDeleteVisibility();
        // When values is null, the header is set up but the embedded form is not loaded.
        if(values==null){
            return;
        }
        if(readOnly) {
            deleteBtn.setVisibility(View.GONE);
        }

        FormInfo formInfo= new FormInfo();
        formInfo.setRows(values);
        formView.loadWithReadOnly(formInfo,true,groupView.getParentForm(),readOnly);
    }

    public boolean validate() {
        return formView.validate();
    }

    /**
     * Only the embedded form changes. This block's readOnly field and its delete button stay as
     * bind left them.
     */
    public void setReadOnly(boolean readOnly) {
        formView.setReadOnly(readOnly);
    }


}
