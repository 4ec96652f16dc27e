// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): a picker of one to three linked option columns.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.Collections;
import java.util.List;

/**
 * Columns of texts (each item's toString). With linked lists the second column shows
 * options2.get(first) and the third options3.get(first).get(second); a column keeps its index
 * when the column before changes, or moves to its last item if the new list is shorter.
 */
public class OptionsPickerView<T> extends BasePickerView {

    private final OnOptionsSelectListener listener;
    private final boolean[] cyclic;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private final int[] selected = new int[3];
    private List<T> options1 = Collections.emptyList();
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(Context context, String title, boolean[] cyclic, OnOptionsSelectListener listener) {
        super(context, title);
        this.listener = listener;
        this.cyclic = cyclic;
        for (int i = 0; i < 3; i++) {
            final int column = i;
            wheels[i] = addWheel();
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selected[column] = newVal;
                    refresh();
                }
            });
        }
        refresh();
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        setPicker(options1, options2, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1 != null ? options1 : Collections.<T>emptyList();
        this.options2 = options2;
        this.options3 = options3;
        refresh();
    }

    /**
     * Selects the item at option1 in the first column.
     */
    public void setSelectOptions(int option1) {
        selected[0] = option1;
        refresh();
    }

    private void refresh() {
        List<T> column1 = options1;
        List<T> column2 = null;
        List<T> column3 = null;
        selected[0] = clamp(selected[0], column1.size());
        if (options2 != null && selected[0] < options2.size()) {
            column2 = options2.get(selected[0]);
        }
        if (column2 != null) {
            selected[1] = clamp(selected[1], column2.size());
        } else {
            selected[1] = 0;
        }
        if (options3 != null && selected[0] < options3.size() && options3.get(selected[0]) != null
                && selected[1] < options3.get(selected[0]).size()) {
            column3 = options3.get(selected[0]).get(selected[1]);
        }
        if (column3 != null) {
            selected[2] = clamp(selected[2], column3.size());
        } else {
            selected[2] = 0;
        }
        show(0, column1, true);
        show(1, column2, options2 != null);
        show(2, column3, options3 != null);
    }

    private static int clamp(int index, int size) {
        if (size <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    private void show(int column, List<T> items, boolean used) {
        NumberPicker wheel = wheels[column];
        wheel.setVisibility(used ? View.VISIBLE : View.GONE);
        String[] labels;
        if (items == null || items.isEmpty()) {
            labels = new String[]{""};
        } else {
            labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(items.get(i));
            }
        }
        setWheelValues(wheel, 0, labels, selected[column], cyclic != null && column < cyclic.length && cyclic[column]);
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            listener.onOptionsSelect(selected[0], selected[1], selected[2], null);
        }
    }
}
