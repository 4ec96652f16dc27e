/*
 * Renders a repeating row where each entry pairs a choice from a fixed option list with free text,
 * plus header labels, a required marker and an add button. bind resets the row from a
 * FormSelectInputRowInfo: it parses the options and starts with one empty entry, and the add
 * button and readFrom append more. itemViews is kept in step with the children of containerLayout,
 * and the same list is handed to every entry as its siblings, so each entry sees additions and
 * removals. writeTo collects all entries into a JSON array under the row's code, and readFrom
 * fills the entries from such an array.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormSelectInputRowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormSelectInputView extends LinearLayout {

    private Context context;
    
    // 标签视图
    private TextView requiredLabel;
    private TextView titleView;
    private TextView selectLabelView;
    private TextView inputLabelView;
    private TextView deleteLabelView;
    private View addButton;

    private FormSelectInputRowInfo rowInfo;
    private FormModuleView parentForm;
    
    /**
     * Same order as containerLayout's children, which removeItem depends on; entries hold this
     * exact list as siblings, so it is cleared and changed but never replaced.
     */
    private final List<FormSelectInputItemView> itemViews = new ArrayList<>();
    private LinearLayout containerLayout;

    /**
     * Parsed in bind and handed by reference to each entry created afterwards.
     */
    private List<String> options;

    public FormSelectInputView(Context context) {
        super(context);
        init(context);
    }

    private void appendItemView() {
        FormSelectInputItemView itemView = createItemView();
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayout.addView(itemView, params);
    }

    /**
     * Added to itemViews before binding, so the entry's index is size-1 and siblings already
     * includes it; entries created while rowInfo is null are left unbound.
     */
    private FormSelectInputItemView createItemView() {
        FormSelectInputItemView itemView = new FormSelectInputItemView(context);
        itemViews.add(itemView);
        if (rowInfo != null) {
            itemView.bind(this, rowInfo, itemViews.size()-1, itemViews, rowInfo.isReadonly(), options);
        }
        return itemView;
    }

    /**
     * An out-of-range index appends a new entry at the end rather than at that index. readFrom
     * asks for indexes in order, so each miss equals the current size. Example: one entry from
     * bind and a three-element array reuse entry 0 and append two more.
     */
    private FormSelectInputItemView getOrCreateItem(int index) {
        if (index < 0 || index >= itemViews.size()) {
            FormSelectInputItemView itemView = createItemView();
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayout.addView(itemView, params);
            return itemView;
        } else {
            return itemViews.get(index);
        }
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.form_select_input_layout, this, true);

        requiredLabel = (TextView) findViewById(R.id.isRequired);
        titleView = (TextView)findViewById(R.id.labelView);
        selectLabelView = (TextView)findViewById(R.id.selectView);
        inputLabelView = (TextView)findViewById(R.id.inputView);
        deleteLabelView = (TextView)findViewById(R.id.deleteLabelView);
        containerLayout = (LinearLayout) findViewById(R.id.containerLayout);
        addButton = findViewById(R.id.addBtn);

        addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    if (rowInfo.isReadonly()) {
                        return;
                    }

                    // Entry 0 was bound while it was alone and left its delete button INVISIBLE,
                    // so setIndex(0) refreshes it now that there are at least two. The form's root
                    // scroll view then scrolls to this row's bottom coordinate; any exception,
                    // such as a click before bind, is printed and swallowed.
                    appendItemView();
                    itemViews.get(0).setIndex(0);

                    NestedScrollView nsv = parentForm.getScrollView();
                    if (nsv != null) {
                        int max = getBottom();
                        nsv.smoothScrollTo(nsv.getScrollX(), max);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebinding clears every entry and starts over with one empty entry, so values already entered
     * are discarded.
     */
    public void refresh() {
        bind(rowInfo, parentForm);
    }

    public FormModuleView getParentForm() {
        return parentForm;
    }

    /**
     * Removes from the list and the container at the same index, then renumbers every remaining
     * entry, which also refreshes their delete buttons. Example: removing index 1 of three leaves
     * entries numbered 1 and 2. An out-of-range index throws, and the exception is printed and
     * swallowed.
     */
    public void removeItem(int index) {
        try {
            itemViews.remove(index);
            containerLayout.removeViewAt(index);
            for (int i = 0; i < itemViews.size(); i++) {
                FormSelectInputItemView itemView = itemViews.get(i);
                itemView.setIndex(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The list is put into jo before it is filled; jo holds the list itself, so the entries added
     * afterwards appear in the output as an array of f1/f2 objects under the row code.
     */
    public void writeTo(JSONObject jo) {
        List<JSONObject> items = new ArrayList<>();
        jo.put(rowInfo.getCode(), items);
        for (FormSelectInputItemView itemView : itemViews) {
            JSONObject item = new JSONObject();
            itemView.writeTo(item);
            items.add(item);
        }
    }
    
    /**
     * Stops at the first invalid entry, so only that entry's toast is shown.
     */
    public boolean hasInvalidItems() {
        for (FormSelectInputItemView itemView : itemViews) {
            if (itemView.checkInputs()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are reused by position and appended as needed, and entry 0 is renumbered to refresh
     * its delete button; an exception is printed and swallowed, keeping the entries restored
     * before it.
     */
    public void readFrom(JSONObject parentJson) {
        try {
            JSONArray ja = parentJson.getJSONArray(rowInfo.getCode());
            for (int i = 0; i < ja.size(); i++) {
                JSONObject itemJson = ja.getJSONObject(i);
                FormSelectInputItemView itemView = getOrCreateItem(i);
                itemView.restoreFrom(itemJson);
            }
            if (itemViews.size() > 0) {
                FormSelectInputItemView itemView = itemViews.get(0);
                itemView.setIndex(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entries are cleared first so the new entry gets index 0, and the options are parsed before
     * appendItemView because each entry takes the options reference when it is bound.
     */
    public void bind(final FormSelectInputRowInfo rowInfo, FormModuleView parentForm) {
        this.rowInfo = rowInfo;
        this.parentForm = parentForm;

        itemViews.clear();
        containerLayout.removeAllViews();

        // With null rowInfo the row is left with no entries.
        if(rowInfo == null) return;

        titleView.setText(rowInfo.getLabel());
        selectLabelView.setText(rowInfo.getLabelSelect());
        inputLabelView.setText(rowInfo.getLabelInput());
        if(rowInfo.isReadonly()) {
            addButton.setVisibility(GONE);
        }

        // Items may be a List used as it is, or a String parsed as a JSON array; a string that
        // fails JSON parsing, such as 'A，B,C', has full-width commas replaced and is split into A,
        // B and C. Null items keep any options from an earlier bind.
        Object objValue = rowInfo.getItems();
        if(objValue != null) {
            if(objValue instanceof List) {
                options = (List<String>) objValue;
            } else {
                try {
                    options = JSON.parseArray((String) objValue, String.class);
                } catch(Exception e) {
                    String[] items = ((String) objValue).replace("，", ",").split(",");
                    options = Arrays.asList(items);
                }
            }
        }

        appendItemView();
    }

    /**
     * Only changes the views; the row info's readonly flag, which the add button checks, is left
     * as it is.
     */
    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            addButton.setVisibility(GONE);
            deleteLabelView.setVisibility(GONE);
        } else {
            addButton.setVisibility(VISIBLE);
            deleteLabelView.setVisibility(VISIBLE);
        }

        for (FormSelectInputItemView itemView : itemViews) {
            itemView.setReadOnly(readOnly);
        }
    }
    
    /**
     * INVISIBLE rather than GONE, so the marker's space stays when the row is not required.
     */
    public void setRequired(boolean required) {
        if(required) {
            requiredLabel.setVisibility(VISIBLE);
        } else {
            requiredLabel.setVisibility(INVISIBLE);
        }
    }

}
