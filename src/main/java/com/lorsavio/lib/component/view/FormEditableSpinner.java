/*
 * Builds an editable dropdown form row in which typing filters a list of JSON items shown in a
 * popup anchored under the text field. setData fills allItems, the unfiltered source, and
 * displayItems, the list the popup's adapter renders. afterTextChanged refilters displayItems by a
 * substring match on each item's name field. When nothing matches, the shared emptyItem
 * placeholder is shown instead, and picking it only closes the popup. Picking a real item stores
 * its id in value and writes its name into the field, with suppressTextChange set first so that
 * write does not start another filter. The arrow button restores the full list before opening the
 * popup.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.common.FormComponent;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FormEditableSpinner extends LinearLayout implements FormComponent {

	private TextView requiredView;
	private TextView labelView;
	private EditText contentView;
	private View arrowView;
	private TextView dividerView;
	
	/**
	 * JSON field names read at every filter, render and pick, so a change takes effect on the next
	 * event. The setters fall back to these defaults for empty input.
	 */
	private String idKey = "guid";
	private String nameKey = "name";
	
	private String submitKey;
	/**
	 * Id of the last picked item; null until the first pick.
	 */
	private String value;
	
	/** 无匹配数据时显示的占位项 */
	private JSONObject emptyItem = new JSONObject();
	/**
	 * Updated in place with clear and addAll, and each change is followed by notifyDataSetChanged
	 * so the popup redraws.
	 */
	private List<JSONObject> displayItems = new ArrayList<JSONObject>();
	/**
	 * Full list from setData; filtering reads it but never changes it.
	 */
	private List<JSONObject> allItems = new ArrayList<JSONObject>();
	
	private CommonAdapter<JSONObject> adapter;
	
	private ListPopupWindow popupWindow;
	
	/** 选中列表项后设置文本时，跳过一次过滤 */
	private boolean suppressTextChange;

	public FormEditableSpinner(Context context) {
		this(context, null);
	}

	public FormEditableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context,attrs);
	}
	
	/**
	 * The listeners are registered before the adapter exists, but they only run on later user
	 * events, after the constructor has assigned it.
	 */
	private void initView(final Context context, AttributeSet attrs) {
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.view_editable_spinner, this, true);
        
        requiredView = (TextView) this.findViewById(R.id.isRequired);
        labelView = (TextView) this.findViewById(R.id.text_label);
        contentView = (EditText) this.findViewById(R.id.text_value);
        dividerView = (TextView) this.findViewById(R.id.item_divider);
        arrowView = this.findViewById(R.id.arrowBtn);
        
        popupWindow = new ListPopupWindow(context);
		// Default hint; setLabel replaces it when given a non-empty label.
		contentView.setHint("请输入");;
		popupWindow.setAnchorView(contentView);
		// Non-modal, so the text field keeps taking input while the list is open and each
		// keystroke can refilter it.
		popupWindow.setModal(false);
        
        
		arrowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {
            	// A second tap while the list is open does nothing.
            	if (popupWindow.isShowing()) {
            		return;
            	}
            		
        		// Rebuilds when the list is filtered or holds a single entry, which may be the
        		// placeholder. Example: with 5 items and input "ab" matching 2, the sizes differ
        		// (2 vs 5), so all 5 are restored before showing.
        		if (displayItems.size() != allItems.size() || displayItems.size() == 1) {
        			displayItems.clear();

        			displayItems.addAll(allItems);
        			if (displayItems.isEmpty()) {
        				emptyItem.put(idKey, "{_NONE_}");
        				emptyItem.put(nameKey, "无匹配数据");
        				displayItems.add(emptyItem);
					}
        			adapter.notifyDataSetChanged();
				}
        		
        		popupWindow.show();
            }
        });
		
		contentView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The flag skips exactly one callback, the one caused by setText in onItemClick,
				// and is then cleared.
				if (suppressTextChange) {
					suppressTextChange = false;
					return;
				}
				
				// Trimmed, so blank or whitespace-only input shows the full list.
				String input = s.toString().trim();
				if (TextUtils.isEmpty(input)) {
					displayItems.clear();
					displayItems.addAll(allItems);
					if (displayItems.isEmpty()) {
						emptyItem.put(idKey, "{_NONE_}");
						emptyItem.put(nameKey, "无匹配数据");
						displayItems.add(emptyItem);
					}
					adapter.notifyDataSetChanged();
				}
				else {
					displayItems.clear();
					for (JSONObject item : allItems) {
						String useName = item.getString(nameKey);
						// Case-sensitive substring test: input "ab" matches "cab" but not "AB".
						// Items without a name never match.
						if (useName !=null && useName.contains(input)) {
							displayItems.add(item);
						}
					}
					if (displayItems.isEmpty()) {
						emptyItem.put(idKey, "{_NONE_}");
						emptyItem.put(nameKey, "无匹配数据");
						displayItems.add(emptyItem);
					}
					adapter.notifyDataSetChanged();
				}
				
				// Opens the list only while the field has focus and is attached to a window, so
				// setContent on an unfocused field refilters without popping up.
				if (!popupWindow.isShowing() && contentView.hasFocus() && contentView.getWindowToken() != null) {
					popupWindow.show();
				}
			}
		});
		
		adapter = new CommonAdapter<JSONObject>(context, R.layout.item_simple_content2, displayItems) {
            @Override
            protected void convert(final ViewHolder viewHolder, final JSONObject item, final int position) {
                final TextView textView = (TextView) viewHolder.getView(R.id.item_content);
                final View icon = viewHolder.getView(R.id.item_icon);
                icon.setVisibility(View.GONE);
                textView.setText(item.getString(nameKey));
            }
        };
        popupWindow.setAdapter(adapter);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final JSONObject spinnerItem = displayItems.get(position);
				final String itemId = spinnerItem.getString(idKey);
				// The placeholder leaves both value and the text unchanged.
				if ("{_NONE_}".equals(itemId)) {
					popupWindow.dismiss();
					return;
				}
				
				final String name = spinnerItem.getString(nameKey);
				// value is set only here, so typing, setContent or setContentFromJson leave the last
				// picked id in place.
				FormEditableSpinner.this.value = itemId;
				
				// Set before setText so the watcher skips this change and displayItems keeps its
				// current filter.
				suppressTextChange = true;
				contentView.setText(name);
				popupWindow.dismiss();
			}
		});
	}
	
	@Override
	public void setContentFromJson(final JSONObject data, final String key) {
		// Null data is ignored. The setText goes through the watcher, so the list is refiltered by
		// the loaded text.
		if (data != null) {
			final String content = data.getString(key);
			contentView.setText(content);
		}
	}
	
	public String getContent() {
		// The typed text, trimmed; it can differ from the name of the item whose id getValue
		// returns.
		return contentView.getText().toString().trim();
	}
	
	public EditText getContentView() {
		return contentView;
	}
	
	public TextView getLabelView() {
		return labelView;
	}
	
	@Override
	public String getSubmitKey() {
		return submitKey;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setContent(final String content) {
		if (TextUtils.isEmpty(content)) {
			contentView.setText("");
		}
		else {
			contentView.setText(content);
		}
	}
	
	public void setContentEnable(final boolean enable) {
		contentView.setEnabled(enable);
	}

	/**
	 * Both lists receive the same element references. The placeholder is added only for an empty,
	 * non-null list.
	 */
	public void setData(final List<JSONObject> dataList) {
		displayItems.clear();
		allItems.clear();
		// A null list leaves both lists empty, with no placeholder.
		if (dataList != null) {
			displayItems.addAll(dataList);
			allItems.addAll(dataList);
			if (displayItems.isEmpty()) {
				emptyItem.put(idKey, "{_NONE_}");
				emptyItem.put(nameKey, "无匹配数据");
				displayItems.add(emptyItem);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setDividerMargin(int margin) {
		// The cast requires the divider's parent to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
	    layoutParams.leftMargin = margin;
	    layoutParams.rightMargin = margin;
	    dividerView.setLayoutParams(layoutParams);
	}
	
	public void setDividerViewVisible(final boolean visible) {
		if (visible) {
			dividerView.setVisibility(View.VISIBLE);
		}
		else {
			dividerView.setVisibility(View.GONE);
		}
	}
	
	public void setHint(final String hint) {
		contentView.setHint(hint);
	}

	public void setIdKey(final String idKey) {
		if (TextUtils.isEmpty(idKey)) {
			this.idKey = "guid";
		}
		else {
			this.idKey = idKey;
		}
	}
	
	public void setInputType(final int inputType) {
		contentView.setInputType(inputType);
	}
	
	public void setLabel(final String label) {
		labelView.setText(label);
		// A label such as "X" sets the hint "请输入X"; an empty label keeps the previous hint.
		if (!TextUtils.isEmpty(label)) {
			setHint("请输入" + label);
		}
	}

	public void setMaxLength(final int maxLength) {
		// Replaces every input filter on the field with this single length limit.
		final InputFilter[] FilterArray = {new InputFilter.LengthFilter(maxLength)};
		contentView.setFilters(FilterArray);
	}

	public void setNameKey(final String nameKey) {
		if (TextUtils.isEmpty(nameKey)) {
			this.nameKey = "name";
		}
		else {
			this.nameKey = nameKey;
		}
	}
    
	public void setReadOnly(final boolean readOnly) {
		if (readOnly) {
			contentView.setEnabled(false);
			contentView.setFocusableInTouchMode(false);
			contentView.setFocusable(false);
			contentView.setClickable(false);
			// The hint is cleared here, and turning read-only off does not restore it.
			contentView.setHint("");
		}
		else {
			contentView.setEnabled(true);
			contentView.setFocusableInTouchMode(true);
			contentView.setFocusable(true);
			contentView.setClickable(true);
		}
	}
	
	public void setRequired(final boolean required) {
		if (required) {
			requiredView.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the marker's space, whereas the divider uses GONE.
			requiredView.setVisibility(View.INVISIBLE);
		}
	}

	public void setSubmitKey(final String submitKey) {
		this.submitKey = submitKey;
	}
}
