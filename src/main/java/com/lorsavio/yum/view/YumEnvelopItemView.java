/*
 * Shows one numbered envelope row: a select field filled from a lazily built options picker, two
 * size inputs, a quantity input and a delete button. bind stores the parent view, row info,
 * sibling list and option list, and the click handlers, delete visibility and validation read
 * these later, so bind must run before the row is used. Values leave through initSubmitData as f1
 * = select|h*v and f2 = quantity. readFrom splits the same f1 back into its three parts. A text
 * watcher clears any quantity that parses to zero.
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
 * 检测单项选择
 */
public class YumEnvelopItemView extends LinearLayout implements YumItemView {

    private TextView numView;
    private TextView selectView;
    private EditText hInputView;
    private EditText vInputView;
    private EditText inputView;
    private View deleteBtn;

    /**
     * Option texts for the picker, set by bind; while null, a select click does nothing.
     */
    private List<String> options;
    /**
     * Rows of the same list; only its size is read here, to decide whether this row may be
     * deleted.
     */
    private List<YumItemView> itemViews;

    /**
     * Index of the last confirmed pick, used as the picker's starting row; readFrom also updates
     * it when a stored value matches an option.
     */
    private int selectedIndex;


    private YumCustomSelectInputView parentView;
    private YumCustomSelectInputRowInfo rowInfo;
    private int position;
    private boolean readOnly;
    private Context context;

    /**
     * Built on the first select click and reused afterwards; the option list is reloaded into it
     * on every click.
     */
    private OptionsPickerView<String> optionsPicker;

    public YumEnvelopItemView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Runs from the constructor, before bind, so the updateDeleteVisibility call here sees no
     * sibling list and makes the button INVISIBLE.
     */
    private void initView(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.yum_ui_envelop_item_layout, this, true);
        numView = findViewById(R.id.numView);
        selectView = findViewById(R.id.selectView);
        hInputView = findViewById(R.id.hInputView);
        vInputView = findViewById(R.id.vInputView);
        inputView = findViewById(R.id.inputView);
        deleteBtn = findViewById(R.id.deleteBtn);
        updateDeleteVisibility();
        // The handler goes through confirmDelete, so a tap always asks for confirmation before
        // anything is removed.
        if(deleteBtn != null){
            deleteBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    confirmDelete();
                }
            });
        }

        selectView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // readOnly and options are read at click time, so a later bind or setReadOnly
                // takes effect without rebuilding this listener.
                if(!readOnly){
                    if(options != null){
                        if(optionsPicker == null){
                            OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                                @Override
                                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                    // options1 indexes the list last passed to setPicker, which is
                                    // the current options field, so options.get(options1) is the
                                    // shown text.
                                    selectedIndex = options1;

                                    String item = options.get(options1);
                                    selectView.setText(item);
                                }
                            });
                            builder.setTitleText("");
                            builder.setCyclic(false, false, false);
                            optionsPicker = builder.build();
                        }

                        // setPicker runs on every click so that a list replaced by bind is shown;
                        // setSelectOptions reopens the picker on the previous pick.
                        optionsPicker.setPicker(options);
                        optionsPicker.setSelectOptions(selectedIndex);
                        // Calling show only when the picker is not already open keeps it from
                        // being shown twice.
                        boolean isShow = optionsPicker.isShowing();
                        if(!isShow){
                            CommonTools.hideSoftInput(context);// 强制隐藏键盘
                            optionsPicker.show();
                        }
                    }
                }
            }
        });


        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text that NumberUtil.parseInt turns into 0 is replaced by empty text;
                // that setText calls this watcher again, which sees empty text and stops, so it
                // does not loop.
                String text = editable.toString();
                if(!TextUtils.isEmpty(text)){
                    int num = NumberUtil.parseInt(text);
                    if(num == 0){
                        inputView.setText("");
                    }
                }
            }
        });
    }

    /**
     * The button is GONE in read-only mode, VISIBLE when the list holds more than one row, and
     * otherwise INVISIBLE, which keeps its space in the layout while a lone row cannot be removed.
     */
    private void updateDeleteVisibility(){
        if(deleteBtn == null){
            return;
        }

        if(readOnly){
            deleteBtn.setVisibility(View.GONE);
        }else{
            if(itemViews != null && itemViews.size() > 1){
                deleteBtn.setVisibility(View.VISIBLE);
            }else{
                deleteBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The position field is read when the user confirms, so a renumbering through setPosition that
     * happens before the confirmation is used.
     */
    private void confirmDelete(){
        CommonTools.showPromptDialogWithConfirm(context, "确认删除？", null, new Runnable() {
            @Override
            public void run() {
                if(parentView != null){
                    parentView.removeItem(position);
                }
            }
        });
    }

    /**
     * numView is 1-based, so position 0 shows "1"; delete visibility is recomputed from the
     * current sibling list size.
     */
    @Override
    public void setPosition(int position) {
        this.position = position;
        numView.setText(String.valueOf(position + 1));
        updateDeleteVisibility();
    }

    /**
     * isEmpty reads rowInfo, and the select click and readFrom need options, so this must run
     * first; options2 is not used by this row.
     */
    @Override
    public void bind(YumCustomSelectInputView parentView, YumCustomSelectInputRowInfo data,
                     final int position, final List<YumItemView> itemViews, boolean readOnly,
                     final List<String> options, List<String> options2) {
        this.parentView = parentView;
        this.rowInfo = data;
        this.readOnly = readOnly;
        this.position = position;
        this.itemViews = itemViews;
        this.options = options;
        numView.setText(String.valueOf(position + 1));
        updateDeleteVisibility();
        if(readOnly){
            if(deleteBtn != null){
                deleteBtn.setVisibility(View.GONE);
            }
        }
    }

    private String getItemViewText(){
        return selectView.getText().toString();
    }
    private String getHInputText(){
        return hInputView.getText().toString();
    }
    private String getVInputText(){
        return vInputView.getText().toString();
    }



    /**
     * Joins the parts as select|h*v: "A", "10" and "20" give "A|10*20". The literal separators
     * keep the result at least two characters long even when every part is empty.
     */
    @Override
    public String getF1Text() {
        return getItemViewText() + "|" + getHInputText() + "*" + getVInputText();
    }

    @Override
    public void initSubmitData(JSONObject result) {
        String f1 = getF1Text();
        String f2 = inputView.getText().toString().trim();
        // f1 always contains "|" and "*", so in effect only a non-empty trimmed quantity decides
        // whether this row adds anything to result.
        if(!TextUtils.isEmpty(f1) && !TextUtils.isEmpty(f2)){
            result.put("f1", f1);
            result.put("f2", f2);
        }
    }

    @Override
    public boolean isEmpty() {
        String f1 = getItemViewText();
        String f2 = getHInputText();
        String f3 = getVInputText();
        String f4 = inputView.getText().toString().trim();
        // Only the quantity is trimmed, so select and size texts that hold only spaces count as
        // filled. Each call that finds a gap also shows a toast naming the row label.
        if(TextUtils.isEmpty(f1) || TextUtils.isEmpty(f2) || TextUtils.isEmpty(f3) || TextUtils.isEmpty(f4)){
            CommonTools.showErrorToast(context, rowInfo.getLabel() + "检项中存在未填项，请填写完成后再提交");
            return true;
        }
        return false;
    }

    @Override
    public void readFrom(JSONObject input) {
        String f1 = input.getString("f1");
        String f2 = input.getString("f2");
        String h = null;
        String v = null;
        if(f1 != null){
            // lastIndexOf keeps any "|" inside the select text with the select part. Trace of
            // "A|10*20": bar is 1, size is "10*20", f1 becomes "A", star is 2, h is "10" and v is
            // "20". With no "|", f1 stays whole and the size inputs keep their text.
            int bar = f1.lastIndexOf('|');
            if(bar >= 0){
                String size = f1.substring(bar + 1);
                f1 = f1.substring(0, bar);
                int star = size.indexOf('*');
                if(star >= 0){
                    h = size.substring(0, star);
                    v = size.substring(star + 1);
                }
            }
        }
        // h and v come from the same "*" split and are set together, only when both were found.
        if(h != null){
            hInputView.setText(h);
            vInputView.setText(v);
        }

        // selectView and selectedIndex change only when the select part of f1 equals an option
        // exactly. f2 goes to inputView as is and passes through the zero-clearing watcher.
        if(options != null){
            for(int i = 0;i < options.size();i++){
                String option = options.get(i);
                if(option != null && option.equals(f1)){
                    selectedIndex = i;
                    selectView.setText(f1);
                    break;
                }
            }
        }

        inputView.setText(f2);

    }

    /**
     * Only the quantity input's focus is toggled here; the select click checks the readOnly field
     * itself, and delete visibility follows the new mode.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if(readOnly){
            inputView.setFocusableInTouchMode(false);
            inputView.setFocusable(false);
            inputView.setClickable(false);
            inputView.setHint("");
        }else{
            inputView.setFocusableInTouchMode(true);
            inputView.setFocusable(true);
            inputView.setClickable(true);
        }
        updateDeleteVisibility();
    }

    /**
     * Returns this row itself as the View the interface exposes.
     */
    @Override
    public View getView() {
        return this;
    }
}
