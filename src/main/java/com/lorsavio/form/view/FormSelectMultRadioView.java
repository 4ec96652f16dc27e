/*
 * Shows a labelled group of check boxes, one per string given to setData, laid out by a
 * SimpleFlowLayout, and lets any number of them be checked at once. The selection lives in
 * selectedValues: box listeners add and remove items, setValue adds matches, and getValue joins
 * the set with commas. checkBoxes maps each item text to the box bound for it and is filled only
 * as the adapter binds rows, so setValue and setReadOnly reach only the boxes bound so far.
 * setData must run first, because it creates the adapter; later calls reuse that adapter and only
 * refresh it.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.form.R;
import com.lorsavio.form.util.FormValueItem;
import com.lorsavio.form.util.ValueView;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FormSelectMultRadioView extends LinearLayout implements ValueView , FormValueItem {
    private TextView requiredView;
    private TextView labelView;
    private SimpleFlowLayout flowLayout;

    private Context context;
    private List<String> items = new ArrayList<String>();
    /**
     * Item texts that are checked; as a set it keeps an item checked twice only once, and rows
     * read it on each bind to restore their checked state.
     */
    private HashSet<String> selectedValues = new HashSet<String>();
    /**
     * Maps item text to its bound box; if two items share the same text, the box bound later
     * replaces the earlier one.
     */
    private HashMap<String,CheckBox> checkBoxes = new HashMap<String,CheckBox>();
    /**
     * Read when a row binds: it sets the box's enabled state and decides whether the box gets a
     * change listener at all.
     */
    private boolean readOnly;
    private OnCheckedChangeListener listener;

    public FormSelectMultRadioView(Context context) {
        this(context,null);
    }

    public FormSelectMultRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.form_selectradio_mult_layout,this,true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);

        flowLayout = (SimpleFlowLayout) findViewById(R.id.flowLayout);
        flowLayout.setUIMode(0);
        flowLayout.setItemSpreadOut(true);
        flowLayout.setJustifyContent(2);

    }

    private void setBoxEnabled(CheckBox box,boolean readOnly){
        if(readOnly){
            box.setEnabled(false);
        }else{
            box.setEnabled(true);
        }
    }

    @Override
    public Object getValue(){
        StringBuilder sb = new StringBuilder();
        for(String str : selectedValues){
            sb.append(str);
            sb.append(",");
        }
        if(sb.length() > 0){
            sb = sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public String getContent() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return selectedValues.isEmpty();
    }

    @Override
    public void setData(List<String> list) {
        // Clearing selectedValues before the refresh makes every rebound row come up unchecked,
        // since convert reads its state from that set.
        checkBoxes.clear();
        selectedValues.clear();
        items.clear();
        items.addAll(list);
        // the adapter already holds the items list, so only a refresh is needed once it is set
        if(flowLayout.hasAdapter()){
            flowLayout.notifyDataChanged();
        }else{
            CommonAdapter adapter = new CommonAdapter<String>(context,R.layout.form_item_selectradio_mult,items){
                @Override
                protected void convert(ViewHolder holder, final String item, int position) {
                    final CheckBox checkView = holder.getView(R.id.checkView);
                    checkView.setText(item);
                    // The checked state comes from selectedValues, not from whatever state the
                    // recycled row view held.
                    checkView.setChecked(selectedValues.contains(item));
                    // Refilled on every bind, so the map holds only items whose rows have been
                    // bound at least once since setData.
                    checkBoxes.put(item,checkView);
                    setBoxEnabled(checkView,readOnly);
                    if (readOnly == false) {
                        checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Keeps selectedValues in step with taps before the listener hears
                                // the item text and its new state.
                                if (isChecked) {
                                    selectedValues.add(item);
                                } else {
                                    selectedValues.remove(item);
                                }
                                if(listener != null){
                                    listener.onCheckedChanged(item,isChecked);
                                }
                            }
                        });
                    }
                }
            };
            flowLayout.setAdapter(adapter);
        }
    }

    @Override
    public void setContent(String s) {

    }

    @Override
    public void setLabel(String s) {
        labelView.setText(s);
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setReadOnly(boolean b) {
        // Stored so rows bound later pick up the flag; boxes already bound only change their
        // enabled state and keep whatever listener they were given.
        this.readOnly = b;
        for(CheckBox box : checkBoxes.values()){
            setBoxEnabled(box,b);
        }

    }

    @Override
    public void setRequired(boolean b) {
        // INVISIBLE hides the marker but keeps its space in the layout, unlike GONE.
        if(b){
            requiredView.setVisibility(VISIBLE);
        }else{
            requiredView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setValue(Object value) {
        if(value instanceof String){
            String values = (String) value;
            // Example: "A,B" checks the boxes for "A" and "B", and parts with no bound box are
            // skipped. Each matched item is added to selectedValues here, since read-only boxes
            // have no listener. Boxes already checked are left as they are.
            String[] vals = values.split(",");
            for(String val : vals){
                CheckBox box = checkBoxes.get(val);
                if(box != null){
                    selectedValues.add(val);
                    box.setChecked(true);
                }
            }
        }
    }


    /**
     * Called after selectedValues has already been updated for the tapped item.
     */
    public interface OnCheckedChangeListener{
        void onCheckedChanged(String item,boolean selected);
    }
}
