/*
 * Shows a labelled row of check boxes, one per item given to setData, and makes them act as a
 * single choice. Checking a box unchecks the box held in checkedBox; that box's own listener
 * clears the old selection before the new item is stored in checkedBox, selectedValue and
 * selectedValues. getValue returns selectedValue, isEmpty reads selectedValues, and setValue only
 * checks a bound box so that the box listener does the bookkeeping. setData must run before
 * setValue, as boxes exist only once the adapter binds them.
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

public class FormSelectRadioView extends LinearLayout implements ValueView , FormValueItem {
    private TextView requiredView;
    private TextView labelView;
    private SimpleFlowLayout flowLayout;

    private Context context;
    private List<String> items = new ArrayList<String>();
    private HashSet<String> selectedValues = new HashSet<String>();
    private HashMap<String,CheckBox> checkBoxes = new HashMap<String,CheckBox>();
    /**
     * Text of the checked item, or null when none is checked; this is what getValue returns.
     */
    private String selectedValue;
    private boolean readOnly;
    private OnCheckedChangeListener listener;
    /**
     * The box most recently checked, by a tap or by setValue, kept so it can be unchecked when
     * another box is chosen.
     */
    private CheckBox checkedBox;

    public FormSelectRadioView(Context context) {
        this(context,null);
    }

    public FormSelectRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.form_selectradio_layout,this,true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        flowLayout = (SimpleFlowLayout) findViewById(R.id.flowLayout);
        flowLayout.setUIMode(0);
        flowLayout.setJustifyContent(1);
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
        return selectedValue;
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
        checkBoxes.clear();
        selectedValues.clear();
        // Resetting every selection field here, together with selectedValues, means refreshed rows
        // bind unchecked and getValue returns null.
        selectedValue = null;
        checkedBox = null;
        items.clear();
        items.addAll(list);
        // the adapter already holds the items list, so only a refresh is needed once it is set
        if(flowLayout.hasAdapter()){
            flowLayout.notifyDataChanged();
        }else{
            CommonAdapter adapter = new CommonAdapter<String>(context,R.layout.form_item_selectradio,items){
                @Override
                protected void convert(ViewHolder holder, final String item, int position) {
                    final CheckBox checkView = holder.getView(R.id.checkView);
                    checkView.setText(item);
                    checkView.setChecked(selectedValues.contains(item));
                    checkBoxes.put(item,checkView);
                    setBoxEnabled(checkView,readOnly);
                    // readOnly is read at bind time for the enabled state only. Every box gets the
                    // listener, so a later setReadOnly(false) leaves it working.
                    {
                        checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    // single choice: uncheck the previously checked box
                                    if(checkedBox != null && ((selectedValue != null && selectedValue.equals(item) == false)) ) {
                                        checkedBox.setChecked(false);
                                    }
                                    checkedBox = checkView;
                                    selectedValue = item;
                                    selectedValues.add(item);
                                } else {
                                    // Reached both when the user unchecks the current box and when
                                    // another box is being checked, so the selection is briefly
                                    // empty until the new item is recorded.
                                    checkedBox = null;
                                    selectedValue = null;
                                    selectedValues.remove(item);
                                }
                                // During a switch the listener hears the old item with false
                                // before it hears the new item with true.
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
        // Boxes already bound only change their enabled state and keep their listeners; rows bound
        // later read the stored flag.
        this.readOnly = b;
        for(CheckBox box : checkBoxes.values()){
            setBoxEnabled(box,b);
        }

    }

    @Override
    public void setRequired(boolean b) {
        // INVISIBLE hides the marker but keeps its space in the layout.
        if(b){
            requiredView.setVisibility(VISIBLE);
        }else{
            requiredView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setValue(Object value) {
        // Checks the box whose text equals the string, and that box's listener then updates the
        // selection, unchecks the previous box and notifies listener. A string with no bound box,
        // a box already checked, or a non-string value changes nothing.
        if(value instanceof String){
            CheckBox box = checkBoxes.get(value);
            if(box != null){
                box.setChecked(true);
            }
        }
    }


    /**
     * Called from the box listener after the selection fields have been updated.
     */
    public interface OnCheckedChangeListener{
        void onCheckedChanged(String item,boolean selected);
    }
}
