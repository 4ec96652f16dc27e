package com.lorsavio.form.bean;

/**
 * Config of a "Form" row: formGuid names the form shown read-only inside this one.
 */
public class FormLinkRowInfo extends FormBaseRowInfo {
    private String formGuid;

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
    }
}
