/*
 * A form row with no view that supplies a submitted value. bind seeds the stored value from the
 * row info. getValue then picks, by hidden type, either that stored value, a DbEditor string under
 * a shared key, or the current time or date from TimeUtil. saveState stores whatever getValue
 * returns at that moment.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.HiddenFormRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.util.TimeUtil;

public class HiddenRow extends Row{
	private HiddenFormRowInfo hiddenRowInfo;

	/**
	 * With no shared key this returns the value set through setValue; with one, the stored value
	 * is bypassed and DbEditor is read with an empty default.
	 */
	private Object getSharedValue(){
		String sharedKey = hiddenRowInfo.getSharedKey();
		if(sharedKey==null){
			return super.getValue();
		}else{
			return DbEditor.INSTANCE.getString(sharedKey, "");
		}
	}

	@Override
	public View createView(Context context) {
		return null;
	}

	@Override
	public void restoreState(CommonSavedState savedState) {
		setValue(savedState.getString(this.key));
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		if(getValue()==null){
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
		hiddenRowInfo=(HiddenFormRowInfo)rowInfo;
		Object defaultValue=hiddenRowInfo.getValue();
		setValue(defaultValue);
	}

	@Override
	public Object getValue() {
		// A null type, "text" and any unrecognised type all go through getSharedValue; the three
		// time types are computed fresh on each call, so two calls can differ.
		String hiddenType = hiddenRowInfo.getHiddenType();
		if(hiddenType==null||hiddenType.equals("text")) {
			return getSharedValue();
		}else {
			if(hiddenType.equals("timemills")){
				return TimeUtil.getCurrentTimeMillis();
			}else if(hiddenType.equals("time")){
				return TimeUtil.getCurrentTimeString();
			}else if(hiddenType.equals("date")){
				return TimeUtil.getCurrentDate();
			}else {
				return getSharedValue();
			}
		}
	}
}
