/*
 * Shows a form row whose value is chosen from a list of strings in a bottom options picker. A
 * click on the row builds the picker the first time, then on each open reloads the current
 * options, preselects the last chosen index and shows the picker. A selection stores its index,
 * shows the chosen text and notifies the item listener. getValue turns the displayed text into a
 * code through optionMap when an entry exists. The row also implements ValueView and SelectView,
 * so it can be used wherever the form handles those interfaces.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.form.view.topbar.GotoActionListener;
import com.lorsavio.form.view.topbar.SelectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单下拉选择控件
 */
public class FormExpandSelectView extends LinearLayout implements ValueView,SelectView {
    /**
     * The picker is passed along with the chosen display text, so the listener can act on the
     * picker directly.
     */
    public interface OnItemSelectedListener {
        /**
         * 选中回调
         * @param pickerView 下拉Picker
         * @param item 选择的Item值
         */
        void onItemSelected(OptionsPickerView<String> pickerView, String item);
    }

    /**
     * Replaced as a whole by setOptions, and read again each time the picker opens.
     */
    private List<String> options = new ArrayList<>();//选项列表
    private Map<String,String> optionMap = new HashMap<>();//key为显示值，value为对应的code
    /**
     * Starts at 0, so the first open preselects the first option; only a picker selection changes
     * it, setContent does not.
     */
    private int selectedIndex;//选择的下标

    private TextView requiredView;//必须填写标识符号，可见不可见用于控制是否必须填写
    private TextView labelView;//显示Label
    private TextView contentView;//显示选中值

    private String title;//picker显示的抬头
    /**
     * Checked only in the click handler; it does not change how the row looks.
     */
    private boolean readOnly;//是否只读（不让用户选择）

    private OptionsPickerView<String> pickerView;//下拉Picker选择器
    private OnItemSelectedListener itemSelectedListener;//切换事件监听

    public FormExpandSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormExpandSelectView(Context context) {
        this(context, null);
    }

    private void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.form_select_layout, this,  true);
        requiredView = (TextView)findViewById(R.id.isRequired);
        labelView = (TextView)findViewById(R.id.text_label);
        contentView = (TextView)findViewById(R.id.text_value);

        this.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // In read-only mode the click ends before any picker is built.
                if(readOnly)return;
                // Built only once, so the title is taken from setTitle as it stands at the first
                // open; later title changes do not appear.
                if(pickerView == null) {
                    OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            // options1 is the index in the first and only column, kept so that the
                            // next open preselects it.
                            FormExpandSelectView.this.selectedIndex = options1;
                            // Looked up in the list as it is now, so it matches what was just
                            // shown.
                            String desc = options.get(options1);
                            contentView.setText(desc);
                            if(itemSelectedListener != null){itemSelectedListener.onItemSelected(pickerView,desc);}
                        }
                    });
                    builder.setTitleText(title);
                    builder.setCyclic(false, false, false);
                    pickerView = builder.build();
                }
                // Reloaded on every open so that options replaced by setOptions appear.
                pickerView.setPicker(options);
                pickerView.setSelectOptions(selectedIndex);
                // The isShowing check keeps a second click from showing the picker again while it
                // is already open.
                if (!pickerView.isShowing()) {
                    //隐藏输入键盘
                    CommonTools.hideSoftInput(context);
                    pickerView.show();
                }
            }
        });
    }

    @Override
    public boolean handleSelectResult(int requestCode, int resultCode, Intent data, String code) {
        // Always reports true and uses none of its arguments.
        return true;
    }

    @Override
    public void setOptions(List<String> options, String title) {
        // Keeps the caller's list reference; the title argument is not used.
        this.options = options;
    }

    @Override
    public void setGotoActionListener(GotoActionListener listener) {

    }

    @Override
    public void setCanInputNew(boolean canInputNew) {

    }

    /**
     * 获取选择的内容信息
     */
    public String getContent() {
        return contentView.getText().toString().trim();
    }

    /**
     * 获取内容对应的View对象，便于定制显示效果
     * @return 内容对应的View对象
     */
    public TextView getContentView(){
        return contentView;
    }

    @Override
    public String getValue() {
        // If the displayed text "A" maps to "1" in optionMap, "1" is returned; without an entry
        // the displayed text itself is returned.
        String displayName = getContent();
        String value = optionMap.get(displayName);
        if(value == null){
            return displayName;
        }
        return value;
    }

    /**
     * 填充显示内容
     * @param content 填充的字符串
     */
    @Override
    public void setContent(String content) {
        // null becomes an empty string.
        if (TextUtils.isEmpty(content)) {
            contentView.setText("");
        } else {
            contentView.setText(content);
        }
    }

    @Override
    public void setHint(String hint) {
        // An empty hint is ignored and the previous hint stays.
        if (!TextUtils.isEmpty(hint)) {
            contentView.setHint(hint);
        }
    }

    /**
     * 设置输入框Label
     * @param label 输入框的Label
     */
    @Override
    public void setLabel(String label) {
        labelView.setText(label);
    }

    /**
     * 设置切换事件的监听listener
     * @param listener Item切换事件监听
     */
    public void setListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 设置是否必填
     * @param required 是否必填
     */
    @Override
    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(View.VISIBLE);
        } else {
            requiredView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置选择控件的抬头
     * @param title 抬头
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setValue(Object value) {
        // Only String values are shown; null and other types are ignored, and selectedIndex does
        // not change.
        if(value instanceof String){
            String content = (String)value;
            setContent(content);
        }
    }

    @Override
    public View getView() {
        return this;
    }

}
