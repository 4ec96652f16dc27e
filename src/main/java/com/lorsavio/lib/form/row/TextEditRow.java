/*
 * An editable text row built on FormEditTextView. bind reads the input type and, for type 3, adds
 * a regex validator to the row info. createView sets up the view, applies defaults and, for link
 * rows, sends every edit through setValue. The value is the trimmed content, and it is encoded
 * with StringUtils.encode when written to JSON.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormEditTextView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.TextEditRowInfo;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.ValidateType;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.utils.StringUtils;

public class TextEditRow extends Row{
	private FormEditTextView contentView;
	/**
	 * Null until bind finds a non-zero type; createView then falls back to TYPE_CLASS_TEXT.
	 */
	private Integer inputType;
	@Override
	public View createView(Context context) {
		contentView = new FormEditTextView(context);
		contentView.setReadOnly(rowInfo.isReadOnly());
		contentView.setRequired(rowInfo.isRequired());
		contentView.setLabel(rowInfo.getLabel());
		if(inputType!=null){
			contentView.setInputType(inputType);
		}else{
			contentView.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		contentView.setHint(rowInfo.getHint()==null?"请填写":rowInfo.getHint().toString());
		if(rowInfo.isLink()) {
			// Routes every edit through setValue, so a link row's stored value follows typing
			// rather than only the view's text.
			contentView.setListener(new FormEditTextView.OnContentChangedListener() {
				@Override
				public void afterContentChanged(String content) {
					TextEditRow.this.setValue(content);
				}
			});
		}
		String value=rowInfo.getDefaultValue();
		String content=rowInfo.getDefaultContent();
		// Empty defaults are skipped, leaving the view's content as it was.
		if(!TextUtils.isEmpty(value)){
			setValue(value);
		}
		if(!TextUtils.isEmpty(content)){
			setContent(content);
		}
		applyStyle(contentView.getLabelView(),contentView.getContentView());
		// The divider is hidden when a segment is shown or when dividers are turned off.
		if(rowInfo.isShowSegment() || !rowInfo.isShowDivider()) {
			contentView.setDividerViewVisible(false);
		}
		return contentView;
	}

	@Override
	public void fillFromJson(JSONObject o) {
		// A row with an empty key contributes nothing; otherwise the trimmed text is encoded
		// first.
		if(!TextUtils.isEmpty(this.key)) {
			String value = getValue();
			o.put(this.key, StringUtils.encode(value));
		}
	}

	@Override
	public void restoreState(CommonSavedState savedState) {
		setValue(savedState.getString(this.key));
	}

	@Override
	public View getView() {
		return contentView;
	}

	@Override
	public boolean isEmpty() {
		if(TextUtils.isEmpty(getValue())){
			return true;
		}
		return false;
	}

	@Override
	public void saveState(CommonSavedState savedState) {
		savedState.putValue(this.key, getValue());
	}

	@Override
	public void bind(FormView formView,AbstractRowInfo rowInfo) {
		super.bind(formView,rowInfo);
		TextEditRowInfo rowInfo2 = (TextEditRowInfo)rowInfo;
		// A type of 0 is treated like no type.
		if(rowInfo2.getInputType()!=null && rowInfo2.getInputType().intValue()!=0){
			inputType=rowInfo2.getInputType();
			if(this.inputType.intValue()==3){
				ValidateInfo info=new ValidateInfo();
				// Accepts an optional sign, digits and an optional fraction: "-12.5" and "7" pass,
				// while "1." and ".5" fail.
				info.setValue("^[+-]?\\d+(\\.\\d+)?$");
				info.setType(ValidateType.Regex);
				info.setMessage("请输入整数或者小数！");
				rowInfo2.addValidateInfo(info);
			}
		}
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		if(value instanceof String) {
			contentView.setContent((String) value);
		}
	}

	@Override
	public String getValue() {
		// Trimmed, so whitespace-only input counts as empty in isEmpty and is saved as "".
		return contentView.getContent().trim();
	}
}
