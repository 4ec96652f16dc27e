package com.lorsavio.form.bean;

/**
 * Config of a "View" row: view names the row class to load through CustomRowLoader (raw
 * cfg_customformrow).
 */
public class FormCustomViewRowInfo extends FormBaseRowInfo {
    private String view;

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }
}
