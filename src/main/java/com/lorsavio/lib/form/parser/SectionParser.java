/*
 * Builds a SectionInfo from a JSON object by copying its id and viewtype, then turning each entry
 * of its items array into a row info. Each item is matched to a class through the static table
 * below and bound to that class by fastjson. Entries that yield null are dropped, so the section
 * keeps the item order minus the skipped ones. The table is filled once when the class loads and
 * is only read after that.
 */
package com.lorsavio.lib.form.parser;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.form.RowType;
import com.lorsavio.lib.form.SectionInfo;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckBoxRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.rowinfo.CitySelectRowInfo;
import com.lorsavio.lib.form.rowinfo.DatePickerRowInfo;
import com.lorsavio.lib.form.rowinfo.EmpSelectViewRowInfo;
import com.lorsavio.lib.form.rowinfo.ExpandSelectViewRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.rowinfo.LocateViewRowInfo;
import com.lorsavio.lib.form.rowinfo.MultiSelectRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.rowinfo.RadioGroupViewRowInfo;
import com.lorsavio.lib.form.rowinfo.RemarkViewRowInfo;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;
import com.lorsavio.lib.form.rowinfo.StartEndDateRowInfo;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.form.rowinfo.TextBtnRowInfo;
import com.lorsavio.lib.form.rowinfo.TextEditRowInfo;
import com.lorsavio.lib.form.rowinfo.TextViewRowInfo;
import com.lorsavio.lib.form.rowinfo.TreeSelectViewRowInfo;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a section from a JSON schema:
 * {"id":1, "viewtype":"CloneView", "items":[{"viewtype":"TextEdit", "key":"name", "label":"名称", ...}]}.
 * Each item's viewtype names its RowType; the other item fields fill the row info's bean
 * properties of the same name. Items of an unknown or missing viewtype are left out, like rows
 * FormRowFactory cannot build.
 */
public class SectionParser {

    /**
     * Only the nineteen RowTypes put below can be parsed; items of any other RowType are logged
     * and skipped.
     */
    private static final Map<RowType, Class<? extends AbstractRowInfo>> rowInfoClasses = new EnumMap<>(RowType.class);

    static {
        rowInfoClasses.put(RowType.TextView, TextViewRowInfo.class);
        rowInfoClasses.put(RowType.TextEdit, TextEditRowInfo.class);
        rowInfoClasses.put(RowType.DatePicker, DatePickerRowInfo.class);
        rowInfoClasses.put(RowType.HiddenFormRow, HiddenFormRowInfo.class);
        rowInfoClasses.put(RowType.LocateView, LocateViewRowInfo.class);
        rowInfoClasses.put(RowType.MultiSelect, MultiSelectRowInfo.class);
        rowInfoClasses.put(RowType.PhotoTaker, PhotoTakeRowInfo.class);
        rowInfoClasses.put(RowType.TextArea, RemarkViewRowInfo.class);
        rowInfoClasses.put(RowType.SelectView, SelectViewRowInfo.class);
        rowInfoClasses.put(RowType.ExpandSelectView, ExpandSelectViewRowInfo.class);
        // The JSON viewtype must be the RowType name, not the class name: "MultiSelectView" gives
        // a RadioGroupViewRowInfo, and "TextArea" gives a RemarkViewRowInfo.
        rowInfoClasses.put(RowType.MultiSelectView, RadioGroupViewRowInfo.class);
        rowInfoClasses.put(RowType.TreeSelectView, TreeSelectViewRowInfo.class);
        rowInfoClasses.put(RowType.StartEndDateView, StartEndDateRowInfo.class);
        rowInfoClasses.put(RowType.DistrictSelectView, CitySelectRowInfo.class);
        rowInfoClasses.put(RowType.CheckboxView, CheckBoxRowInfo.class);
        rowInfoClasses.put(RowType.TextBtn, TextBtnRowInfo.class);
        rowInfoClasses.put(RowType.EmpSelectView, EmpSelectViewRowInfo.class);
        rowInfoClasses.put(RowType.CheckView, CheckViewRowInfo.class);
        rowInfoClasses.put(RowType.TableView, TableRowInfo.class);
    }

    public static SectionInfo parseSection(JSONObject json) {
        SectionInfo section = new SectionInfo();
        // fastjson's getIntValue gives 0 when id is absent or null.
        section.setId(json.getIntValue("id"));
        section.setViewtype(json.getString("viewtype"));
        // A missing items key gives a section with no rows rather than an error.
        JSONArray items = json.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // A null element comes back from getJSONObject as null, and parseRow turns it into
                // null, so it is skipped.
                AbstractRowInfo rowInfo = parseRow(items.getJSONObject(i));
                if (rowInfo != null) {
                    section.addRowInfo(rowInfo);
                }
            }
        }
        return section;
    }

    private static AbstractRowInfo parseRow(JSONObject item) {
        if (item == null) {
            return null;
        }
        String viewType = item.getString("viewtype");
        Class<? extends AbstractRowInfo> infoClass = null;
        // The match is on the exact, case-sensitive enum name; for example "TextEdit" finds
        // TextEditRowInfo, while "textedit" or a missing viewtype leaves infoClass null.
        for (RowType type : rowInfoClasses.keySet()) {
            if (type.name().equals(viewType)) {
                infoClass = rowInfoClasses.get(type);
                break;
            }
        }
        if (infoClass == null) {
            Log.w("SectionParser", "unknown row viewtype: " + viewType);
            return null;
        }
        // fastjson creates the class through its no-argument constructor and calls the matching
        // bean setters. Field defaults such as canSubmit = true therefore stay when the item
        // leaves that field out.
        return item.toJavaObject(infoClass);
    }
}
