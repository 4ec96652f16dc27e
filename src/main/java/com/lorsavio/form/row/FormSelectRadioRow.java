/*
 * Builds a check-box row from its config. createView makes the multi-choice view when itemType is
 * "multiple" and the single-choice view otherwise, and holds either one behind the FormValueItem
 * interface. It hands that view the texts that parseItems gets from items. Both views tell the
 * form this row's key on every check change, and emptiness is asked of whichever view was made.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.lorsavio.form.bean.FormSelectRadioRowInfo;
import com.lorsavio.form.util.FormValueItem;
import com.lorsavio.form.view.FormSelectMultRadioView;
import com.lorsavio.form.view.FormSelectRadioView;

import java.util.ArrayList;
import java.util.List;

/**
 * "SelectRadio" row: one check box per item. itemType "multiple" allows several choices
 * (submitted joined by commas), otherwise exactly one.
 */
public class FormSelectRadioRow extends Row {
    private FormValueItem view;

    @Override
    public View createView(Context context) {
        // A config of another type is treated as one with no itemType and no items, so the
        // single-choice view is made with an empty list.
        FormSelectRadioRowInfo info = rowInfo instanceof FormSelectRadioRowInfo ? (FormSelectRadioRowInfo) rowInfo : null;
        if (info != null && "multiple".equals(info.getItemType())) {
            FormSelectMultRadioView multView = new FormSelectMultRadioView(context);
            multView.setListener(new FormSelectMultRadioView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(String item, boolean selected) {
                    formView.notifyValueChanged(key);
                }
            });
            view = multView;
        } else {
            FormSelectRadioView radioView = new FormSelectRadioView(context);
            radioView.setListener(new FormSelectRadioView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(String item, boolean selected) {
                    formView.notifyValueChanged(key);
                }
            });
            view = radioView;
        }
        if (rowInfo != null) {
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
            // Read-only must be known before the boxes are bound: boxes bound read-only get no
            // listener.
            setReadOnly(rowInfo.isReadonly());
        }
        view.setData(parseItems(info == null ? null : info.getItems()));
        return view.getView();
    }

    /**
     * Items come as a list or as JSON array text such as ["A","B"]; anything else gives no items.
     */
    private List<String> parseItems(Object items) {
        List<String> list = new ArrayList<>();
        if (items instanceof List) {
            // Null entries are dropped and the others keep their toString text; for example [1,
            // null, "B"] gives ["1", "B"].
            for (Object item : (List<?>) items) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
        } else if (items instanceof String) {
            try {
                List<String> parsed = JSON.parseArray((String) items, String.class);
                if (parsed != null) {
                    list.addAll(parsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public View getView() {
        // Null until createView has run.
        return view == null ? null : view.getView();
    }

    @Override
    public boolean isEmpty() {
        return view.isEmpty();
    }
}
