/*
 * Vertical list of CheckBoxes built in code, one per IdName option, with any number checked at
 * once. dataList and checkBoxes are parallel lists: index i of one is the option or box of the
 * other, and setDataList rebuilds both together. The selection lives only in the boxes' checked
 * state and is set or read by matching options against IdName lists.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lorsavio.base.bean.IdName;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选控件:每个选项一个复选框,竖向排列,可以选中任意多项。
 * 子控件在代码中创建,不用布局文件。
 */
public class MultiCheckView extends LinearLayout {
    private final List<IdName> dataList = new ArrayList<>();
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public MultiCheckView(Context context) {
        this(context, null);
    }

    public MultiCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 10 dp rounded to pixels, e.g. 28 px at density 2.75 (27.5 + 0.5); the top and bottom get
        // half.
        int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    /**
     * 选项数据,显示 name;原有的选中状态清空
     */
    public void setDataList(List<IdName> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        removeAllViews();
        checkBoxes.clear();
        for (IdName item : dataList) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(item.getName());
            addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            checkBoxes.add(checkBox);
        }
    }

    /**
     * 只选中 selected 中的项。同一对象、相同 id,或都没有 id 且名称相同,视为同一项
     */
    public void setSelectList(List<IdName> selected) {
        for (int i = 0; i < dataList.size(); i++) {
            // A null selected list unchecks every box.
            checkBoxes.get(i).setChecked(contains(selected, dataList.get(i)));
        }
    }

    /**
     * 选中的项,按选项顺序
     */
    public List<IdName> getSelectList() {
        List<IdName> result = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                result.add(dataList.get(i));
            }
        }
        return result;
    }

    private static boolean contains(List<IdName> list, IdName item) {
        if (list == null) {
            return false;
        }
        for (IdName other : list) {
            if (other == item) {
                return true;
            }
            // With an id, only an equal id matches; without one, only another item that also lacks
            // an id and has the same name matches (two null names count as equal).
            if (item.getId() != null) {
                if (item.getId().equals(other.getId())) {
                    return true;
                }
            } else if (other.getId() == null && TextUtils.equals(item.getName(), other.getName())) {
                return true;
            }
        }
        return false;
    }
}
