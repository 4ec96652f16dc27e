package com.lorsavio.lib.form.rowinfo;

import com.lorsavio.lib.form.RowType;

/**
 * Settings for a province/city/county row: the keys the three parts are submitted under, and a
 * province that, when set, is fixed so only its cities and counties are offered.
 */
public class CitySelectRowInfo extends AbstractRowInfo {
    private static final long serialVersionUID = 5361380398287325263L;

    private String proKey = "province";
    private String cityKey = "city";
    private String countyKey = "county";
    private String provinceValue;

    @Override
    public RowType getRowType() {
        return RowType.DistrictSelectView;
    }

    public String getProKey() {
        return proKey;
    }

    public void setProKey(String proKey) {
        this.proKey = proKey;
    }

    public String getCityKey() {
        return cityKey;
    }

    public void setCityKey(String cityKey) {
        this.cityKey = cityKey;
    }

    public String getCountyKey() {
        return countyKey;
    }

    public void setCountyKey(String countyKey) {
        this.countyKey = countyKey;
    }

    public String getProvinceValue() {
        return provinceValue;
    }

    public void setProvinceValue(String provinceValue) {
        this.provinceValue = provinceValue;
    }
}
