/*
 * Shows a labelled list of checkbox items and keeps the user's picks as a set of strings, reported
 * as one separator-joined text. bind must run first: it reads the row settings, defaults the id
 * key, name key and separator to "id", "name" and ",", and loads the items either from the row
 * info's data source or from a database table. createView then builds the list. Its adapter draws
 * each item checked or unchecked from the shared selected set, and its click handler toggles
 * entries in that set. setParams replaces the set from a joined string, and getValue and
 * fillFromJson join it back.
 */
package com.lorsavio.lib.form.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.ScrollListView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.CheckBoxRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.JsonUtils;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 勾选框行
 */
public class CheckBoxRow extends Row {
	private View rootView;
	
	private String label;
	
	private CheckBoxRowInfo rowInfo;
	/**
	 * Holds the submitted form of each checked item: its id value when the row submits by id, else
	 * its name value. The adapter, the click handler, setParams and the join methods all read or
	 * change this one set.
	 */
	private HashSet<String> selectedValues=new HashSet<String>();
	
	private CommonAdapter<JSONObject> adapter;
	/**
	 * Backing list for the adapter, filled by bind before createView hands it over.
	 */
	private ArrayList<JSONObject> items=new ArrayList<JSONObject>();
	
	private String idKey;
	private String nameKey;
	private String separator;
	
	@Override
	public View createView(Context context) {
		
		rootView = LayoutInflater.from(context).inflate(R.layout.checkboxrow_layout, null);
		((TextView)rootView.findViewById(R.id.label)).setText(label);
		ListView listView = (ScrollListView)rootView.findViewById(R.id.checkbox_listview);
		
		// 确定是否是必填项
		View view_isRequired = rootView.findViewById(R.id.isRequired);
		// INVISIBLE, unlike GONE, keeps the marker's space in the layout when the row is optional.
		if (rowInfo.isRequired()) {
			view_isRequired.setVisibility(View.VISIBLE);
		} else {
			view_isRequired.setVisibility(View.INVISIBLE);
		}

		adapter = new CommonAdapter<JSONObject>(context, R.layout.item_checkbox_row, items) {
			@Override
			public void convert(ViewHolder holder, JSONObject item, int position) {
				View btn = holder.getView(R.id.button);
				holder.setText(R.id.name, item.getString(nameKey));
				// The key read here must match the one the click handler uses, so both choose id
				// or name by the same isSubmitById flag; otherwise a checked item would draw as
				// unchecked.
				String value=null;
				if(rowInfo.isSubmitById()){
					value=item.getString(idKey);
				}else{
					value=item.getString(nameKey);
				}
				if (selectedValues.contains(value)) {
					btn.setBackgroundResource(R.drawable.check_true);
				} else {
					btn.setBackgroundResource(R.drawable.check_false);
				}
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Read-only rows ignore taps, so their selection changes only through setParams.
				if(rowInfo.isReadOnly()){
					return;
				}
				View btn = view.findViewById(R.id.button);
				String value=null;
				if(rowInfo.isSubmitById()){
					value=adapter.getItem(position).getString(idKey);
				}else{
					value=adapter.getItem(position).getString(nameKey);
				}
				// Toggles the value in the shared set and redraws only the tapped row's button.
				// Example: with {a} selected, tapping item "a" removes it and shows check_false.
				if (selectedValues.contains(value)) {
					selectedValues.remove(value);
					btn.setBackgroundResource(R.drawable.check_false);
				} else {
					selectedValues.add(value);
					btn.setBackgroundResource(R.drawable.check_true);
				}
			}
		});
		return rootView;
	}

	@Override
	public void fillFromJson(JSONObject json) {
		// Despite its name, this writes into json rather than reading from it. It puts the same
		// joined string that getValue returns under this row's key. An empty selection writes an
		// empty string.
		StringBuilder sb=new StringBuilder();
		Iterator<String> it = selectedValues.iterator();
		while(it.hasNext()){
			String id=it.next();
			sb.append(id).append(separator);
		}
		if(sb.length()>0){
			// Drops the trailing separator. With "," and {a, b}, "a,b," becomes "a,b".
			sb.setLength(sb.length()-separator.length());
		}
		String value=sb.toString();
		json.put(getKey(), value);
	}

	@Override
	public Object getValue() {
		// Joins the selection in the set's iteration order, which a HashSet does not tie to item
		// order: with separator ";" and {x, y} the result may be "x;y" or "y;x".
		StringBuilder sb=new StringBuilder();
		Iterator<String> it = selectedValues.iterator();
		while(it.hasNext()){
			String id=it.next();
			sb.append(id).append(separator);
		}
		if(sb.length()>0){
			sb.setLength(sb.length()-separator.length());
		}
		String value=sb.toString();
		return value;
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public boolean isEmpty() {
		// Entries that are empty strings do not count. For example, setParams with an empty value
		// leaves the set holding a single empty string, and this still reports true.
		ArrayList<String> array=new ArrayList<String>();
		Iterator<String> it = selectedValues.iterator();
		while(it.hasNext()){
			String id=it.next();
			if(!TextUtils.isEmpty(id)){
				array.add(id);
			}
		}
		return array.isEmpty();
	}

	@Override
	public void saveState(CommonSavedState paramCommonSavedState) {

	}

	@Override
	public void setParams(Map<String, String> paramMap) {
		String receiveKey = rowInfo.fetchReceiveKey();
		String value=paramMap.get(receiveKey);
		// A missing key leaves the current selection untouched, while any present value, even an
		// empty one, replaces it entirely.
		if(value==null){
			return;
		}
		// The separator is matched literally, and trailing empty parts are dropped. With ",",
		// "a,b," gives {a, b}. The adapter exists only after createView, so call this after it.
		String[] split = value.split(Pattern.quote(separator));
		selectedValues.clear();
		Collections.addAll(selectedValues, split);
		// Redraws every row so the check marks follow the new set.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void restoreState(CommonSavedState paramCommonSavedState) {

	}

	@Override
	public void bind(FormView formView, AbstractRowInfo rowInfo) {
		super.bind(formView, rowInfo);
		// The cast requires a CheckBoxRowInfo; any other row info type throws ClassCastException
		// here.
		this.rowInfo = (CheckBoxRowInfo) rowInfo;

		this.label = this.rowInfo.getLabel();
		this.idKey=this.rowInfo.getIdKey();
		this.nameKey=this.rowInfo.getNameKey();
		this.separator=this.rowInfo.getSeparator();
		// Missing settings fall back to "id", "name" and "," so the adapter, the click handler and
		// the join code always have keys and a separator to use.
		idKey=(idKey==null)?"id":idKey;
		nameKey=(nameKey==null)?"name":nameKey;
		separator=(separator==null)?",":separator;
		
		// Clearing first keeps a second bind from appending duplicate items.
		items.clear();
		// An inline data source takes precedence. The database is queried only when it is null.
		JSONArray jsonArray = this.rowInfo.getDataSource();
		if(jsonArray!=null){
			for(int i=0; i<jsonArray.size(); i++){
				JSONObject json=jsonArray.getJSONObject(i);
				items.add(json);
			}
		}else{
			// Reads every row of the configured table sorted by the name key, with both names
			// concatenated into the SQL text.
			String sql="select * from "+this.rowInfo.getTableName()+" order by "+nameKey;
			List<Map<String, String>> maps = DbOperations.queryMaps(sql, null);
			// Converts the row maps to JSONObjects by serializing them to JSON text and parsing
			// that text back.
			List<JSONObject> jsonObjects = JsonUtils.parseObjectList(JSON.toJSONString(maps));
			items.addAll(jsonObjects);
		}

	}

}
