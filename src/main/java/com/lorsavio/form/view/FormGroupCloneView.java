/*
 * Manages a group of form rows that the user can repeat: each repetition is a FormCloneItemView
 * stacked in cloneLayout. bindGroup resets the group to one blank item, the add button appends
 * more and scrolls towards them, and removeItem deletes one and renumbers the rest. The items list
 * and the children of cloneLayout are kept in the same order, so one index addresses both. putData
 * stores every item's data under the group's code as a list, and loadData fills items from such a
 * list again, creating items as needed.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormGroupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormGroupCloneView extends LinearLayout {
    private Context context;
    private View addBtn;
    private TextView addBtnContentView;
    /**
     * Its children are in the same order as items, which removeItem relies on when it removes both
     * at the same index.
     */
    private ViewGroup cloneLayout;

    private FormGroupInfo groupInfo;
    /**
     * This same list is passed to every item in bind, so each item sees the whole group.
     */
    private List<FormCloneItemView> items = new ArrayList<>();//动态生成的子项列表
    private FormModuleView parentForm;

    public FormGroupCloneView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.form_groupclone_layout, this, true);
        cloneLayout = (ViewGroup) findViewById(R.id.cloneLayout);
        addBtnContentView = (TextView) findViewById(R.id.addBtnContentView);
        addBtn = findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    // Clicks on a read-only group are ignored.
                    if (groupInfo.isReadonly()) return;

                    addItemView();
                    items.get(0).setIndex(0);
                    NestedScrollView scrollView = parentForm.getScrollView();
                    if (scrollView != null) {
                        // getBottom is in the parent's coordinates and is used as the target Y of
                        // the scroll.
                        int disY = FormGroupCloneView.this.getBottom();
                        scrollView.smoothScrollTo(scrollView.getScrollX(), disY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addItemView() {
        FormCloneItemView itemView = createItemView();
        LinearLayout.LayoutParams paras = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cloneLayout.addView(itemView, paras);
    }

    private FormCloneItemView createItemView() {
        // The size before adding is the new item's index: with two items present the new one is
        // bound as index 2.
        int count = items.size();

        FormCloneItemView itemView = new FormCloneItemView(context);
        items.add(itemView);
        // Without groupInfo the item is added but not bound.
        if (groupInfo != null) {
            itemView.bind(this, groupInfo.getLabel(), count, groupInfo.getSubRows(), items, groupInfo.isReadonly());
        }
        return itemView;
    }

    public void refresh() {
        // Rebinding discards every item and its input, leaving one blank item.
        bindGroup(groupInfo, parentForm);
    }

    public FormModuleView getParentForm() {
        return parentForm;
    }

    /**
     * 移除指定的行，并修正后面的行号
     */
    public void removeItem(int index) {
        try {
            // Removing from the list and from the layout at the same index keeps both aligned;
            // then every item gets its new position, so removing index 1 of three makes the old
            // index 2 become 1.
            items.remove(index);
            cloneLayout.removeViewAt(index);

            int count = items.size();
            for (int i = 0; i < count; i++) {
                FormCloneItemView item = items.get(i);
                item.setIndex(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收集所有的子数据
     */
    public void putData(JSONObject rootData, List<File> files) {
        List<JSONObject> itemDatas = new ArrayList<>();
        // The list is put first and filled afterwards; the same reference is in rootData, so the
        // filled items end up there.
        rootData.put(groupInfo.getCode(), itemDatas);
        for (FormCloneItemView itemView : items) {
            JSONObject itemData = new JSONObject();
            // Each item writes into its own JSONObject and may add files to the shared list.
            itemView.fillData(itemData, files);

            itemDatas.add(itemData);
        }
    }

    /**
     * 加载已存储的数据
     */
    public void loadData(JSONObject rootData) {
        try {
            // A missing or unreadable array throws, and the exception is caught below, so items
            // filled up to that point keep their values.
            JSONArray itemDatas = rootData.getJSONArray(groupInfo.getCode());
            for (int i = 0; i < itemDatas.size(); i++) {
                JSONObject itemData = itemDatas.getJSONObject(i);

                // Existing items are reused by position and new ones are created for the rest;
                // items beyond the stored count stay as they are.
                FormCloneItemView itemView = getOrCreateItemView(i);
                itemView.fillValues(itemData);
            }
            if (!items.isEmpty()) {
                items.get(0).setIndex(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FormCloneItemView getOrCreateItemView(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            FormCloneItemView itemView = createItemView();
            LinearLayout.LayoutParams paras = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cloneLayout.addView(itemView, paras);
            return itemView;
        }
    }

    /**
     * 绑定所有的可重复字段分组
     *
     * @param groupInfo 可重复项分组
     * @param form 对应的表单模块View
     */
    public void bindGroup(FormGroupInfo groupInfo, FormModuleView form) {
        this.groupInfo = groupInfo;
        this.parentForm = form;

        // Cleared before the null check, so binding null leaves an empty group.
        items.clear();
        cloneLayout.removeAllViews();

        if (groupInfo == null) {
            return;
        }
        if (groupInfo.isReadonly()) {
            addBtn.setVisibility(View.GONE);
        }
        addBtnContentView.setText("新增" + groupInfo.getLabel());
        // After a bind the group always starts with exactly one blank item.
        addItemView();
    }

    /**
     * 判断所有子分组的内容是否有效
     */
    public boolean isValid() {
        // Stops at the first invalid item; an empty group counts as valid.
        for (FormCloneItemView itemView : items) {
            if (!itemView.validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置当前项，所有子分组是否不可编辑
     */
    public void setReadOnly(boolean readonly) {
        for (FormCloneItemView itemView : items) {
            itemView.setReadOnly(readonly);
        }
        boolean groupReadonly = groupInfo != null && groupInfo.isReadonly();
        // The button is hidden when either this call or the group definition says read-only.
        addBtn.setVisibility(readonly || groupReadonly ? View.GONE : View.VISIBLE);
    }
}
