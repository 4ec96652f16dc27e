/*
 * Maps each RowType to the creator object that builds its FormRow. The table is filled once in the
 * static initializer, so all forms share one creator per type. createFormRow looks up the row
 * info's type and hands construction to that creator.
 */
package com.lorsavio.lib.form;

import com.lorsavio.lib.form.rowfactory.CheckBoxRowFactory;
import com.lorsavio.lib.form.rowfactory.CheckViewRowFactory;
import com.lorsavio.lib.form.rowfactory.CitySelectRowFactory;
import com.lorsavio.lib.form.rowfactory.DatePickerRowFactory;
import com.lorsavio.lib.form.rowfactory.EmpSelectViewRowFactory;
import com.lorsavio.lib.form.rowfactory.ExpandSelectViewRowFactory;
import com.lorsavio.lib.form.rowfactory.GenericRowFactory;
import com.lorsavio.lib.form.rowfactory.ImageRowFactory;
import com.lorsavio.lib.form.rowfactory.ListPopupRowFactory;
import com.lorsavio.lib.form.rowfactory.ListRowFactory;
import com.lorsavio.lib.form.rowfactory.LocRowFactory;
import com.lorsavio.lib.form.rowfactory.NumberEditRowFactory;
import com.lorsavio.lib.form.rowfactory.PlainRowFactory;
import com.lorsavio.lib.form.rowfactory.SelectRowFactory;
import com.lorsavio.lib.form.rowfactory.SingleOrMultiRadioRowFactory;
import com.lorsavio.lib.form.rowfactory.TableRowFactory;
import com.lorsavio.lib.form.rowfactory.TextBtnRowFactory;
import com.lorsavio.lib.form.rowfactory.TextEditRowFactory;
import com.lorsavio.lib.form.rowfactory.DateTimeRowFactory;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

import java.util.HashMap;
import java.util.Map;

public class FormRowFactory {

    /**
     * Only createFormRow reads this map after class initialization; a second put for the same
     * RowType would replace the first creator.
     */
    private static Map<RowType, RowCreator> rowCreators = new HashMap<RowType, RowCreator>();

    static {
        // The pairing here alone decides which creator builds a row of each type; any RowType not
        // listed gets no creator.
        rowCreators.put(RowType.TextView, new NumberEditRowFactory());
        rowCreators.put(RowType.TextEdit, new TextEditRowFactory());
        rowCreators.put(RowType.DatePicker, new DatePickerRowFactory());
        rowCreators.put(RowType.HiddenFormRow, new GenericRowFactory());
        rowCreators.put(RowType.LocateView, new LocRowFactory());
        rowCreators.put(RowType.MultiSelect, new ListPopupRowFactory());
        rowCreators.put(RowType.PhotoTaker, new ListRowFactory());
        rowCreators.put(RowType.TextArea, new PlainRowFactory());
        rowCreators.put(RowType.SelectView, new SelectRowFactory());
        rowCreators.put(RowType.ExpandSelectView, new ExpandSelectViewRowFactory());
        rowCreators.put(RowType.MultiSelectView,new SingleOrMultiRadioRowFactory());
        rowCreators.put(RowType.TreeSelectView,new DateTimeRowFactory());
        rowCreators.put(RowType.StartEndDateView,new ImageRowFactory());
        rowCreators.put(RowType.DistrictSelectView,new CitySelectRowFactory());
        rowCreators.put(RowType.CheckboxView,new CheckBoxRowFactory());
        rowCreators.put(RowType.TextBtn,new TextBtnRowFactory());
        rowCreators.put(RowType.EmpSelectView,new EmpSelectViewRowFactory());
        rowCreators.put(RowType.CheckView,new CheckViewRowFactory());
        rowCreators.put(RowType.TableView,new TableRowFactory());
    }

    /**
     * Returns null for a null row info and for any RowType with no registered creator, so callers
     * must check the result before using it.
     */
    public static FormRow createFormRow(FormView view, AbstractRowInfo rowInfo) {
        if (rowInfo == null) {
            return null;
        }
        FormRow formRow = null;
        RowCreator rowFactory = rowCreators.get(rowInfo.getRowType());
        if (rowFactory != null) {
            // The FormView is handed to the creator along with the row info, and whatever the
            // creator returns, null included, is passed straight back.
            formRow = rowFactory.create(view, rowInfo);
        }
        return formRow;
    }
}
