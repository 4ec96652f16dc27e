// Replacement of the Android-PickerView library (com.bigkoo.pickerview, not served): a picker of one to four linked option columns.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.Collections;
import java.util.List;

/**
 * Columns of texts (each item's toString). With linked lists the second column shows
 * options2.get(first), the third options3.get(first).get(second) and the fourth
 * options4.get(first).get(second).get(third); a column keeps its index when the column before
 * changes, or moves to its last item if the new list is shorter. Confirming reports the four
 * indexes through onOptionsSelect(o1, o2, o3, o4, v) when a fourth column is set, else through
 * onOptionsSelect(o1, o2, o3, v) (0 for unused columns).
 */
public class OptionsPickerView<T> extends BasePickerView {

    private static final int COLUMNS = 4;

    private final OnOptionsSelectListener listener;
    private final boolean[] cyclic;
    private final NumberPicker[] wheels = new NumberPicker[COLUMNS];
    private final int[] selected = new int[COLUMNS];
    private List<T> options1 = Collections.emptyList();
    private List<List<T>> options2;
    private List<List<List<T>>> options3;
    private List<List<List<List<T>>>> options4;

    public OptionsPickerView(Context context, String title, boolean[] cyclic, OnOptionsSelectListener listener) {
        super(context, title);
        this.listener = listener;
        this.cyclic = cyclic;
        for (int i = 0; i < COLUMNS; i++) {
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
        setPicker(options1, null, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        setPicker(options1, options2, null, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        setPicker(options1, options2, options3, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3,
                          List<List<List<List<T>>>> options4) {
        this.options1 = options1 != null ? options1 : Collections.<T>emptyList();
        this.options2 = options2;
        this.options3 = options3;
        this.options4 = options4;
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
        selected[0] = clamp(selected[0], column1.size());
        List<T> column2 = pick(options2, selected[0]);
        selected[1] = column2 != null ? clamp(selected[1], column2.size()) : 0;
        List<T> column3 = null;
        if (column2 != null) {
            column3 = pick(pick(options3, selected[0]), selected[1]);
        }
        selected[2] = column3 != null ? clamp(selected[2], column3.size()) : 0;
        List<T> column4 = null;
        if (column3 != null) {
            column4 = pick(pick(pick(options4, selected[0]), selected[1]), selected[2]);
        }
        selected[3] = column4 != null ? clamp(selected[3], column4.size()) : 0;
        show(0, column1, true);
        show(1, column2, options2 != null);
        show(2, column3, options3 != null);
        show(3, column4, options4 != null);
    }

    private static <E> E pick(List<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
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
        if (listener == null) {
            return;
        }
        if (options4 != null) {
            listener.onOptionsSelect(selected[0], selected[1], selected[2], selected[3], clickView());
        } else {
            listener.onOptionsSelect(selected[0], selected[1], selected[2], clickView());
        }
    }
}
