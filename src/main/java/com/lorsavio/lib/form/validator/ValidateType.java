package com.lorsavio.lib.form.validator;

/**
 * Kinds of value checks; ValidateMgr maps each to its Validator.
 */
public enum ValidateType {
    /** Text length compared with a number (LengthValidator). */
    EditLength,
    /** Number compared with a constant or another row (NumberValidator). */
    Numberical,
    /** Date compared with a constant or another row (DateValidator). */
    Datetime,
    /** Whole text matched against a regular expression (RegexValidator). */
    Regex
}
