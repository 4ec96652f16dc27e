package com.lorsavio.lib.form;

import java.io.Serializable;

/**
 * Builds a Form in code. Creators travel to FormActivity as a serializable intent extra, so an
 * implementation and everything it holds must be serializable.
 */
public interface ICreateForm extends Serializable {

    /**
     * Builds a new Form; the argument is an optional action or code the creator may use.
     */
    Form createForm(String code);

    /**
     * Version of this creator's form definition.
     */
    int getVerson();
}
