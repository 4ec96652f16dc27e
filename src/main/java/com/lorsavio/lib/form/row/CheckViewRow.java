/*
 * Shows one check view and maps its state to a yes or a no string, which default to "是" and "否"
 * when the row info leaves them empty. bind stores the label and the optional listener from the
 * row info. createView builds the view and relays each check change, along with the row and the
 * form, to that listener. setValue checks the box only when the value equals the yes string, and
 * fillFromJson writes the current yes or no string under the row's key.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormCheckView;
import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckViewRowInfo;
import com.lorsavio.lib.form.view.FormView;

import java.io.Serializable;

/**
 * 勾选行,可支持勾选状态变化监听
 *
 */
public class CheckViewRow extends Row {
	private FormCheckView checkView;
	private String label;
	private CheckViewRowInfo rowInfo;
	private OnFormCheckedChangeListner listener;

	@Override
	public View createView(Context context) {
		// Call this only after bind, because it reads rowInfo and label.
		checkView = new FormCheckView(context);
		checkView.setLabel(label);
		checkView.setReadOnly(rowInfo.isReadOnly());
		checkView.setTopDividerViewVisible(rowInfo.isShowTopDivider());
		if (listener != null) {
			checkView.setListener(new FormCheckView.OnCheckedChangeListener() {
				@Override
				public void onCheckedChange(boolean isChecked) {
					listener.onFormCheckedChange(context, CheckViewRow.this, formView, isChecked);
				}
			});
		}
		return checkView;
	}

	@Override
	public void fillFromJson(JSONObject json) {
		String yesValue = rowInfo.getYesValue();
		String noValue = rowInfo.getNoValue();
		if (TextUtils.isEmpty(yesValue)) {
			yesValue = "是";
		}
		if (TextUtils.isEmpty(noValue)) {
			noValue = "否";
		}
		String value = checkView.isChecked() ? yesValue : noValue;
		json.put(getKey(), value);
	}

	@Override
	public View getView() {
		return checkView;
	}

	@Override
	public void bind(FormView formView, AbstractRowInfo rowInfo) {
		super.bind(formView, rowInfo);
		this.rowInfo = (CheckViewRowInfo) rowInfo;
		label = this.rowInfo.getLabel();
		listener = this.rowInfo.getCheckedChangeListener();
	}

	@Override
	public void setValue(Object value) {
		// This sets checkView directly, so createView must already have run.
		super.setValue(value);
		String yesValue = rowInfo.getYesValue();
		if (TextUtils.isEmpty(yesValue)) {
			yesValue = "是";
		}

		// Any other value, including null or the no string, unchecks the box.
		if (value != null && value.equals(yesValue)) {
			checkView.setChecked(true);
		} else {
			checkView.setChecked(false);
		}
	}

	@Override
	public boolean isEmpty() {
		// 已经设定了默认值,所以判空不启作用
		return false;
	}

	//监听
	public interface OnFormCheckedChangeListner extends Serializable {
		public void onFormCheckedChange(Context context, FormRow row, FormView formView, boolean isChecked);
	}
}
