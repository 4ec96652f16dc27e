/*
 * A form row that hosts a FormTableView of JSON rows and maps its cells to submitted fields in one
 * of two ways. The multi-submit map turns each table row into one output object (getJsonValues).
 * The single-submit map picks cells addressed as "field_position" into the flat form JSON
 * (fillFromJson), and setParams runs that mapping in reverse. In both, a missing cell falls back
 * to the default map; a required key that is still missing drops the whole row in multi mode, or
 * only that key in single mode. isEmpty follows the submit type.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTableView;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.TableRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.NumberUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TableRow extends Row {
    /**
     * Hides Row's field with the typed TableRowInfo assigned in bind.
     */
    private TableRowInfo rowInfo;
    private FormTableView tableView;

    @Override
    public List<JSONObject> getJsonValues() {
        List<JSONObject> jsonValues = new ArrayList<>();
        List<JSONObject> l = tableView.getDataList();
        Map<String,String> multiSubmitKeyMap = rowInfo.getMultiSubmitKeyMap();
        if(multiSubmitKeyMap == null) {
            return jsonValues;
        }
        HashSet<String> set = this.rowInfo.getRequiredKeySet();
        Map<String,String> defaultValueMap = rowInfo.getDefaultValueMap();
        for(JSONObject j:l) {
            JSONObject item = new JSONObject();
            boolean lackRequiredItem = false;
            for(String key:multiSubmitKeyMap.keySet()) {
                String sourceKey = multiSubmitKeyMap.get(key);
                String fieldValue = j.getString(sourceKey);
                // A missing cell takes the default if one exists; if it is still null and the key
                // is required, break ends the key loop and the row is not added.
                if(fieldValue!=null){
                    item.put(key,fieldValue);
                }else{
                    if(defaultValueMap != null && defaultValueMap.containsKey(key)) {
                        fieldValue = defaultValueMap.get(key);
                    }

                    if(fieldValue == null && set!=null && set.contains(key)) {
                        lackRequiredItem = true;
                        break;
                    }else{
                        // A non-required key with neither a cell value nor a default is put with a
                        // null value.
                        item.put(key,fieldValue);
                    }
                }
            }

            if(!lackRequiredItem) {
                jsonValues.add(item);
            }
        }
        return jsonValues;
    }

    @Override
    public View createView(Context context) {
        tableView = new FormTableView(context);
        tableView.setData(rowInfo);
        // Without a custom table UI, header, footer and items stay as FormTableView sets them up
        // from rowInfo.
        final ICustomTableUI customTable = rowInfo.getCustomTable();
        if(customTable != null) {
            customTable.customHeader(context, this, formView, tableView, tableView.getHeaderView());
            // Each item view is passed to the custom UI together with this row and the form.
            tableView.setListener(new FormTableView.ICovertDataView() {
                private static final long serialVersionUID = -1110142397894658542L;

                @Override
                public void covertDataView(Context context, FormTableView formTableView, View convertView2,
                                           JSONObject js, int position) {
                    customTable.customItemView(context, TableRow.this, formView, formTableView, convertView2, js,
                            position);
                }

            });
            customTable.customFooter(context, this, formView, tableView, tableView.getFooterView());
        }
        return tableView;
    }

    @Override
    public void fillFromJson(JSONObject o) {
        List<JSONObject> l = tableView.getDataList();
        Map<String,String> singleSubmitKeyMap = rowInfo.getSingleSubmitKeyMap();
        if(singleSubmitKeyMap == null) {
            return;
        }
        HashSet<String> set = this.rowInfo.getRequiredKeySet();
        Map<String,String> defaultValueMap = rowInfo.getDefaultValueMap();
        for(String key:singleSubmitKeyMap.keySet()) {
            String sourceKey = singleSubmitKeyMap.get(key);
            // The source key must contain an underscore and is split at the last one, so
            // "unit_price_0" reads field "unit_price" of row 0.
            int index = sourceKey.lastIndexOf("_");
            String fieldKey = sourceKey.substring(0,index);
            int position = NumberUtil.parseInt(sourceKey.substring(index+1));
            // Positions outside the current table size are skipped without touching the output.
            if(position >= 0 && position < l.size()) {
                JSONObject obj = l.get(position);
                String value = obj.getString(fieldKey);
                if(value!=null) {
                    o.put(key,value);
                }else{
                    if(defaultValueMap != null && defaultValueMap.containsKey(key)) {
                        value = defaultValueMap.get(key);
                    }
                    if(value == null && set!=null && set.contains(key)) {
                        // required value missing: leave the key out
                    }
                    else {
                        o.put(key,value);
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        return tableView;
    }

    @Override
    public boolean isEmpty() {
        // For submit type 1 the row counts as non-empty as soon as any table row has every
        // required key, defaults included; other types only check that a single-submit map exists,
        // not the table contents.
        if(rowInfo.getSubmitType() == 1) {
            Map<String,String> multiSubmitKeyMap = rowInfo.getMultiSubmitKeyMap();
            if(multiSubmitKeyMap == null) {
                return true;
            }
            List<JSONObject> l = tableView.getDataList();
            HashSet<String> set = this.rowInfo.getRequiredKeySet();
            Map<String,String> defaultValueMap = rowInfo.getDefaultValueMap();
            for(JSONObject j:l) {
                boolean lackRequiredItem = false;
                for(String key:multiSubmitKeyMap.keySet()) {
                    String sourceKey = multiSubmitKeyMap.get(key);
                    String fieldValue = j.getString(sourceKey);
                    if(fieldValue!=null) {
                        // value present
                    }else{
                        if(defaultValueMap != null && defaultValueMap.containsKey(key)) {
                            fieldValue = defaultValueMap.get(key);
                        }
                        if(fieldValue == null && set!=null && set.contains(key)) {
                            lackRequiredItem = true;
                            break;
                        }
                    }
                }
                if(!lackRequiredItem) {
                    return false;
                }
            }
            return true;
        }else if(rowInfo.getSingleSubmitKeyMap() == null) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void setParams(Map<String,String> params) {
        Map<String,String> singleSubmitKeyMap = rowInfo.getSingleSubmitKeyMap();
        if(singleSubmitKeyMap == null) {
            return;
        }
        // Keyed by position, so params aimed at the same position merge into one row object.
        SparseArray<JSONObject> array = new SparseArray<>();
        for(String key:singleSubmitKeyMap.keySet()) {
            if(params.containsKey(key)) {
                String value = params.get(key);
                if(value == null) {
                    continue;
                }
                String sourceKey = singleSubmitKeyMap.get(key);
                int index = sourceKey.lastIndexOf("_");
                String fieldKey = sourceKey.substring(0,index);
                int position = NumberUtil.parseInt(sourceKey.substring(index+1));
                JSONObject obj = array.get(position);
                if(obj == null) {
                    obj = new JSONObject();
                    array.put(position, obj);
                }
                obj.put(fieldKey, value);
            }
        }
        List<JSONObject> list = new ArrayList<>();
        // SparseArray iterates in ascending key order and gaps collapse, so positions 0 and 2
        // become table rows 0 and 1.
        for(int i =0;i<array.size();i++) {
            JSONObject obj = array.valueAt(i);
            if(obj != null) {
                list.add(obj);
            }
        }
        tableView.setRows(list);
    }

    @Override
    public void setOptions(List<Map<String,String>> options) {
        // Options are round-tripped through a JSON string to get JSONObjects, and they replace all
        // current rows.
        List<JSONObject> list = JsonUtils.parseObjectList(JSON.toJSONString(options));
        tableView.setRows(list);
    }

    /**
     * Keeps nothing; table contents are not carried through saved state by this row.
     */
    @Override
    public void restoreState(CommonSavedState savedState) {
    }

    @Override
    public void saveState(CommonSavedState savedState) {
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        super.bind(formView, rowInfo);
        // Every other method reads rowInfo, so bind has to run before createView and the data
        // methods.
        this.rowInfo = (TableRowInfo)rowInfo;
    }

    /**
     * Supplied through the row info and called only from createView: the header before the item
     * listener is set, the footer after.
     */
    public interface ICustomTableUI extends Serializable {
        void customHeader(Context context,FormRow row,FormView formview,FormTableView tableView, View convertView);
        void customFooter(Context context,FormRow row,FormView formview,FormTableView tableView, View convertView);
        void customItemView(Context context,FormRow row,FormView formview,FormTableView formTableView, View convertView, JSONObject js,
                            int position);
    }

}
