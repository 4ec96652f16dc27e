/*
 * Shows one numbered light-box row with a main select, a sub select and a quantity input, and
 * refuses any main|sub pair that already matches a row key in the same list. An accepted main pick
 * clears the sub select. The main value "非4.0" and the sub value "其他" route entry to a spec popup,
 * whose two confirmed values become a sub text joined with "*". The row itself is the PopupFrame
 * that popup is shown on. bind must run first, because picks, duplicate checks and validation read
 * the parent, row info, sibling list and both option lists it stores.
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
import com.lorsavio.lib.component.popupwindow.PopupFrame;
import com.lorsavio.lib.component.popupwindow.PopupWindowMgr;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumCustomSelectInputRowInfo;
import com.lorsavio.yum.popupwindow.YumInputSpecPopupViewCreator;

import java.util.List;

/**
 * 灯箱检测单项选择
 */
public class YumLightBoxItemView extends LinearLayout implements YumItemView, PopupFrame {

    private TextView numView;
    private TextView selectView;
    private TextView subSelectView;
    private EditText inputView;
    private View deleteBtn;

    private List<String> options;
    /**
     * Sub-select texts; while null, a sub select click does nothing, even when the main value is
     * "非4.0".
     */
    private List<String> options2;
    /**
     * Scanned by containsItem on every pick, so bind must set it before the user picks anything.
     */
    private List<YumItemView> itemViews;

    /**
     * Shared by both pickers, and each stores its pick here before the duplicate check, so the
     * picker used last sets the next starting row even when its pick was refused.
     */
    private int selectedIndex;


    private YumCustomSelectInputView parentView;
    private YumCustomSelectInputRowInfo rowInfo;
    private int position;
    private boolean readOnly;
    private Context context;

    /**
     * Both pickers are built on first use and reused; their lists are reloaded on each click.
     */
    private OptionsPickerView<String> optionsPicker;
    private OptionsPickerView<String> optionsPicker2;

    public YumLightBoxItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.yum_ui_lightbox_item_layout, this, true);
        numView = findViewById(R.id.numView);
        selectView = findViewById(R.id.selectView);
        subSelectView = findViewById(R.id.selectView2);
        inputView = findViewById(R.id.inputView);
        deleteBtn = findViewById(R.id.deleteBtn);
        updateDeleteVisibility();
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
                if(!readOnly){
                    if(options != null){
                        if(optionsPicker == null){
                            OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                                @Override
                                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                    selectedIndex = options1;

                                    String item = options.get(options1);
                                    // temp mirrors getF1Text with the new main text and the
                                    // current sub text: picking "A" while the sub shows "B" checks
                                    // "A|B" against every row's key.
                                    String temp = item + "|" + getItemViewText2();
                                    boolean contains = containsItem(temp);
                                    if(contains){
                                        CommonTools.showErrorToast(context, "不能选择重复" + rowInfo.getLabelSelect());
                                    }else{
                                        selectView.setText(item);
                                        // Clearing here means a sub value chosen for the old main
                                        // value is never submitted with the new one.
                                        subSelectView.setText("");
                                        // For "非4.0" the spec popup opens at once, and its
                                        // confirmed values fill the sub select that was just
                                        // cleared.
                                        if("非4.0".equals(item)){
                                            // 弹出新界面
                                            showSpecDialog();
                                        }
                                    }

                                }
                            });
                            builder.setTitleText("");
                            builder.setCyclic(false, false, false);
                            optionsPicker = builder.build();
                        }

                        optionsPicker.setPicker(options);
                        optionsPicker.setSelectOptions(selectedIndex);
                        boolean isShow = optionsPicker.isShowing();
                        if(!isShow){
                            CommonTools.hideSoftInput(context);// 强制隐藏键盘
                            optionsPicker.show();
                        }
                    }
                }
            }
        });
        subSelectView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(!readOnly){
                    if(options2 != null){
                        // With the main value "非4.0", the sub value comes only from the spec
                        // popup, never from options2.
                        if("非4.0".equals(getItemViewText())){
                            // 弹出新界面
                            showSpecDialog();
                        }else {
                            if(optionsPicker2 == null){
                                OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                                    @Override
                                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                        selectedIndex = options1;
                                        String item = options2.get(options1);
                                        // The duplicate key is the current main text plus the
                                        // picked sub text.
                                        String temp = getItemViewText() + "|" + item;
                                        boolean contains = containsItem(temp);
                                        if(contains){
                                            CommonTools.showErrorToast(context, "不能选择重复" + rowInfo.getLabelSelect());
                                        }else{
                                            subSelectView.setText(item);
                                            // Picking "其他" leaves the sub select empty and opens
                                            // the spec popup; a sub text is set only if that popup
                                            // is confirmed with a pair no row key already has.
                                            if("其他".equals(item)){
                                                // 弹出新界面
                                                subSelectView.setText("");
                                                showSpecDialog();
                                            }
                                        }
                                    }
                                });
                                builder.setTitleText("");
                                builder.setCyclic(false, false, false);
                                optionsPicker2 = builder.build();
                            }

                            optionsPicker2.setPicker(options2);
                            optionsPicker2.setSelectOptions(selectedIndex);
                            boolean isShow = optionsPicker2.isShowing();
                            if(!isShow){
                                CommonTools.hideSoftInput(context);// 强制隐藏键盘
                                optionsPicker2.show();
                            }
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
                // the nested watcher call then sees empty text and stops.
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
     * GONE when read-only, VISIBLE with more than one row, and otherwise INVISIBLE so the button
     * keeps its layout space.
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
     * Uses the position field as it stands when the user confirms.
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
     * Confirmed values are joined with "*", so "30" and "40" give "30*40", which is then checked
     * as main|30*40 against all row keys. A duplicate only shows a toast and leaves the sub text
     * unchanged; otherwise the joined text becomes the sub value.
     */
    private void showSpecDialog() {
        YumInputSpecPopupViewCreator creator = new YumInputSpecPopupViewCreator();
        creator.setOnConfirmListener(new YumInputSpecPopupViewCreator.OnConfirmListener() {
            @Override
            public void onConfirm(String f1, String f2) {
                String txt = f1 + "*" + f2;
                String temp = getItemViewText() + "|" + txt;
                boolean contains = containsItem(temp);
                if(contains){
                    CommonTools.showErrorToast(context, "不能选择重复" + rowInfo.getLabelSelect());
                }else{
                    subSelectView.setText(txt);
                }
            }
        });
        PopupWindowMgr.show(this, creator);
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
        numView.setText(String.valueOf(position + 1));
        updateDeleteVisibility();
    }

    /**
     * Stores both option lists; options2 feeds the sub picker, and rowInfo supplies the labels for
     * duplicate and empty-field toasts.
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
        this.options2 = options2;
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
    private String getItemViewText2(){
        return subSelectView.getText().toString();
    }

    /**
     * Exact string match of content against each row's getF1Text, stopping at the first hit; an
     * empty list gives false.
     */
    private boolean containsItem(String content){
        boolean contains = false;
        for(YumItemView itemView : itemViews){
            if(itemView.getF1Text().equals(content)){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * The key is main|sub; with both parts empty it is "|", so it is never empty.
     */
    @Override
    public String getF1Text() {
        return getItemViewText() + "|" + getItemViewText2();
    }

    /**
     * Comes from PopupFrame, since YumItemView has no such method; returns the current sub text
     * under "data".
     */
    @Override
    public JSONObject getParam() {
        JSONObject param = new JSONObject();
        param.put("data", getItemViewText2());
        return param;
    }

    @Override
    public void initSubmitData(JSONObject result) {
        String f1 = getF1Text();
        String f2 = inputView.getText().toString().trim();
        // f1 always holds at least "|", so only a non-empty trimmed quantity decides whether the
        // row is written.
        if(!TextUtils.isEmpty(f1) && !TextUtils.isEmpty(f2)){
            result.put("f1", f1);
            result.put("f2", f2);
        }
    }

    @Override
    public boolean isEmpty() {
        String f1 = getItemViewText();
        String f2 = getItemViewText2();
        String f3 = inputView.getText().toString().trim();

        // Needs rowInfo from bind; each call that finds a gap shows a toast with the row label.
        if(TextUtils.isEmpty(f1) || TextUtils.isEmpty(f2) || TextUtils.isEmpty(f3)){
            CommonTools.showErrorToast(context, rowInfo.getLabel() + "检项中存在未填项，请填写完成后再提交");
            return true;
        }
        return false;
    }

    /**
     * PopupFrame hook that returns the context captured in initView.
     */
    public Context getPopupContext() {
        return context;
    }

    @Override
    public void readFrom(JSONObject input) {
        String f1 = input.getString("f1");
        String f2 = input.getString("f2");
        // Splits at the first "|": "A|B" gives main "A". A null f1 makes main null, which matches
        // no option. Only the main select and the quantity are restored here; the sub select keeps
        // its current text.
        int sep = f1 == null ? -1 : f1.indexOf('|');
        String main = sep < 0 ? f1 : f1.substring(0, sep);

        // A main text that is not in options leaves selectView and selectedIndex unchanged.
        if(options != null){
            for(int i = 0;i < options.size();i++){
                String option = options.get(i);
                if(option != null && option.equals(main)){
                    selectedIndex = i;
                    selectView.setText(main);
                    break;
                }
            }
        }

        // f2 passes through the zero-clearing watcher, so a stored value that parses to 0 ends up
        // empty.
        inputView.setText(f2);

    }

    /**
     * Toggles only the quantity input's focus; both select clicks check the readOnly field
     * themselves.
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
     * PopupFrame hooks: dismiss does nothing and isValid always returns true.
     */
    @Override
    public void dismiss() {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }
}
