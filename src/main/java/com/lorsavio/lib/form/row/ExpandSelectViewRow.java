/*
 * Single-choice picker row whose list comes from the row info, from a dictionary code or from a
 * database table. bind picks the source and may build transMap, which maps a shown name to the
 * value that gets submitted. The picker shows names, fillFromJson translates the picked name
 * through transMap, and setParams turns an incoming code back into a name. For example, a table
 * row with guid g1 and name A gives dataList [A] and transMap {A: g1}; picking A shows A,
 * fillFromJson writes g1, and setParams with g1 looks the row up and shows A again.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.ExpandSelectViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.bean.DictInfo;
import com.lorsavio.lib.tool.database.DbOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpandSelectViewRow extends ExpandRow {

        private ExpandSelectViewRowInfo rowInfo;

        /**
         * Dictionary source settings; dictType is set only when bind loads from dictCode,
         * otherwise it stays 0.
         */
        private String dictCode;
        private int dictType;
        /**
         * Maps a shown name to the value written to JSON; names not in the map are written
         * unchanged.
         */
        private Map<String,String> transMap;

        private OptionsPickerView<String> pickerView;
        /**
         * Index of the last pick, used as the picker's start position; only the picker callback
         * changes it.
         */
        private int selectedIndex = 0;

        private String tableName;
        /**
         * Column names for table lookups: guidColumn holds the submitted code and nameColumn the
         * shown text.
         */
        private String guidColumn = "guid";
        private String nameColumn = "name";

        @Override
        public void fillFromJson(JSONObject object) {
            String value = getValue();
            if(transMap !=null && transMap.containsKey(value)){
                value = transMap.get(value);
            }
            object.put(key, value);
        }

        @Override
        public void restoreState(CommonSavedState state) {
            setValue(state.getString(key));
        }

        @Override
        public View getView() {
            return this.valueView;
        }

        @Override
        public void saveState(CommonSavedState state) {
            state.putValue(key,getValue());
        }

        @Override
        public void setParams(Map<String, String> params) {
            // Does not call ExpandRow.setParams, and reads the value under the row info's receive
            // key rather than under key.
            String value = params.get(rowInfo.fetchReceiveKey());
            if(value!=null){
                // A table source turns the code into its name; if no row matches, value becomes
                // null.
                if(tableName !=null){
                    String sql = "select * from "+ tableName +" where "+ guidColumn +" = ?";
                    JSONObject obj = DbOperations.getUniqueJsonObject(sql,new String[]{value});
                    if(obj!=null){
                        value = obj.getString(nameColumn);
                    }else{
                        value = null;
                    }
                }else if(dictType ==2){
                    value =  DictInfo.fetchName(dictCode,value);
                }
                IRenderFunction render = rowInfo.getRender();
                // The render function may rewrite the text before it is shown.
                if(render!=null){
                    value = render.render(getView(),null,value);
                }
                setValue(value);

                // Same visibility rule as ExpandRow.setParams, except that a null value never
                // matches.
                if(filterList !=null && filterList.size()>0){
                    boolean isIn = false;
                    for(int i=0;i<filterList.size();i++) {
                        if(value!=null && value.equals(filterList.get(i))){
                            isIn = true;
                            break;
                        }
                    }
                    if (!isIn) {
                        panelSelect.setVisibility(View.GONE);
                    } else {
                        panelSelect.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void bind(FormView formView, AbstractRowInfo data) {
            super.bind(formView,data);
            rowInfo = (ExpandSelectViewRowInfo)data;
            title = rowInfo.getTitle();
            showFirstData = rowInfo.isShowFirstData();
            dataList = rowInfo.getDataList();

            filterList = rowInfo.getFilterList();
            transMap = rowInfo.getSubmitTransMap();

            dictCode = rowInfo.getDictCode();
            tableName = rowInfo.getTableName();
            // An explicit dataList wins; otherwise dictCode is tried before tableName, and with
            // neither the list stays as the row info gave it.
            if(dataList ==null || dataList.isEmpty()) {
                if(dictCode !=null) {
                    dictType = rowInfo.getDictType();
                    // dictType 0 and 1 load plain lists; any other type also fills transMap.
                    if (dictType == 0) {
                        dataList = DictInfo.fetchCrmList(dictCode);
                    } else if (dictType == 1) {
                        dataList = DictInfo.fetchList(dictCode);
                    } else {
                        if(transMap==null){
                            transMap = new HashMap<>();
                        }
                        dataList = DictInfo.initList(dictCode,transMap);
                    }
                }else if(tableName !=null){
                    if(transMap==null){
                        transMap = new HashMap<>();
                    }
                    // Rows are read ordered by name, so the picker lists them in the database's
                    // name order.
                    String sql = "select * from "+ tableName +" order by "+nameColumn;
                    List<JSONObject> list = DbOperations.queryJsonObjects(sql,null);
                    dataList = new ArrayList<>();
                    // When names repeat, transMap keeps the guid of the last row with that name,
                    // and the name appears more than once in the list.
                    for(JSONObject obj : list){
                        String guid = obj.getString(guidColumn);
                        String name = obj.getString(nameColumn);
                        dataList.add(name);
                        transMap.put(name,guid);
                    }
                }
            }

        }

        @Override
        public void onValueClick() {
            final Context context = valueView.getContext();
            if(dataList!=null && !dataList.isEmpty()) {
                OptionsPickerBuilder pickerBuilder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        selectedIndex = options1;
                        String value = dataList.get(options1);
                        setValue(value);

                        OnSelectedListner listner = rowInfo.getSelectedListner();
                        if(listner!=null) {
                            listner.onSelected(context,value,ExpandSelectViewRow.this,formView);
                        }
                    }
                });
                pickerBuilder.setTitleText(title);
                pickerBuilder.setCyclic(false, false, false);
                // The picker is built once and reused; later opens only refresh the list and the
                // start index, so setTitleText affects only the first build.
                if(pickerView ==null) {
                    pickerView = pickerBuilder.build();
                }
                pickerView.setPicker(dataList);
                pickerView.setSelectOptions(selectedIndex);
                // A click while the picker is already open does not open it again.
                if(!pickerView.isShowing()) {
                    CommonTools.hideSoftInput(valueView.getContext());
                    pickerView.show();
                }
            }else{
                // With no data, a toast is shown instead of a picker.
                CommonTools.showErrorToast(context,"无数据");
            }
        }
}
