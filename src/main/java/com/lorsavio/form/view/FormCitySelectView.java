/*
 * A form row for picking a four-level address (province, city, district, street) from a bundled
 * JSON asset, and showing the joined names as its value. The constructor loads the asset once into
 * four index-aligned nested lists. The first tap that is not read-only builds an options picker,
 * which later taps reuse. A selection turns the four wheel indices back into names, writes their
 * concatenation to the value text and notifies the optional listener. getValue and setValue expose
 * that text through ValueView.
 */
package com.lorsavio.form.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.utils.FileUtil;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FormCitySelectView extends LinearLayout implements ValueView {
    private TextView requiredView;
    private TextView labelView;
    private TextView valueView;
    /**
     * These four lists run in parallel. cities.get(i) holds the cities of provinces.get(i),
     * districts.get(i).get(j) the districts of that city, and streets.get(i).get(j).get(k) its
     * streets. The picker reports indices into exactly these lists.
     */
    private List<String> provinces = new ArrayList<>();
    private List<List<String>> cities = new ArrayList<>();
    private List<List<List<String>>> districts = new ArrayList<>();
    private List<List<List<List<String>>>> streets = new ArrayList<>();
    private OnItemSelectedListener itemSelectedListener;
    private OptionsPickerView<String> picker;
    private boolean readOnly;

    public FormCitySelectView(Context context) {
        this(context, null);
    }

    public FormCitySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * The address data loads before inflation. If the asset is absent, every list stays empty.
     */
    private void initView(Context context, AttributeSet attrs) {
        loadAddressData(context);
        LayoutInflater.from(context).inflate(R.layout.form_select_layout, this, true);
        requiredView = findViewById(R.id.isRequired);
        labelView = findViewById(R.id.text_label);
        valueView = findViewById(R.id.text_value);

        this.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(readOnly) {
                    return;
                }
                if(picker == null){
                    // The cast requires the view to be created with an Activity context. Any other
                    // context throws ClassCastException on the first tap.
                    OptionsPickerBuilder builder = new OptionsPickerBuilder(((Activity)context), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, int options4, View v) {
                            // Maps each wheel index back to a name. The names are joined with no
                            // separator, and that joined string becomes both the displayed value
                            // and the listener argument.
                            String province = provinces.get(options1);
                            String city = cities.get(options1).get((options2));
                            String district = districts.get(options1).get(options2).get(options3);
                            String street = streets.get(options1).get(options2).get(options3).get(options4);
                            String content = province + city + district + street;
                            FormCitySelectView.this.setContent(content);
                            if(itemSelectedListener != null){
                                itemSelectedListener.onItemSelected(content);
                            }
                        }
                    });
                    picker = builder.build();
                }

                // Nothing happens while the picker is already showing. Otherwise the lists are
                // handed to it again before it is shown.
                if(!picker.isShowing()){
                    CommonTools.hideSoftInput(context);
                    picker.setPicker(provinces, cities, districts, streets);
                    picker.show();
                    picker.show(getView());
                }
            }
        });
    }

    private void loadAddressData(Context context) {
        Class<? extends Context> contextClass = context.getClass();
        // Looked up through the context class's getResourceAsStream at an absolute path. A null
        // stream makes the view silently keep empty address lists.
        InputStream is = contextClass.getResourceAsStream("/assets/config/pcas.json");
        if(is == null){
            return;
        }
        String addressJson = FileUtil.readString(is);
        // Expected shape: an object keyed by province, then by city, then by district, where each
        // district maps to a JSON array of street strings.
        JSONObject jsonObject = JSON.parseObject(addressJson);
        Set<String> provinces_key = jsonObject.keySet();
        provinces.addAll(provinces_key);
        // Only provinces are sorted, using Chinese collation. Cities and districts keep the order
        // that keySet returns.
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(provinces, collator);

        for (String province : provinces) {
            JSONObject cityObject = jsonObject.getJSONObject(province);
            Set<String> cities_key = cityObject.keySet();
            List<String> cityList = new ArrayList<>();
            List<List<String>> districtsList = new ArrayList<>();
            List<List<List<String>>> streetsList = new ArrayList<>();
            // Each city adds one entry to cityList, districtsList and streetsList at the same
            // position, which keeps the four top-level lists aligned by index.
            for (String city : cities_key) {
                cityList.add(city);
                JSONObject districtObject = cityObject.getJSONObject(city);
                Set<String> districts_key = districtObject.keySet();
                List<String> districtList = new ArrayList<>();
                List<List<String>> streetList = new ArrayList<>();
                for (String district : districts_key) {
                    districtList.add(district);
                    String streetString = districtObject.getString(district);
                    List<String> streets = JSON.parseArray(streetString, String.class);
                    streetList.add(streets);
                }
                districtsList.add(districtList);
                streetsList.add(streetList);
            }
            districts.add(districtsList);
            cities.add(cityList);
            streets.add(streetsList);
        }
    }

    @Override
    public String getValue() {
        return getContent();
    }

    @Override
    public void setValue(Object obj) {
        // A null or non-String value is ignored, leaving the current text unchanged.
        if (obj instanceof String) {
            setContent((String) obj);
        }
    }

    public void setTitle(String title) {
    }

    /**
     * Returns the displayed text trimmed, so it is empty rather than null when nothing is chosen.
     */
    public String getContent() {
        return valueView.getText().toString().trim();
    }

    public TextView getContentView(){
        return valueView;
    }

    @Override
    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            valueView.setText("");
        } else {
            valueView.setText(content);
        }
    }

    /**
     * An empty or null hint leaves any existing hint in place.
     */
    public void setHint(String hint) {
        if (!TextUtils.isEmpty(hint)) {
            valueView.setHint(hint);
        }
    }

    public void setLabel(String text) {
        labelView.setText(text);
    }

    public void setListener(OnItemSelectedListener l) {
        itemSelectedListener =l;
    }

    @Override
    public void setReadOnly(boolean readOnly){
        this.readOnly=readOnly;
    }

    /**
     * INVISIBLE hides the required marker but keeps its layout space.
     */
    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(View.VISIBLE);
        } else {
            requiredView.setVisibility(View.INVISIBLE);
        }
    }

    private View getView(){
        return this;
    }

    public interface OnItemSelectedListener{
        void onItemSelected(String addr);
    }
}
