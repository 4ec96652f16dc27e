/*
 * A form row showing a label, a text content and a button. Pressing the button forwards to the row
 * info's item click listener unless the row is read-only. The value is whatever the view's content
 * currently holds, and setValue writes only String values into it.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTextBtnView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.TextBtnRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;

public class TextBtnRow extends Row{
	private FormTextBtnView contentView;
	private TextBtnRowInfo rowInfo;
	private String hintText;
	@Override
	public View createView(Context context) {
		contentView = new FormTextBtnView(context);
		contentView.setRequired(rowInfo.isRequired());
		contentView.setLabel(rowInfo.getLabel());
		// The hint is set as real content, so getValue returns it, and isEmpty reports false until
		// it is replaced.
		contentView.setContent(hintText);
		applyStyle(contentView.getLabelView(),contentView.getContentView());
		contentView.setBtnContent(rowInfo.getBtnContent());
		contentView.setBtnClickListener(new FormTextBtnView.OnBtnClickListner() {
			private static final long serialVersionUID = -1406281504255160286L;

			@Override
			public void onBtnClick(Context activity, FormTextBtnView v) {
				// Read-only is checked at click time, so the button stays visible but does
				// nothing.
				if(rowInfo.isReadOnly()) {
					return;
				}
				OnFormItemClickListner listner = rowInfo.getItemClickListner();
				if(listner != null) {
					listner.onClick(activity,TextBtnRow.this, formView);
				}
			}
		});
		return contentView;
	}

	@Override
	public void fillFromJson(JSONObject o) {
		o.put(this.key, getValue());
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
		this.rowInfo = (TextBtnRowInfo)rowInfo;
		// createView reads hintText and rowInfo, so bind has to run first.
		hintText=rowInfo.getHint()==null?"":rowInfo.getHint().toString();
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		// Non-String values update only the stored value; the view keeps its old text, which
		// getValue keeps returning.
		if(value instanceof String) {
			contentView.setContent((String) value);
		}
	}

	@Override
	public String getValue() {
		// Reads the view, so createView must have run before any get, save or emptiness check.
		return contentView.getContent();
	}
}
