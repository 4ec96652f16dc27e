/*
 * Lets the user pick a province, city and county from a cascading wheel picker and keeps the three
 * names as separate values. bind reads the column keys and may fix the province, which switches
 * the row to a two-level city and county picker. createView then loads the area table from
 * areas.json and builds the picker, so bind must run before createView. A pick stores the three
 * names and shows their concatenation as the row value. The three names, not the shown text, go
 * into the SQL insert and update fragments, the JSON output and the saved state.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CitySelectRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.utils.FileUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CitySelectRow extends ExpandRow{

    /**
     * Built in createView; isValueValid and onValueClick both use it, so neither may run before
     * createView.
     */
    private OptionsPickerView<String> pickerView;
    /**
     * Column and JSON key names for the three parts; bind replaces these defaults with the keys
     * from the row info.
     */
    private String provinceKey = "province";
    private String cityKey = "city";
    private String countyKey = "county";
    private String province = "";
    private String city = "";
    private String county = "";

    /**
     * Full mode data: cities.get(i) and counties.get(i) belong to provinces.get(i), and
     * counties.get(i).get(j) belongs to the j-th city of that province, so the picker's indexes
     * can be used directly in all three lists.
     */
    private List<String> provinces = new ArrayList<>();
    private List<List<String>> cities = new ArrayList<>();
    private List<List<List<String>>> counties = new ArrayList<>();

    /**
     * Two-level mode data, used when the province is fixed: subLists.get(i) holds the counties of
     * subNames.get(i).
     */
    private List<String> subNames = new ArrayList<>();
    private List<List<String>> subLists = new ArrayList<>();

    /**
     * bind sets this to false when the row info names a province.
     */
    private boolean fullLevels = true;

    @Override
    public boolean isValueValid() {
        //选择器正在显示时先关闭它
        if(pickerView.isShowing()){
            pickerView.dismiss();
            return true;
        }else {
            return super.isValueValid();
        }
    }


    @Override
    public void appendFieldsAndValues(StringBuilder insertFields, StringBuilder digitals, List<String> bindVals) {
        // Adds three columns with trailing commas, three placeholders and three bind values in the
        // same order, so column n lines up with placeholder n and value n.
        insertFields.append(provinceKey+",");
        insertFields.append(cityKey+",");
        insertFields.append(countyKey+",");
        digitals.append("?,");
        digitals.append("?,");
        digitals.append("?,");
        bindVals.add(province);
        bindVals.add(city);
        bindVals.add(county);
    }

    @Override
    public View createView(final Context context) {
        View result = super.createView(context);
        String text = FileUtil.readString(context.getClass().getResourceAsStream("/assets/config/areas.json"));
        JSONObject objMap = JSON.parseObject(text);
        if(fullLevels) {
            // The JSON maps each province name to an object that maps each city name to an array
            // of county names.
            provinces.addAll(objMap.keySet());
            // Provinces are sorted by Chinese collation, while cities keep the key order of the
            // parsed object.
            Collections.sort(provinces, Collator.getInstance(Locale.CHINA));//按中文排序
            for(String pro : provinces){
                JSONObject objCities =  objMap.getJSONObject(pro);
                List<String> cityList = new ArrayList<String>();
                List<List<String>> cityCounties = new ArrayList<List<String>>();
                Set<String> citySet = objCities.keySet();
                for(String city : citySet){
                    cityList.add(city);
                    List<String> countiesInCity = JSON.parseArray(objCities.getString(city),String.class);
                    cityCounties.add(countiesInCity);
                }
                counties.add(cityCounties);
                cities.add(cityList);
            }
        }else{
            JSONObject objCities =  objMap.getJSONObject(province);
            Set<String> citySet = objCities.keySet();
            for(String city : citySet){
                subNames.add(city);
                List<String> countiesInCity = JSON.parseArray(objCities.getString(city),String.class);
                subLists.add(countiesInCity);
            }
        }


        OptionsPickerBuilder pickerBuilder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1 to options3 index the lists built above. For example, the second
                // province, its first city and that city's third county give provinces[1],
                // cities[1][0] and counties[1][0][2]. In two-level mode options1 is the city,
                // options2 is the county, and province stays as bind set it.
                if(fullLevels) {
                    province = provinces.get(options1);
                    city = cities.get(options1).get(options2);
                    county = counties.get(options1).get(options2).get(options3);
                    setValue(province + city + county);
                }else{
                    city = subNames.get(options1);
                    county = subLists.get(options1).get(options2);
                    setValue(province + city+ county);
                }
            }
        });

        // No wheel wraps around.
        pickerBuilder.setCyclic(false, false, false);
        pickerView = pickerBuilder.build();
        if(fullLevels) {
            pickerView.setPicker(provinces, cities, counties);
        }else{
            pickerView.setPicker(subNames,subLists);
        }

        return result;
    }

    @Override
    public void fillFromJson(JSONObject object) {
        // Writes the three parts under their own keys; the shown concatenation is not written.
        object.put(provinceKey,province);
        object.put(cityKey,city);
        object.put(countyKey,county);
    }

    @Override
    public void restoreState(CommonSavedState state) {
        setValue(state.getString(key));
        // In two-level mode, province keeps the value bind gave it instead of taking the saved
        // one.
        if(fullLevels){
            province = state.getString(provinceKey);
        }
        city = state.getString(cityKey);
        county = state.getString(countyKey);
    }

    @Override
    public View getView() {
        return this.valueView;
    }

    @Override
    public void saveState(CommonSavedState state) {
        // Saves the shown text under key as well as the three parts, so restoreState can restore
        // the label without rebuilding it.
        state.putValue(key, getValue());
        state.putValue(provinceKey,province);
        state.putValue(cityKey,city);
        state.putValue(countyKey,county);
    }

    @Override
    public void appendKeys(StringBuilder sbf, List<String> bindVals) {
        // Produces an update fragment of the form "p=?,c=?,k=?," with the bind values in the same
        // order as the columns.
        sbf.append(provinceKey);
        sbf.append("=?,");
        sbf.append(cityKey);
        sbf.append("=?,");
        sbf.append(countyKey);
        sbf.append("=?,");
        bindVals.add(province);
        bindVals.add(city);
        bindVals.add(county);
    }

    @Override
    public void setParams(Map<String, String> params) {
        super.setParams(params);
        if(params!=null){
            String pro = params.get(provinceKey);
            String cit = params.get(cityKey);
            String cty = params.get(countyKey);
            // Same rule as restoreState: params never overwrite a fixed province.
            if(fullLevels){
                province = pro;
            }
            city = cit;
            county = cty;
            // The shown text is rebuilt from the three param values.
            setValue(pro+cit+cty);
        }

    }

    @Override
    public void bind(FormView formView, AbstractRowInfo data) {
        super.bind(formView, data);
        CitySelectRowInfo rowInfo = (CitySelectRowInfo)data;
        this.provinceKey = rowInfo.getProKey();
        this.cityKey = rowInfo.getCityKey();
        this.countyKey = rowInfo.getCountyKey();
        String pro = rowInfo.getProvinceValue();
        if(!TextUtils.isEmpty(pro)){
            province = pro;
            fullLevels = false;
        }
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // ExpandRow.setValue already sets the text of valueView, which is the view getView
        // returns.
        if(value instanceof String) {
            ((TextView) getView()).setText((String) value);
        }
    }

    @Override
    public void onValueClick() {
        // The keyboard is hidden first so it does not cover the picker.
        CommonTools.hideSoftInput(context);
        pickerView.show();
    }

}
