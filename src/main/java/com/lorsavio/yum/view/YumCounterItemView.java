/*
 * One numbered row of a list owned by YumCustomSelectInputView, holding a picked option as f1 and
 * a non-zero number typed as f2. bind hands it the owning view, the shared list of sibling rows
 * and the option list; the picker uses the siblings to refuse a choice another row already shows,
 * and the delete button asks the owner to remove the row at its stored position. readFrom restores
 * f1 and f2 from JSON, isEmpty checks both, and initSubmitData writes them back. readFrom needs
 * bind to have set options first, or f1 is not restored.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumCustomSelectInputRowInfo;

import java.util.List;

/**
 * 检项选择 + 数值输入行
 */
public class YumCounterItemView  extends LinearLayout implements YumItemView {
    private Context context;
    private TextView numView, selectView;
    private View deleteBtn;
    private EditText inputView;
    private YumCustomSelectInputView selectInputView;
    private int position;
    private boolean readOnly;
    /**
     * Shared with the owning view and sibling rows; drives both the duplicate check and whether
     * the delete button may show.
     */
    private List<YumItemView> counterItems;
    private List<String> options;
    /**
     * Built on the first tap and reused for later taps.
     */
    private OptionsPickerView<String> optionsPicker;
    /**
     * Index into options that the picker preselects when it opens; set by readFrom or by the last
     * pick.
     */
    private int selectedIndex;
    private YumCustomSelectInputRowInfo rowInfo;

    public YumCounterItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        //生成布局
        LayoutInflater.from(context).inflate(R.layout.yum_ui_counter_item_layout, this, true);
        //view初始化
        numView = findViewById(R.id.numView);
        selectView = findViewById(R.id.selectView);
        inputView = findViewById(R.id.inputView);
        deleteBtn = findViewById(R.id.deleteBtn);
        // Runs before bind, while counterItems is null, so the button starts INVISIBLE.
        updateDeleteButton();
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    confirmDelete();
                }
            });
        }

        //添加选择任务事件
        selectView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Read-only rows, and rows not yet bound with options, ignore taps.
                if (YumCounterItemView.this.readOnly || YumCounterItemView.this.options == null) {
                    return;
                }
                if (YumCounterItemView.this.optionsPicker == null) {
                    OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            YumCounterItemView.this.selectedIndex = options1;
                            String str = YumCounterItemView.this.options.get(options1);
                            // If any other row in counterItems already shows str, the text is left
                            // unchanged.
                            if (YumCounterItemView.this.isDuplicate(str)) {
                                CommonTools.showErrorToast(context, "不能选择重复" + YumCounterItemView.this.rowInfo.getLabelSelect());
                            } else {
                                selectView.setText(str);
                            }
                        }
                    });
                    builder.setTitleText("");
                    builder.setCyclic(false, false, false);
                    YumCounterItemView.this.optionsPicker = builder.build();

                }

                // Options and the selection are reset on every open, so the picker reflects the
                // latest bind and readFrom.
                optionsPicker.setPicker(YumCounterItemView.this.options);
                optionsPicker.setSelectOptions(selectedIndex);
                if (!optionsPicker.isShowing()) {
                    // The soft keyboard is hidden before the picker opens, and a tap while it is
                    // already open does not show it again.
                    CommonTools.hideSoftInput(context);
                    optionsPicker.show();
                }

            }
        });

        //数字输入框过滤：屏蔽输入0
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Any text whose NumberUtil.parseDouble value is 0 is cleared, so the field never
                // keeps a zero; the setText("") call fires this watcher again with empty text,
                // which the emptiness check lets through unchanged.
                if(!TextUtils.isEmpty(value)){
                    if (NumberUtil.parseDouble(value) == 0) {
                        inputView.setText("");
                    }
                }
            }
        });
    }

    private void updateDeleteButton() {
        if (deleteBtn == null) {
            return;
        }
        if (readOnly) {
            // GONE drops the button's space in read-only mode, while INVISIBLE below keeps its
            // space in the layout.
            deleteBtn.setVisibility(View.GONE);
        } else {
            //只剩一个条目时隐藏删除按钮
            if (counterItems != null && counterItems.size() > 1) {
                // Example: with two rows both show the button; once one is removed, the remaining
                // row hides it only when updateDeleteButton next runs for it through setPosition,
                // bind or setReadOnly.
                deleteBtn.setVisibility(View.VISIBLE);
            } else {
                deleteBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void confirmDelete(){
        // Removal uses this row's stored position, so setPosition has to be kept current as
        // siblings are removed; nothing happens if the row was never bound.
        CommonTools.showPromptDialogWithConfirm(context, "确认删除？", null, new Runnable() {
            @Override
            public void run() {
                if (selectInputView != null) {
                    selectInputView.removeItem(position);
                }
            }
        });
    }

    private boolean isDuplicate(String str) {
        // counterItems is set in bind together with options, and the picker only opens once
        // options are set.
        for (YumItemView item : this.counterItems) {
            // The identity check skips this row itself, so re-picking the value it already shows
            // is allowed.
            if (item != this && item.getF1Text().equals(str)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
        // Shown numbers are 1-based: position 0 displays "1".
        this.numView.setText(String.valueOf(position + 1));
        updateDeleteButton();
    }

    @Override
    public void bind(YumCustomSelectInputView selectInputView,
                         YumCustomSelectInputRowInfo rowInfo,
                         int position,
                         List<YumItemView> counterItems,
                         boolean readOnly, List<String> options, List<String> extraList) {
        // bind does not change inputView's focusability; only setReadOnly changes whether the
        // number can be edited.
        this.readOnly = readOnly;
        this.selectInputView = selectInputView;
        this.rowInfo = rowInfo;
        this.position = position;
        this.counterItems = counterItems;
        this.options = options;
        this.numView.setText(String.valueOf(position + 1));
        updateDeleteButton();
        if (readOnly) {
            if (this.deleteBtn != null) {
                deleteBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getF1Text() {
        return selectView.getText().toString();
    }

    @Override
    public void initSubmitData(JSONObject jsonObject) {
        // f2 is trimmed, and if either value is empty the method returns without writing, leaving
        // jsonObject unchanged.
        String f1 = selectView.getText().toString();
        String f2 = inputView.getText().toString().trim();
        if(TextUtils.isEmpty(f1) || TextUtils.isEmpty(f2)){
            return;
        }
        jsonObject.put("f1", f1);
        jsonObject.put("f2",f2);
    }

    @Override
    public boolean isEmpty() {
        String f1 = getF1Text();
        String f2 = inputView.getText().toString().trim();

        // Besides returning true it shows an error toast naming the row's label, so callers get
        // the message as a side effect.
        if (TextUtils.isEmpty(f1) || TextUtils.isEmpty(f2)) {
            CommonTools.showErrorToast(context, this.rowInfo.getLabel() + "检项中存在未填项，请填写完成后再提交");
            return true;
        }
        return false;
    }

    @Override
    public void readFrom(JSONObject jsonObject) {
        String selectValue = jsonObject.getString("f1");
        String inputValue = jsonObject.getString("f2");

        // selectedIndex and the selection text change only when f1 equals one of the options; an
        // unmatched or missing f1 leaves them as they were.
        if (options != null) {
            for (int index = 0; index < options.size(); index++) {
                String option = options.get(index);
                if (option != null && option.equals(selectValue)) {
                    this.selectedIndex = index;
                    selectView.setText(selectValue);
                    break;
                }
            }
        }
        // f2 is applied whether or not f1 matched an option.
        inputView.setText(inputValue);
    }


    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // The hint is cleared here, and turning read-only off again does not restore it.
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
        updateDeleteButton();
    }

    @Override
    public View getView() {
        return this;
    }


}
