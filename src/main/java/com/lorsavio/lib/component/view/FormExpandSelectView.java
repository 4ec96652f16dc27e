/*
 * Builds a form row that opens a single-wheel options picker over a list of strings when the row
 * is tapped. The picker is built lazily on the first tap and then reused; its title and cyclic
 * settings are fixed at that build. Each tap reloads the current items, so the list from the
 * latest setData is shown. A pick writes the chosen string into the content text and then calls
 * the optional OnItemSelectedListener. getValue translates the displayed text through valueMap.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.common.FormComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormExpandSelectView extends LinearLayout implements FormComponent {

	private TextView requiredView;
	private TextView labelView;
	private TextView contentView;
	private TextView dividerView;
	
	private String title;
	/**
	 * setData replaces this reference with the caller's list without copying, so later changes to
	 * that list are seen on the next tap.
	 */
	private List<String> items = new ArrayList<String>();
	private OptionsPickerView<String> picker;
	private OnItemSelectedListener listener;
	/**
	 * Checked by the row's click listener; the flags set on contentView do not stop that listener.
	 */
	private boolean readOnly;
	
	private String submitKey;
	
	private Map<String,String> valueMap = new HashMap<String, String>();
	
	public FormExpandSelectView(Context context) {
		this(context, null);
	}

	public FormExpandSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context,attrs);
	}
	
	private void initView(final Context context, AttributeSet attrs) {
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.text_row_select, this, true);
        
        requiredView = (TextView) this.findViewById(R.id.isRequired);
        labelView = (TextView) this.findViewById(R.id.text_label);
        contentView = (TextView) this.findViewById(R.id.text_value);
        dividerView = (TextView) this.findViewById(R.id.item_divider);
        
        // Attached to the whole row rather than to contentView.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {
            	if (readOnly) {
            		return;
            	}
            	
            	// Built only once, so a setTitle after the first tap does not change the shown
            	// title.
            	if (picker == null) {
            		OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
						
						@Override
						public void onOptionsSelect(final int options1, final int option2, final int options3, final View v) {
							// options1 indexes the items field as it is when the pick happens,
							// which is the list passed to setPicker on this tap.
							final String selectItem = items.get(options1);
							contentView.setText(selectItem);
							if (listener != null) {
								listener.onItemSelected(picker, selectItem);
							}
						}
					});
            		builder.setTitleText(title);
            		// None of the three wheels wraps around.
            		builder.setCyclic(false, false, false);
					picker = builder.build();
				}
            	
            	// Reloaded on every tap so that a setData between taps takes effect.
            	picker.setPicker(items);
            	if (!picker.isShowing()) {
            		// The soft keyboard is hidden before the picker is shown.
            		CommonTools.hideSoftInput(context);
					picker.show();
				}
            }
        });
	}
	
	@Override
	public void setContentFromJson(final JSONObject data, final String key) {
		if (data != null) {
			// Sets the text without calling the listener; setContent behaves the same way.
			final String content = data.getString(key);
			contentView.setText(content);
		}
	}
	
	public String getContent() {
		return contentView.getText().toString().trim();
	}
	
	public TextView getContentView() {
		return contentView;
	}
	
	@Override
	public String getSubmitKey() {
		return submitKey;
	}
	
	public String getValue() {
		final String content = getContent();
		// Maps the displayed text to its value, giving the text itself when it has no entry.
		return valueMap.containsKey(content) ? valueMap.get(content) : content;
	}
	
	public boolean isContentEmpty() {
		return TextUtils.isEmpty(this.getContent());
	}
	
	public void setContent(final String content) {
		if (TextUtils.isEmpty(content)) {
			contentView.setText("");
		}
		else {
			contentView.setText(content);
		}
	}

	public void setData(final List<String> dataList) {
		items = dataList;
	}
	
	public void setDividerMargin(final int margin) {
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
	
	public void setLabel(final String label) {
		labelView.setText(label);
	}
	
	public void setListener(final OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public void setReadOnly(final boolean readOnly) {
		this.readOnly = readOnly;
		// contentView stays non-clickable in both branches; only the readOnly field decides
		// whether a tap opens the picker.
		if (readOnly) {
			contentView.setEnabled(false);
			contentView.setFocusableInTouchMode(false);
			contentView.setFocusable(false);
			contentView.setClickable(false);
		}
		else {
			contentView.setEnabled(true);
			contentView.setFocusableInTouchMode(true);
			contentView.setFocusable(true);
			contentView.setClickable(false);
		}
	}
	
	public void setRequired(final boolean required) {
		if (required) {
			requiredView.setVisibility(View.VISIBLE);
		}
		else {
			requiredView.setVisibility(View.INVISIBLE);
		}
	}

	public void setSubmitKey(final String submitKey) {
		this.submitKey = submitKey;
	}
	
	public void setTitle(final String title) {
		this.title = title;
	}

	public interface OnItemSelectedListener {

		void onItemSelected(OptionsPickerView<String> picker, String selectItem);
	}
}
