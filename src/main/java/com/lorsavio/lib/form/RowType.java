package com.lorsavio.lib.form;

/**
 * Kinds of rows of the client-coded form. FormRowFactory picks the row creator by this type, and
 * a section whose view type is CloneView can be repeated by the user (see FormView).
 */
public enum RowType {
    /** Read-only text (FormTextRow). */
    TextView,
    /** Single-line input (TextEditRow). */
    TextEdit,
    /** Date/time picker (DatePickerRow). */
    DatePicker,
    /** Value submitted without a view (HiddenRow). */
    HiddenFormRow,
    /** Location with optional map (LocRow). */
    LocateView,
    /** Multi choice from a table or a fixed list (MultiSelectRow). */
    MultiSelect,
    /** Photos (PhotoRow). */
    PhotoTaker,
    /** Multi-line remark (RemarkRow). */
    TextArea,
    /** Choice from a table, a model or a cloud query (SelectRow). */
    SelectView,
    /** Choice from a list, a dictionary or a table in a picker (ExpandSelectViewRow). */
    ExpandSelectView,
    /** Radio group or check group (SingleOrMultiRadioRow). */
    MultiSelectView,
    /** Choice from tree data (TreeSelectRow). */
    TreeSelectView,
    /** Start and end date (StartEndDateRow). */
    StartEndDateView,
    /** Province, city and county (CitySelectRow). */
    DistrictSelectView,
    /** Check list (CheckBoxRow). */
    CheckboxView,
    /** Text with a button (TextBtnRow). */
    TextBtn,
    /** Employee choice left to the row's click listener (EmpSelectViewRow). */
    EmpSelectView,
    /** Single yes/no check (CheckViewRow). */
    CheckView,
    /** Editable table (TableRow). */
    TableView,
    /** View type of a section the user can add again and again. */
    CloneView
}
