/*
 * Wraps a label, a required-field marker and an EditText into one form input row that can be
 * switched into a multi-line remark mode. The constructor builds the single-line layout.
 * switchToRemarkMode discards it and inflates the remark layout, which moves the prompt text into
 * a separate hint row and adds a character counter. In remark mode this view also listens to its
 * own text changes so that the hint and the counter follow the input. Whenever the EditText loses
 * focus, the done callback fires, and when the context is an Activity a hiding soft keyboard
 * clears that focus. Several setters replace the EditText's whole filter array, so the last one
 * called decides the length limit.
 */
package com.lorsavio.form.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.form.R;
import com.lorsavio.form.util.ValueView;
import com.lorsavio.utils.SoftKeyBoardMgr;

/**
 * 表单输入控件
 */
public class FormEditTextView extends LinearLayout implements ValueView, TextWatcher {
    /**
     * Kept for inflating both layouts and reading colors, and checked by setupKeyboardListener,
     * which only binds when it is an Activity.
     */
    private Context context;
    private TextView requiredView;//必须填写标识符号，可见不可见用于控制是否必须填写
    private TextView labelView;//显示Label
    private EditText contentView;//输入框
    private OnInputActionDoneListener doneListener;//输入完成（失焦等）事件回调
    //以下变量均为备注模式下使用
    private TextView hintView;//提示文字TextView
    private ImageView hintIconView;//提示图标
    private TextView countView;//字数计数TextView
    private int enabledTextColor;//激活状态下的字体色
    private int disabledTextColor;//禁用状态下的字体色
    private String hintText;//提示内容
    private boolean remarkMode;//是否为备注模式
    /**
     * Applied as a length filter only when updateMaxCount runs, that is in remark mode or through
     * setMaxCount; zero or below hides the counter.
     */
    private int maxCount = 150;//输入字符数限制
    private int textLength;//当前输入内容长度
    /**
     * Set only by setNumericInput; makes getContent return "0" instead of an empty string.
     */
    private boolean numericOnly;//是否为纯数字

    /**
     * 输入完成回调接口
     */
    public interface OnInputActionDoneListener{
        void onActionDone();
    }
    /**
     * 设置输入回调Listener
     */
    public void setDoneListener(OnInputActionDoneListener l){
        // Only one listener is held; a later call replaces it and null stops the callback.
        this.doneListener = l;
    }

    public FormEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Both constructors end here, so the single-line layout always exists first and remark
        // mode replaces it later.
        initInputLayout();
    }

    public FormEditTextView(Context context) {
        this(context,null);
    }

    private void initInputLayout() {
        //init color
        enabledTextColor = context.getResources().getColor(R.color.text_black);
        disabledTextColor = context.getResources().getColor(R.color.text_gray);
        //init layout
        LayoutInflater.from(context).inflate(R.layout.form_input_layout, this, true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.text_label);
        contentView = (EditText) findViewById(R.id.text_value);
        // In the normal layout the prompt is the EditText hint; remark mode moves it to hintView
        // instead.
        contentView.setHint("请输入");
        setupKeyboardListener();//绑定键盘监听
    }

    /**
     * 转为备注模式的展示方式
     */
    public void switchToRemarkMode(boolean readOnly){
        // Set first because setHint and setLabel branch on this flag from now on.
        remarkMode = true;
        // The old EditText is dropped, so filters, input types, watchers and listeners set on it
        // before this call do not carry over to the new one.
        removeAllViews();
        initRemarkLayout();
        // Runs last because it must act on the new EditText; read-only also clears that EditText's
        // hint.
        setReadOnly(readOnly);
    }

    /**
     * 转为备注模式的展示方式
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRemarkLayout() {
        LayoutInflater.from(context).inflate(R.layout.form_remark_layout, this, true);
        requiredView = (TextView) findViewById(R.id.isRequired);
        labelView = (TextView) findViewById(R.id.panel_alert);
        contentView = (EditText) findViewById(R.id.panel_content);
        hintView = (TextView) findViewById(R.id.panel_hint);
        hintIconView = (ImageView) findViewById(R.id.panel_hinticon);
        countView = (TextView) findViewById(R.id.panel_contentcount);

        // The EditText hint is emptied because the prompt is shown in hintView in this mode.
        contentView.setHint("");
        hintView.setText("请输入");
        // A hintText stored by an earlier setHint is restored here; without one the hint row and
        // its icon stay hidden.
        if(TextUtils.isEmpty(hintText)){
            hintView.setVisibility(View.GONE);
            hintIconView.setVisibility(View.GONE);
        }else{
            hintView.setText(hintText);
            hintView.setVisibility(View.VISIBLE);
            hintIconView.setVisibility(View.VISIBLE);
        }

        // With the default of 150 this sets a 150-character filter and shows "0/150" for an empty
        // field.
        updateMaxCount();
        //多行文本在滚动容器中滑动时，禁止父控件拦截触摸事件
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //通知父控件不要干扰
                view.getParent().requestDisallowInterceptTouchEvent(true);
                //当手指松开时，让父控件重新获取触摸权限
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the EditText still handle the event itself, for cursor
                // placement and scrolling.
                return false;
            }
        });
        // Removing first ensures this view is registered at most once as a watcher on this
        // EditText.
        contentView.removeTextChangedListener(this);
        contentView.addTextChangedListener(this);
        // Bound again because the focus listener must sit on the newly inflated EditText.
        setupKeyboardListener();
    }

    /**
     * 更新限制字数
     */
    private void updateMaxCount(){
        // setFilters replaces the whole array, so a limit from setDecimalInput, setNumericInput or
        // setMaxLength is lost when this runs with a positive maxCount.
        if(maxCount > 0){
            contentView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
            // countView is null until the remark layout exists, so in normal mode only the filter
            // is applied.
            if(countView != null) {
                // Starts from the current text length; afterTextChanged keeps it updated on each
                // change.
                countView.setText(contentView.length() + "/" + maxCount);
                countView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no positive limit the existing filters are left as they are and only the
            // counter is hidden.
            if(countView != null){
                countView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定软键盘监听事件
     */
    private void setupKeyboardListener() {
        // With a non-Activity context there is neither keyboard tracking nor the done callback on
        // focus loss.
        if(context instanceof Activity){
            SoftKeyBoardMgr softKeyBoardMgr = new SoftKeyBoardMgr((Activity)context);
            softKeyBoardMgr.setOnSoftKeyBoardChangeListener(new SoftKeyBoardMgr.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardHide(int height) {
                    if(contentView != null){
                        // Clearing focus triggers the focus listener below, so hiding the keyboard
                        // counts as finishing input.
                        contentView.clearFocus();
                    }
                }

                @Override
                public void keyBoardShow(int height) {

                }
            });
            // A View holds a single OnFocusChangeListener, so this replaces any earlier one and is
            // itself replaced by setListableTextWatcher.
            contentView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        if(doneListener != null){
                            doneListener.onActionDone();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Registered only in initRemarkLayout, so hintView, hintIconView and countView exist
        // whenever this runs.
        textLength = editable.length();
        // The hint row shows only while the field is empty and a hint was set; typing "ab" hides
        // it.
        if(textLength == 0 && !TextUtils.isEmpty(hintText)){
            hintView.setVisibility(View.VISIBLE);
            hintIconView.setVisibility(View.VISIBLE);
        }else{
            hintView.setVisibility(View.GONE);
            hintIconView.setVisibility(View.GONE);
        }
        // With maxCount 150 and 12 characters entered, the counter reads "12/150".
        if(maxCount > 0) {
            countView.setText(textLength + "/" + maxCount);
        }
    }

    /**
     * 设置小数输入，最长10个字符
     */
    public void setDecimalInput() {
        // Digits plus a decimal point are allowed.
        contentView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] filter = new InputFilter[1];
        // Replaces all filters, including the maxCount limit; a later setMaxCount with a positive
        // value replaces this 10-character limit in turn.
        filter[0] = new InputFilter.LengthFilter(10);//设置长度
        contentView.setFilters(filter);
    }

    /**
     * 获取输入框的文本内容
     */
    public String getContent() {
        // Leading and trailing spaces are dropped, so "  12 " yields "12".
        String content = contentView.getText().toString().trim();
        if(numericOnly && TextUtils.isEmpty(content)){
            // A blank numeric field reports "0", never an empty string.
            content = "0";
        }
        return content;
    }

    /**
     * 获取输入框View原生对象
     */
    public EditText getContentView() {
        return contentView;
    }

    /**
     * 获取输入框Label
     */
    public TextView getLabelView() {
        return labelView;
    }

    @Override
    public Object getValue() {
        return getContent();
    }

    /**
     * 设置输入框支持的字数（最大限制）
     */
    public void setMaxLength(int maxLength) {
        // Replaces every filter but leaves the counter text of remark mode unchanged.
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(maxLength);//设置长度
        contentView.setFilters(filter);
    }

    /**
     * 设置纯数字输入
     */
    public void setNumericInput() {
        numericOnly = true;
        contentView.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filter = new InputFilter[1];
        // Digits only, at most 11 characters.
        filter[0] = new InputFilter.LengthFilter(11);
        contentView.setFilters(filter);
    }

    /**
     * 填充输入框内容
     */
    @Override
    public void setContent(String content) {
        // null becomes an empty string; setText fires the text watchers, so in remark mode the
        // counter and the hint update too.
        if (TextUtils.isEmpty(content)) {
            contentView.setText("");
        } else {
            contentView.setText(content);
        }
    }

    /**
     * 设置输入框提示语
     */
    public void setHint(String hint){
        // In remark mode the hint is stored in hintText, so initRemarkLayout and afterTextChanged
        // can show it again later.
        if(remarkMode) {
            if(TextUtils.isEmpty(hint)){
                this.hintText = null;
                hintView.setVisibility(View.GONE);
                hintIconView.setVisibility(View.GONE);
            }else{
                this.hintText = hint;
                hintView.setText(hint);
                hintView.setVisibility(View.VISIBLE);
                hintIconView.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty hint is ignored and the previous EditText hint stays.
            if (!TextUtils.isEmpty(hint)) {
                contentView.setHint(hint);
            }
        }
    }

    /**
     * 设置输入框Label
     */
    public void setLabel(String label) {
        labelView.setText(label);
        if(!remarkMode && !TextUtils.isEmpty(label)) {
            // Only in normal mode; for example the label "金额" gives the hint "请输入金额".
            this.setHint("请输入" + label);
        }
    }

    /**
     * 设置输入类型
     */
    public void setInputType(int type){
        // Overrides the type set by setDecimalInput or setNumericInput but does not change
        // numericOnly.
        contentView.setInputType(type);
    }

    /**
     * 绑定焦点和文本变化listener，获得焦点时监听文本变化，失去焦点时移除
     */
    public void setListableTextWatcher(final TextWatcher watcher){
        // Replaces the focus listener from setupKeyboardListener, so the done callback is repeated
        // in the else branch.
        contentView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The watcher only sees edits made while the field has focus, so setContent on
                    // an unfocused field does not reach it.
                    contentView.addTextChangedListener(watcher);
                }else{
                    contentView.removeTextChangedListener(watcher);
                    if(doneListener != null){doneListener.onActionDone();}
                }
            }
        });
    }

    /**
     * 设置输入框listener
     */
    public void setListener(final OnContentChangedListener listener) {
        if (listener != null) {
            // Every call adds one more watcher that is never removed, and it also reports text set
            // through setContent.
            contentView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The listener receives the trimmed text.
                    listener.afterContentChanged(editable.toString().trim());
                }
            });
        }
    }

    /**
     * 设置最大输入字符数
     */
    public void setMaxCount(int maxCount) {
        // setMaxCount(0) hides the counter; setMaxCount(200) sets a 200-character filter and, in
        // remark mode, a counter such as "5/200".
        this.maxCount = maxCount;
        updateMaxCount();
    }

    @Override
    public void setValue(Object value) {
        // null leaves the current text unchanged.
        if(value == null){
            return;
        }
        if (value instanceof String) {
            setContent((String) value);
        }else{
            // Other types are shown through String.valueOf, so 3.5 becomes "3.5".
            setContent(String.valueOf(value));
        }
    }

    /**
     * 控制输入框禁用、激活
     * @param enabled 禁用激活状态
     */
    public void setViewEnabled(boolean enabled) {
        // Disabled means read-only, and the label and the input also take the gray color.
        setReadOnly(!enabled);
        if(enabled){
            labelView.setTextColor(enabledTextColor);
            contentView.setTextColor(enabledTextColor);
        }else{
            labelView.setTextColor(disabledTextColor);
            contentView.setTextColor(disabledTextColor);
        }
    }

    /**
     * 设置是否必填
     * @param required 是否必填
     */
    public void setRequired(boolean required) {
        if (required) {
            requiredView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's layout space, unlike GONE.
            requiredView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置是否只读
     * @param readOnly 是否只读
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only removes focusability and clickability, so the field cannot be edited or
        // focused by touch, and its hint is cleared.
        if(readOnly){
            contentView.setFocusableInTouchMode(false);
            contentView.setFocusable(false);
            contentView.setClickable(false);
            contentView.setHint("");
        }else{
            contentView.setFocusableInTouchMode(true);
            contentView.setFocusable(true);
            contentView.setClickable(true);
        }
    }

    /**
     * Only afterTextChanged does work; the other two watcher callbacks are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * 输入框值发生变化的回调listener
     */
    public interface OnContentChangedListener {
        void afterContentChanged(String content);
    }
}
