/*
 * Shows one numbered entry of a repeating row, made of a value picked from an option list, free
 * text and a delete button. FormSelectInputView creates each entry and calls bind with its own
 * item list as siblings, the options and the entry's position. The entry reads siblings to reject
 * duplicate picks and to decide whether deleting is offered. Deletion is confirmed here but
 * carried out by the parent through removeItem(index), so index must track the entry's place in
 * the parent list. writeTo, checkInputs and restoreFrom move one entry's values to and from JSON
 * under the keys f1 and f2.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.R;
import com.lorsavio.form.bean.FormSelectInputRowInfo;

import java.util.List;

/**
 * 单行表单控件
 */
public class FormSelectInputItemView extends LinearLayout {

    private Context context;
    private TextView numView;
    private TextView selectView;
    private EditText inputView;
    private View deleteButton;
    private OptionsPickerView<String> optionsPicker;

    /**
     * Zero-based position in the parent's list; shown as index+1 and passed back to the parent on
     * delete.
     */
    private int index;
    /**
     * Option position last picked or restored; it preselects the picker each time it opens.
     */
    private int selectedIndex;
    private boolean readOnly;
    private FormSelectInputView parentView;
    private FormSelectInputRowInfo rowInfo;
    /**
     * The parent's live item list, shared by all entries, so its size reflects entries added or
     * removed later.
     */
    private List<FormSelectInputItemView> siblings;

    private List<String> options;

    public FormSelectInputItemView(Context context) {
        super(context);
        init(context);
    }

    private String getItemViewText() {
        return selectView.getText().toString();
    }

    /**
     * Compares against every sibling except this item itself. Picking the value already shown
     * is therefore not reported as a duplicate.
     */
    private boolean hasDuplicate(String selected) {
        boolean duplicate = false;
        for (FormSelectInputItemView itemView : siblings) {
            if (itemView == this) {
                continue;
            }
            String text = itemView.getItemViewText();
            if (text.equals(selected)) {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }

    /**
     * Runs before bind, so siblings is still null at this point and the delete button starts
     * INVISIBLE.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.form_item_select_input, this, true);

        numView = (TextView)findViewById(R.id.numView);
        selectView = (TextView)findViewById(R.id.selectView);
        inputView = (EditText)findViewById(R.id.inputView);
        deleteButton = findViewById(R.id.deleteBtn);
        
        updateDeleteVisibility();
        
        if(deleteButton != null) {
            deleteButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    confirmDelete();
                }
            });
        }

        selectView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (readOnly) {
                    return;
                }
                if (options == null) {
                    return;
                }
                // The picker is built once per entry and reused; the options are loaded into it
                // again on every open.
                if (optionsPicker == null) {
                    OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            selectedIndex = options1;
                            String selected = options.get(options1);
                            // A pick equal to another entry's shown text is refused with a toast,
                            // and the shown text stays as it was.
                            if (hasDuplicate(selected)) {
                                CommonTools.showErrorToast(context, "不能选择重复" + rowInfo.getLabelSelect());
                            } else {
                                selectView.setText(selected);
                            }

                        }
                    });
                    builder.setTitleText("");
                    builder.setCyclic(false, false, false);
                    optionsPicker = builder.build();//创建
                }

                optionsPicker.setPicker(options);
                optionsPicker.setSelectOptions(selectedIndex);

                //未显示时收起软键盘并显示
                if(!optionsPicker.isShowing()){
                    CommonTools.hideSoftInput(context);
                    optionsPicker.show();
                }
            }
        });
    }
    
    /**
     * GONE when read-only; otherwise VISIBLE only when the shared list holds at least two entries,
     * and INVISIBLE with one, which hides the button but keeps its space so a lone entry cannot be
     * deleted.
     */
    private void updateDeleteVisibility() {
        if(deleteButton == null) return;
        
        if(readOnly) {
            deleteButton.setVisibility(GONE);
        } else {
            if(siblings != null && siblings.size() > 1) {
                deleteButton.setVisibility(VISIBLE);
            } else {
                deleteButton.setVisibility(INVISIBLE);
            }
        }
    }
    
    /**
     * The parent removes the entry only if the user confirms the dialog.
     */
    private void confirmDelete() {
        CommonTools.showPromptDialogWithConfirm(context, "确认删除？", null, new Runnable() {
            @Override
            public void run() {
                // 删除仍然通过parentView执行，由parentView维护数据与视图的一致性
                if(parentView != null) {
                    parentView.removeItem(index);
                }
            }
        });
    }

    /**
     * Writes the shown selection under f1 and the trimmed text under f2; empty strings are written
     * when nothing was entered.
     */
    public void writeTo(JSONObject obj) {
        obj.put("f1", selectView.getText().toString());
        obj.put("f2", inputView.getText().toString().trim());
    }
    
    /**
     * Returns true when the entry is invalid. Only the first problem is reported: a missing
     * selection shows its toast before the text is checked.
     */
    public boolean checkInputs() {
        if(TextUtils.isEmpty(selectView.getText().toString())) {
            CommonTools.showErrorToast(context, "请选择" + rowInfo.getLabelSelect());
            return true;
        }

        if(TextUtils.isEmpty(inputView.getText().toString().trim())) {
            CommonTools.showErrorToast(context, "请输入" + rowInfo.getLabelInput());
            return true;
        }

        return false;
    }

    /**
     * The selection is shown only when f1 equals one of the options; any other value leaves the
     * select view and picker position unchanged. The text field is set from f2 either way.
     */
    public void restoreFrom(JSONObject obj) {
        String selectValue = obj.getString("f1");
        String inputValue = obj.getString("f2");
        if (options != null) {
            for (int i=0; i<options.size(); i++) {
                String option = options.get(i);
                if (option == null) {
                    continue;
                }
                if (option.equals(selectValue)) {
                    selectedIndex = i;
                    selectView.setText(selectValue);
                    break;
                }
            }
        }
        inputView.setText(inputValue);
    }

    /**
     * Also refreshes the delete button, which is how the parent updates it after the entry count
     * changes. Example: index 2 displays 3.
     */
    public void setIndex(int index) {
        this.index = index;
        numView.setText(String.valueOf(index+1));
        
        // 更新删除按钮显示状态
        updateDeleteVisibility();
    }
    
    /**
     * Also refreshes the delete button, so read-only mode hides it.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;

        if (readOnly) {
            inputView.setFocusableInTouchMode(false);
            inputView.setFocusable(false);
            inputView.setClickable(false);
            inputView.setHint("");
        } else {
            inputView.setFocusableInTouchMode(true);
            inputView.setFocusable(true);
            inputView.setClickable(true);
        }
        
        // 更新删除按钮显示状态
        updateDeleteVisibility();
    }

    /**
     * Must run before the entry is used, since checkInputs, the picker and delete rely on the
     * rowInfo, options, siblings and parentView set here. Delete visibility is computed from the
     * siblings' size at this moment, so earlier entries keep their old state until setIndex is
     * called on them.
     */
    public void bind(FormSelectInputView parentView, FormSelectInputRowInfo rowInfo,
                     int index, List<FormSelectInputItemView> siblings, boolean readOnly, List<String> options) {
        this.parentView = parentView;
        this.rowInfo = rowInfo;
        this.readOnly = readOnly;
        this.index = index;
        this.siblings = siblings;
        this.options = options;
        
        numView.setText(String.valueOf(index+1));
        updateDeleteVisibility();
        
        if(readOnly && deleteButton != null) {
            deleteButton.setVisibility(GONE);
        }
    }
}
