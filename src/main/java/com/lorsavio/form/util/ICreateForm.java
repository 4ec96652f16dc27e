package com.lorsavio.form.util;

import com.lorsavio.form.bean.FormInfo;

import java.io.Serializable;

/**
 * Builds a form config in code instead of fetching it from the server. Passed to screens as a
 * Serializable intent extra ("EXTRA_DATA").
 */
public interface ICreateForm extends Serializable {
    FormInfo createForm();
}
