/*
 * Row showing a fixed list of choices: a single-choice radio view when type is 1, or a multi-check
 * view for any other type. The type and the lists come from the config in bind. Single choice
 * keeps the checked id in Row.value through the radio view's listener. Multi choice keeps no value
 * of its own and reads the checked ids from the view each time getValue runs.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.IdName;
import com.lorsavio.lib.component.view.MultiCheckView;
import com.lorsavio.lib.component.view.SingleRadioView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.RadioGroupViewRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选多选控件
 *
 */
public class SingleOrMultiRadioRow extends Row {

	/**
	 * Set from the config in bind; 1 selects the radio view and anything else the multi-check
	 * view.
	 */
	private int type = 1;
	private SingleRadioView radioView;
	private MultiCheckView checkView;
	private RadioGroupViewRowInfo radioInfo;
	private List<String> idList;
	private List<String> nameList;

	@Override
	public View createView(Context context) {
		if (type == 1) {
			radioView = new SingleRadioView(context);
			radioView.setReadOnly(this.rowInfo.isReadOnly());
			List<IdName> idNames = new ArrayList<IdName>();
			// Each name becomes an entry. Ids come from idList at the same index when it has any,
			// and otherwise the name serves as the id, so a non-empty idList must be at least as
			// long as nameList.
			for (int i = 0; i < nameList.size(); i++) {
				IdName idName = new IdName();
				String name = nameList.get(i);
				idName.setName(name);
				if (idList.size() > 0) {
					idName.setId(idList.get(i));
				} else {
					idName.setId(name);
				}
				idNames.add(idName);
			}

			int mode = radioInfo.getUiType();
			// UI mode 1 also shows the label and the required mark, and uses fixed radio sizes.
			if (mode == 1) {
				radioView.setRequired(rowInfo.isRequired());
				radioView.setLabel(this.rowInfo.getLabel());
				radioView.setRadioHeight(30);
				radioView.setRadioWidth(70);
			}

			int column = radioInfo.getColumnCount();

			radioView.setUiMode(mode);
			radioView.setColumnCount(column);
			radioView.setData(idNames);
			radioView.setCheckedListener(new SingleRadioView.OnCheckedListener() {

				@Override
				public void onChecked(String id) {
					// Calls Row.setValue directly, skipping this class's override, which would
					// push the same id back into the radio view.
					SingleOrMultiRadioRow.super.setValue(id);
				}
			});
			if (radioInfo.isShowFirstData()&&!idNames.isEmpty()) {
				radioView.setCheckedById(idNames.get(0).getId());
			}
			return radioView;
		} else {
			this.checkView = new MultiCheckView(context);
			List<IdName> idNames = new ArrayList<IdName>();
			for (int i = 0; i < nameList.size(); i++) {
				IdName idName = new IdName();
				String name = nameList.get(i);
				idName.setName(name);
				// Entries past the end of idList, or all entries when it is null, get no id.
				if (idList != null && idList.size() >= i + 1) {
					idName.setId(idList.get(i));
				}
				idNames.add(idName);
			}
			this.checkView.setDataList(idNames);
			if (radioInfo.isShowFirstData()&&!idNames.isEmpty()) {
				this.checkView.setSelectList(idNames.subList(0, 1));
			}
			return this.checkView;
		}
	}

	@Override
	public void fillFromJson(JSONObject retJson) {
		retJson.put(key, this.getValue());
	}

	@Override
	public void restoreState(CommonSavedState savedState) {
		// Sets the field directly, so the view, the last value and linked rows are not updated.
		this.value = savedState.getString(key);
	}

	@Override
	public Object getValue() {
		if (type == 1) {
			return super.getValue();
		} else {
			// Joins the checked ids with commas, so checking a and c gives "a,c"; with none
			// checked the result is "", which isEmpty treats as empty.
			StringBuffer Id = new StringBuffer();
			List<IdName> idNames = this.checkView.getSelectList();
			for (int i = 0; i < idNames.size(); i++) {
				if (i != idNames.size() - 1) {
					Id.append(idNames.get(i).getId());
					Id.append(",");
				} else
					Id.append(idNames.get(i).getId());
			}
			return Id.toString();
		}

	}

	@Override
	public View getView() {
		if (type == 1)
			return radioView;
		else
			return checkView;
	}

	@Override
	public boolean isEmpty() {
		return TextUtils.isEmpty((String) getValue());
	}

	@Override
	public void saveState(CommonSavedState state) {
		state.putValue(key, getValue());
	}

	@Override
	public void bind(FormView formView, AbstractRowInfo rowInfo) {
		super.bind(formView, rowInfo);
		radioInfo = (RadioGroupViewRowInfo) rowInfo;
		type = radioInfo.getType();
		idList = radioInfo.getIdList();
		nameList = radioInfo.getNameList();
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		if (this.type == 1) {
			// Only single-choice rows move the view, and a non-null value needs createView to have
			// run. Multi-choice rows store the value but their checks stay as they are.
			if (value != null) {
				this.radioView.setCheckedById(value.toString());
			}
		}
	}

}
